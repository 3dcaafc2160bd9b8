/*
 * Fetches the account configuration with a GET request to the configured URL and hands the result
 * to one registered listener. fetchConfig builds the request parameters, keeps a copy of them and
 * passes them to the inherited send. onResponse empties that copy and reports success for OK or
 * ACCEPTED and failure for any other code. While the copy is non-empty, a connectivity change
 * resends it. init and registerCompletionListener should run before fetchConfig, or the response
 * is silently dropped.
 */
package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Manager class for fetching account configuration from Push IO server.
 */
final class PIOConfigurationRequestManager extends PIORequestManager {
	
	/**
	 * Created on the first getInstance call and reused for every later one.
	 */
	private static PIOConfigurationRequestManager INSTANCE;
	/**
	 * Only one listener is held, so a later registration replaces an earlier one; while null,
	 * responses are logged and dropped.
	 */
	private PIORequestCompletionListener mListener;
	/**
	 * Copy of the last fetchConfig parameters; being non-empty marks a fetch still waiting for a
	 * response.
	 */
	private Map<String, String> mRequestParams = new HashMap<>();
	
	private PIOConfigurationRequestManager() {}
	
	public static PIOConfigurationRequestManager getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new PIOConfigurationRequestManager();
		}
		return INSTANCE;
	}
	
	@Override
	public void init(Context context) {
		super.init(context);
	}
	
	public void registerCompletionListener(PIORequestCompletionListener listener) {
		this.mListener = listener;
	}
	
	@Override
	protected String getRequestUrl() {
		return PIOConfigurationManager.INSTANCE.getURLForRequestType(EvdeNorHttpRequestType.TYPE_CONFIG);
	}
	
	/**
	 * Enqueues the HTTP request for making the network call. The request parameters are kept so the
	 * request can be resent on a connectivity change.
	 */
	void fetchConfig(String accountToken, String apiKey) {
		String requestUrl = getRequestUrl();
		// With no configuration URL nothing is sent, and any previously stored parameters are
		// kept.
		if(TextUtils.isEmpty(requestUrl)) {
			PIOLogger.v("PIOConfReqM sR request url is empty");
			return;
		}
		Map<String, String> requestParams = new HashMap<>();
		requestParams.put("httpRequestUrl", requestUrl);
		requestParams.put("httpRequestHeaderAccept", "application/json");
		requestParams.put("httpRequestType", "GET");
		// String concatenation, so token "ab" and key "cd" give "abcd", and a null argument
		// becomes the text "null".
		requestParams.put("httpRequestExtraData", (accountToken + apiKey));
		if(this.mRequestParams != null) {
			mRequestParams.clear();
		}
		// A separate copy, so the map given to send and the map kept for resending are different
		// objects.
		mRequestParams = new HashMap<>(requestParams);
		send(requestParams);
	}
	
	/**
	 * To send the response back to listener after receiving the HTTP response.
	 *
	 * @param response - the HTTP response.
	 */
	@Override
	public void onResponse(PIOInternalResponse response) {
		if(response == null) { return; }
		// Cleared before dispatch on success and failure alike, so a later connectivity change
		// resends nothing.
		mRequestParams.clear();
		if(response.getResponseCode() == EvdeNorConstants.PIO_HTTP_STATUS_ACCEPTED || response.getResponseCode() == EvdeNorConstants.PIO_HTTP_STATUS_OK) {
			PIOLogger.v("PIOConfReqM oS " + response.getResponse());
			notifyCompletionListener(true, response);
		}
		else {
			PIOLogger.v("PIOConfReqM oF " + response.getResponse());
			notifyCompletionListener(false, response);
		}
	}
	
	private void notifyCompletionListener(boolean forSuccess, PIOInternalResponse response) {
		if(this.mListener == null) { return; }
		if(forSuccess) {
			this.mListener.onSuccess(response);
		}
		else {
			this.mListener.onFailure(response);
		}
	}
	
	@Override
	public void onConnectivityChanged(boolean isConnected) {
		// isConnected is not consulted, so a pending request is resent on any change, including a
		// disconnect.
		if((this.mRequestParams != null) && !this.mRequestParams.isEmpty()) {
			send(mRequestParams);
		}
	}
}
