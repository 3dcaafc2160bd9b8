/*
 * Sends the message center's HTTP GET requests through the base request manager. An inbox fetch
 * carries the API key as its extra value, and a rich-content fetch carries the message id. Each
 * result, from onResponse or from a local error, is wrapped in a PIOInternalResponse and passed to
 * the single registered completion listener. A flag keeps a second inbox fetch from starting while
 * one is outstanding.
 */
package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

final class PIOMessageCenterRequestManager extends PIORequestManager {

    private static final String LOG_TAG = "PIOMCReqM";

    private PIORequestCompletionListener mCompletionListener;

    /**
     * Set only when an inbox request is sent. Any non-null response clears it, including a
     * rich-content response.
     */
    private boolean mRequestInProgress;

    private String mMessageCenterName;

    private String mResponseData;

    @Override
    public void init(Context context) {
        super.init(context);
    }

    public void registerCompletionListener(PIORequestCompletionListener completionListener) {
        mCompletionListener = completionListener;
    }


    /**
     * The name is stored before the URL is built, because getRequestUrl appends it to the base
     * URL.
     */
    public void fetchMessagesForMessageCenter(String messageCenterName) {
        if(mRequestInProgress) {
            PIOLogger.v(LOG_TAG + " fMFMC Request already in progress... ignoring the new request");
            return;
        }
        mMessageCenterName = messageCenterName;

        String apiUrl = getRequestUrl();
        PIOLogger.v("PIOMCRM fMFCM Request Url ::"+apiUrl);
        if (!TextUtils.isEmpty(apiUrl)) {
            mRequestInProgress = true;

            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("httpRequestUrl", apiUrl);
            requestParams.put("httpRequestHeaderAccept", "application/json");
            requestParams.put("httpRequestType", "GET");
            // The key is echoed back as the response's extra value, and saveMessages checks it
            // against the key configured at that time.
            requestParams.put("httpRequestExtraData", PIOConfigurationManager.INSTANCE.getApiKey());
            send(requestParams);

        } else {
            // Empty api URL
            notifyCompletionListener(false, null, "Message Center not supported", null, null);
        }
    }

    /**
     * The message id travels as the extra value, so the listener in the manager's map can be found
     * again when the response arrives.
     */
    void fetchRichContentForMessage(String messageId, String formLink) {

        if(!TextUtils.isEmpty(formLink)) {
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("httpRequestUrl", formLink);
            requestParams.put("httpRequestType", "GET");
            requestParams.put("httpRequestExtraData", messageId);
            send(requestParams);
        } else {
            // Empty Form link
            notifyCompletionListener(false, null, "Form link is invalid", null, null);
        }
    }

    @Override
    public void onResponse(PIOInternalResponse response) {

        if(response != null) {

            mRequestInProgress = false;

            // Only 200 and 202 count as success. Any other code is reported as a failure, with the
            // response body as the error text.
            if (response.getResponseCode() != HttpURLConnection.HTTP_OK && response.getResponseCode() != HttpURLConnection.HTTP_ACCEPTED) {

                PIOLogger.v(LOG_TAG + " oF " + response.getResponse());

                notifyCompletionListener(false, null, response.getResponse(), response.getContentType(), response.getExtra());
            } else {
                PIOLogger.d(LOG_TAG + " oS MC Received Successfully");
                mResponseData = response.getResponse();
                notifyCompletionListener(true, mResponseData, null, response.getContentType(), response.getExtra());

            }
        }
    }

    @Override
    public void onConnectivityChanged(boolean isAvailable) {
        // Nothing to do as of now
    }

    @Override
    protected String getRequestUrl() {
        String apiUrl = PIOConfigurationManager.INSTANCE.composeMessageCenterUrl(mContext, EvdeNorHttpRequestType.TYPE_MESSAGE_CENTER);
        try {
            // URL-encoded, so "A B" becomes "A+B". UTF-8 is always supported in Java, so the catch
            // does not run. Without a URL nothing is appended, so the fetch reports it unsupported.
            if (!TextUtils.isEmpty(apiUrl)) apiUrl += TextUtils.isEmpty(mMessageCenterName) ? "" : URLEncoder.encode(mMessageCenterName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            PIOLogger.d(LOG_TAG + " gRU error: " + e.getMessage());

        }
        return apiUrl;
    }


    /**
     * The single response field carries the body on success and the error message on failure. With
     * no listener registered, the result is dropped.
     */
    private void notifyCompletionListener(boolean isSuccess, String response, String errorMessage, String contentType, String extra) {

        if (mCompletionListener != null) {
            PIOInternalResponse internalResponse = new PIOInternalResponse();
            internalResponse.setResponse(isSuccess ? response : errorMessage);
            internalResponse.setContentType(contentType);
            internalResponse.setExtra(extra);
            if (isSuccess) {
                mCompletionListener.onSuccess(internalResponse);
            } else {
                mCompletionListener.onFailure(internalResponse);
            }
        }
    }
}
