/*
 * Fetches the content behind a form link with a GET request and reports the result to a single
 * registered listener. The caller's event string is sent as the request's extra data, and
 * onResponse reads the event back from response.getExtra() to pass to the callback. A response
 * code equal to PIO_HTTP_STATUS_OK or PIO_HTTP_STATUS_ACCEPTED counts as success, and any other
 * code counts as failure.
 */
package com.evdenor.manager;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

class PIOFormLinkContentRequestManager extends PIORequestManager {


    private PIOFormLinkCompletionListener mCompletionListener;

    private boolean mRequestInProgress;

    private String mResponseData;


    public void registerCompletionListener(PIOFormLinkCompletionListener completionListener) {
        // Only one listener is kept, so a later call replaces it; with none set, results are
        // dropped.
        this.mCompletionListener = completionListener;
    }

    public synchronized void fetchContentForFormLinkURL(String formlinkURL, String event) {

        // An empty or null URL fails at once on the calling thread with a fixed message, and no
        // request is sent.
        if(!TextUtils.isEmpty(formlinkURL)){

            Map<String, String> requestParams = new HashMap<String, String>();
            requestParams.put("httpRequestUrl",formlinkURL);
            requestParams.put("httpRequestType","GET");
            requestParams.put("httpRequestExtraData", event);
            send(requestParams);

        }else{
            notifyCompletionListener(false, null, "Form link is invalid", event);
        }

    }

    private void notifyCompletionListener(boolean success, String responseData, String errorMessage, String event) {

        if (mCompletionListener != null) {
            PIOInternalResponse response = new PIOInternalResponse();
            // The response text is the body on success and the error message on failure.
            response.setResponse(success ? responseData : errorMessage);
            if (success) {
                mCompletionListener.onSuccess(response, event);
            } else {
                mCompletionListener.onFailure(response, event);
            }

        }


    }


    @Override
    protected String getRequestUrl() {
        return null;
    }

    @Override
    public void onConnectivityChanged(boolean connected) {

    }

    @Override
    public void onResponse(PIOInternalResponse response) {
        // A null response produces no callback.
        if (response != null) {
            PIOLogger.d("PIOFCRM oR FormLink response ::"+response.getResponse());
            mRequestInProgress = false;
            String eventTypeforWhichResponseReceived = response.getExtra();


            if (response.getResponseCode() == EvdeNorConstants.PIO_HTTP_STATUS_OK || response.getResponseCode() == EvdeNorConstants.PIO_HTTP_STATUS_ACCEPTED) {
                PIOLogger.d("PIOIAMReqM oS IAM Received Successfully");
                // The last successful body is also kept in mResponseData.
                mResponseData = response.getResponse();
                notifyCompletionListener(true, mResponseData, null, eventTypeforWhichResponseReceived);
            } else {
                PIOLogger.v("PIOIAMReqM oF " + response.getResponse());
                notifyCompletionListener(false, null, response.getResponse(), eventTypeforWhichResponseReceived);
            }

        }
    }
}
