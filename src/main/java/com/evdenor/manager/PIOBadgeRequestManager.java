/*
 * Sends the message center badge count to the server as a POST and reports the reply to one
 * registered completion listener. sendRequest builds the parameter map and hands it to the
 * inherited send. onResponse receives the result and passes it to notifyCompletionListener, which
 * calls onSuccess or onFailure.
 */
package com.evdenor.manager;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class PIOBadgeRequestManager extends PIORequestManager {
    PIOCompletionListener mCompletionListener;

    /**
     * Only one listener is held; a later registration replaces the earlier one.
     */
    public void registerCompletionListener(PIOCompletionListener completionListener) {
        mCompletionListener = completionListener;
    }

    public void sendRequest(int count) {
        String requestUrl = getRequestUrl();
        PIOLogger.d("PIORRM sR url ::" + requestUrl);
        if (TextUtils.isEmpty(requestUrl)) {
            //There was an error while composing request URL, can't send badge request
            return;
        }
        // The count is joined with '&', so it extends the composed URL's query; for a count of 3
        // the URL ends in "&badgeCount=3".
        requestUrl = requestUrl + "&badgeCount=" + count ;
        PIOLogger.i("PIOBRM requestUrl ::" + requestUrl);
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("httpRequestUrl", requestUrl);
        requestParams.put("httpRequestHeaderAccept", "application/json");
        requestParams.put("httpRequestType", "POST");
        send(requestParams);
    }

    @Override
    protected String getRequestUrl() {
        return PIOConfigurationManager.INSTANCE.composeMsgCenterBadgingUrl(mContext, EvdeNorHttpRequestType.TYPE_MSG_CENTER_BADGE);
    }

    @Override
    public void onResponse(PIOInternalResponse response) {
        // Only a code equal to PIO_HTTP_STATUS_OK counts as success. Any other status, or -1 from
        // a transport failure, goes to onFailure with the body or error message.
        if (response.getResponseCode() == EvdeNorConstants.PIO_HTTP_STATUS_OK) {
            notifyCompletionListener(true, response.getResponse(), null);
        } else {
            notifyCompletionListener(false, null, response.getResponse());
        }
    }

    private void notifyCompletionListener(boolean success, String messages, String errorMessage) {
        // With no registered listener, the result is dropped.
        if (mCompletionListener != null) {
            if (success) {
                mCompletionListener.onSuccess(messages);
            } else {
                mCompletionListener.onFailure(errorMessage);
            }
        }
    }

    @Override
    public void onConnectivityChanged(boolean isNetworkAvailable) {
    }
}
