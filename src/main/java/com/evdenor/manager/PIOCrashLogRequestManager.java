/*
 * Posts crash-log JSON to the crash-report URL through the inherited send and reports the outcome
 * to every registered PIOCompletionListener. Each listener receives the response body, as success
 * for OK or ACCEPTED and as failure otherwise. The listener list is created in init, so
 * registration before init is logged and ignored. No request is kept for resending.
 */
package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manager class for making network requests for pushing the crash log data.
 */
final class PIOCrashLogRequestManager extends PIORequestManager {

	private static PIOCrashLogRequestManager INSTANCE;

	/**
	 * Null until init; a listener already present by equals is not added twice.
	 */
	private List<PIOCompletionListener> mCompletionListeners;

	private PIOCrashLogRequestManager() {}

	public static PIOCrashLogRequestManager getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new PIOCrashLogRequestManager();
		}
		return INSTANCE;
	}

	@Override
	public void init(Context context) {
		super.init(context);
		// A repeated init keeps the listeners already registered.
		if(this.mCompletionListeners == null) {
			this.mCompletionListeners = new ArrayList<>();
		}
	}
	
	void registerCompletionListener(PIOCompletionListener listener) {
		if(this.mCompletionListeners == null) {
			PIOLogger.w("PIOCRReqM rCL call init first");
			return;
		}
		if(!this.mCompletionListeners.contains(listener)) {
			this.mCompletionListeners.add(listener);
		}
	}

	void sendCrashLog(String payload) {
		String requestUrl = getRequestUrl();
		PIOLogger.d("PIOCRReqM sCL Request Url: " + requestUrl);
		// With no crash-report URL configured, the payload is discarded.
		if(TextUtils.isEmpty(requestUrl)) { return; }
		Map<String, String> requestParams = new HashMap<>();
		requestParams.put("httpRequestUrl", requestUrl);
		requestParams.put("httpRequestContentType", "application/json");
		requestParams.put("httpRequestType", "POST");
		requestParams.put("payload", payload);
		send(requestParams);
	}

	@Override
	protected String getRequestUrl() {
		return PIOConfigurationManager.INSTANCE.getURLForRequestType(EvdeNorHttpRequestType.TYPE_CRASH_REPORT);
	}

	@Override
	public void onResponse(PIOInternalResponse response) {
		// Responses that arrive before init reach no listener.
		if(response == null || this.mCompletionListeners == null) { return; }
		for(PIOCompletionListener listener : this.mCompletionListeners) {
			// The status is checked for each listener, and every listener gets the same outcome
			// for one response.
			if(response.getResponseCode() == EvdeNorConstants.PIO_HTTP_STATUS_OK || response.getResponseCode() == EvdeNorConstants.PIO_HTTP_STATUS_ACCEPTED) {
				PIOLogger.d("PIOCRReqM oS " + response.getResponse());
				listener.onSuccess(response.getResponse());
			}
			else {
				PIOLogger.w("PIOCRReqM oF " + response.getResponse());
				listener.onFailure(response.getResponse());
			}
		}
	}
	
	@Override
	public void onConnectivityChanged(boolean isConnected) {
		// crash log requests are not resent on connectivity change
	}
}
