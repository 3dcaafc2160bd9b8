/*
 * Singleton sender for engagement and conversion requests: it resolves the URL for the request
 * type from configuration, writes method, content type and URL into the caller's parameter map and
 * passes it to the base class send. Each response is fanned out to every registered completion
 * listener, as success for OK or ACCEPTED status and as failure otherwise.
 */
package com.evdenor.manager;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class PIOEngagementRequestManager extends PIORequestManager {

    private static PIOEngagementRequestManager INSTANCE = null;
    /**
     * Created in the constructor, so registration only logs and returns if construction did not
     * run.
     */
    private List<PIORequestCompletionListener> mCompletionListeners;

    private PIOEngagementRequestManager(Context context) {
        super.init(context);

        if (mCompletionListeners == null) {
            mCompletionListeners = new ArrayList<>();
        }
    }

    static PIOEngagementRequestManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new PIOEngagementRequestManager(context);
        }

        return INSTANCE;
    }

    void registerCompletionListener(PIORequestCompletionListener listener) {
        if(mCompletionListeners==null) {
            PIOLogger.v("PIOEngReqM rCL call init first");
            return;
        }

        // Duplicates are skipped so a listener is not called twice per response.
        if (!mCompletionListeners.contains(listener)) {
            mCompletionListeners.add(listener);
        }
    }

    /**
     * Mutates the caller's map; for an email conversion the payload moves into the URL and the
     * method becomes GET, so url "…/conv" with payload "a=1&b=2" becomes "…/conv?a=1&b=2".
     */
    void sendRequest(Map<String, String> requestParams, EvdeNorHttpRequestType type) {

        if(requestParams == null) {
            PIOLogger.w("PIOEngReqM sR request params unavailable");
            return;
        }

        String url = getRequestUrl(type);

        requestParams.put("httpRequestContentType", "application/x-www-form-urlencoded");
        requestParams.put("httpRequestType", "POST");

        if (type == EvdeNorHttpRequestType.TYPE_EMAIL_CONVERSION) {
            // Email conversions send the payload as a GET query string
            String extra = requestParams.get("payload");
            url += "?"+extra;
            requestParams.remove("payload");

            // Overwrites the POST set above; the form content type stays in the map.
            requestParams.put("httpRequestType", "GET");
        }

        requestParams.put("httpRequestUrl", url);
        send(requestParams);
    }

    private String getRequestUrl(EvdeNorHttpRequestType type) {
        return PIOConfigurationManager.INSTANCE.getURLForRequestType(type);
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // ignore
    }

    @Override
    protected String getRequestUrl() {
        // Requests without an explicit type fall back to the engagement URL.
        return getRequestUrl(EvdeNorHttpRequestType.TYPE_ENGAGEMENT);
    }

    /**
     * Null responses are dropped; otherwise every listener sees every response and must filter by
     * its own request label if it cares which request finished.
     */
    @Override
    public void onResponse(PIOInternalResponse response) {
        if (response == null) return;

        if (mCompletionListeners != null) {
            for (PIORequestCompletionListener listener : mCompletionListeners) {
                if (response.getResponseCode() == EvdeNorConstants.PIO_HTTP_STATUS_OK || response.getResponseCode() == EvdeNorConstants.PIO_HTTP_STATUS_ACCEPTED) {
                    PIOLogger.d("PIOEngReqM oS " + response.getResponse());
                    listener.onSuccess(response);
                } else {
                    PIOLogger.w("PIOEngReqM oF " + response.getResponse());
                    listener.onFailure(response);
                }
            }
        }
    }
}
