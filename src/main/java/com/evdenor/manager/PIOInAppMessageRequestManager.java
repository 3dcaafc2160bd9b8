/*
 * Sends one GET request for in-app messages and reports the outcome to a single registered
 * listener. fetchInAppMessages sets a busy flag before sending, and later calls are dropped until
 * onResponse clears it. onResponse then maps status OK or ACCEPTED to onSuccess and every other
 * code to onFailure. The listener has to be registered before fetching, because
 * notifyCompletionListener does nothing when it is null.
 */
package com.evdenor.manager;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

class PIOInAppMessageRequestManager extends PIORequestManager {
	/**
	 * Cleared only in onResponse, and only when the response is non-null.
	 */
	private boolean mRequestInProgress;
	private PIORequestCompletionListener mCompletionListener;
	private String mResponseData;
	
	/**
	 * Replaces any earlier listener, since only one is kept.
	 */
	public void registerCompletionListener(PIORequestCompletionListener listener) {
		mCompletionListener = listener;
	}


	public void fetchInAppMessages(){
		if (mRequestInProgress) {
			PIOLogger
					.v("PIOIAMMReqM fIAMM Request already in progress... ignoring the new request");
			return;
		}

		String apiUrl = getRequestUrl();
		if (!TextUtils.isEmpty(apiUrl))
		{
			mRequestInProgress = true;
			
			Map<String, String> requestParams = new HashMap<String, String>();
			requestParams.put("httpRequestUrl", apiUrl);
			requestParams.put("httpRequestHeaderAccept", "application/json");
			requestParams.put("httpRequestType", "GET");

			send(requestParams);
		} else {
			// An empty URL reports failure with no response code.
			notifyCompletionListener(false, null,
					"IAM Fetch not supported", null, 0);
		}
	}

	private void notifyCompletionListener(boolean isSuccessful,
			String responseData, String errorMsg, String contentType, int responseCode) {
		if (mCompletionListener != null) {
			PIOInternalResponse response = new PIOInternalResponse();
			// The response text is the data on success and the error message on failure; for
			// example, the empty-URL case carries "IAM Fetch not supported" with response code 0.
			response.setResponse(isSuccessful ? responseData : errorMsg);
			response.setContentType(contentType);
			response.setResponseCode(responseCode);
			if (isSuccessful) {
				mCompletionListener.onSuccess(response);
			} else {
				mCompletionListener.onFailure(response);
			}
		}
	}

	@Override
	protected String getRequestUrl() {
		String apiUrl = PIOConfigurationManager.INSTANCE
				.composeIAMFetchUrl(mContext,
						EvdeNorHttpRequestType.TYPE_INAPP_MSG);
		PIOLogger.i("IAM Pull requestUrl ::" + apiUrl);
		return apiUrl;
	}

	@Override
	public void onResponse(PIOInternalResponse response) {
		// process the response for error cases.
		// if its valid response, send back in the callback
		if (response != null) {
			mRequestInProgress = false;
			// Only these two codes count as success; any other code, including other 2xx codes,
			// goes to onFailure with the body as the error text.
			if (response.getResponseCode() == EvdeNorConstants.PIO_HTTP_STATUS_OK
					|| response.getResponseCode() == EvdeNorConstants.PIO_HTTP_STATUS_ACCEPTED) {
				
				PIOLogger.d("PIOIAMReqM oS IAM Received Successfully");
				mResponseData = response.getResponse();
				
				notifyCompletionListener(true, mResponseData, null,response.getContentType(), response.getResponseCode());
			} else {
				PIOLogger.v("PIOIAMReqM oF " + response.getResponse());
				notifyCompletionListener(false, null, response.getResponse(),response.getContentType(), response.getResponseCode());
			}
		}

	}

	@Override
	public void onConnectivityChanged(boolean isConnected) {
	}

}
