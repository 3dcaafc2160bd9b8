package com.evdenor.manager;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Internal class responsible for the lifecycle of the Rsys Link requests.
 */
class PIORsysLinkRequestManager extends PIORequestManager {

    // Singleton Instance of PIORsysLinkRequestManager
    private static PIORsysLinkRequestManager INSTANCE = null;

    private List<PIOCompletionListener> mCompletionListeners;

    /**
     * Function to get an instance of {@link PIORsysLinkRequestManager}
     *
     * @return instance of {@link PIORsysLinkRequestManager}
     */
    static PIORsysLinkRequestManager getInstance(Context context) {
        if (INSTANCE == null) INSTANCE = new PIORsysLinkRequestManager(context);
        return INSTANCE;
    }

    /**
     * Private Constructor which invokes init method of super class.
     *
     * @param context instance of Application Context
     */
    private PIORsysLinkRequestManager(Context context) {
        super.init(context);
    }

    void registerCompletionListener(PIOCompletionListener completionListener) {
        if (mCompletionListeners == null) {
            mCompletionListeners = new ArrayList<>();
        }

        if (!mCompletionListeners.contains(completionListener)) {
            mCompletionListeners.add(completionListener);
        }
    }

    void unregisterCompletionListener(PIOCompletionListener completionListener) {
        if (mCompletionListeners != null) {
            mCompletionListeners.remove(completionListener);
        }
    }

    /**
     * Function to get the Mobilelink Url for given {@code webUrl}
     *
     * @param webUrl webUrl on which mobilelink is required
     */
    void fetchMobilelinkForWebUrl(String webUrl) {
        String userAgent = null;
        // For API 17+, get the User Agent from WebSettings.getDefaultUserAgent API
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            userAgent = WebSettings.getDefaultUserAgent(mContext);
        } else {
            userAgent = System.getProperty("http.agent");
        }
        Map<String, String> mobileLinkRequestParams = new HashMap<String, String>();
        // put User Agent parameter
        mobileLinkRequestParams.put("httpUserAgent", userAgent);
        mobileLinkRequestParams.put(
                "httpRequestUrl",
                webUrl
        );
        mobileLinkRequestParams.put(
                "httpRequestHeaderAccept",
                "application/json"
        );
        mobileLinkRequestParams.put(
                "httpRequestContentType",
                "application/json"
        );
        mobileLinkRequestParams.put(
                "httpRequestType",
                "GET"
        );
        // Send the request
        sendRequest(mobileLinkRequestParams);
    }

    /**
     * Function to send request
     *
     * @param requestParams map of query parameters for the request
     */
    void sendRequest(Map<String, String> requestParams) {
        if (requestParams == null) {
            PIOLogger.w("PIORSYSLinkReqM sR request params unavailable");
            return;
        }
        send(requestParams);
    }

    @Override
    public void onResponse(PIOInternalResponse response) {
        if (response != null && mCompletionListeners != null) {
            // Iterate over a copy, listeners unregister themselves while being notified
            for (PIOCompletionListener listener : new ArrayList<>(mCompletionListeners)) {

                if (response.getResponseCode() == EvdeNorConstants.PIO_HTTP_STATUS_ACCEPTED ||
                        response.getResponseCode() == EvdeNorConstants.PIO_HTTP_STATUS_OK) {
                    listener.onSuccess(response.getResponse());
                } else {
                    listener.onFailure(response.getResponse());
                }
            }
        }
    }


    @Override
    protected String getRequestUrl() {
        // The url is supplied through the request params
        return null;
    }

    @Override
    public void onConnectivityChanged(boolean isNetworkConnected) {
    }
}
