/*
 * Base class for HTTP request managers. init stores the context, initializes the connection
 * manager and subscribes this object to connectivity changes. send checks connectivity and the
 * required keys, then passes the request to a new PIOAPIConnector with this manager as listener.
 * Offline, it builds a failure response with code -1 and passes it straight to onResponse.
 * PIORegistrationRequestManager uses that code to keep its parameters for a resend on reconnect.
 */
package com.evdenor.manager;

import android.content.Context;

import java.util.Map;

abstract class PIORequestManager implements PIOAPICompletionListener, PIOConnectivityChangeListener {
    protected Context mContext;

    public void init(Context context) {
        mContext = context;

        // Initialize Connection Manager
        PIOConnectionManager.INSTANCE.init(context);
        PIOConnectionManager.INSTANCE.registerConnectivityChangeListener(this);
    }

    // Each inheriting class provides the URL for its request.
    protected abstract String getRequestUrl();

    void send(Map<String, String> requestParams) {
        if (PIOConnectionManager.INSTANCE.hasInternetConnection()) {
            if (requestParams == null) {
                PIOLogger.w("PIOReqM request params unavailable");
                return;
            }

            // Both keys are added by the subclass; PIORegistrationRequestManager.sendRequest sets
            // them before calling send.
            if (!requestParams.containsKey("httpRequestType")) {
                PIOLogger.w("PIOReqM request type unavailable");
                return;
            }

            if (!requestParams.containsKey("httpRequestUrl")) {
                PIOLogger.w("PIOReqM request url unavailable");
                return;
            }

            PIOLogger.i("PIOReqM s Request now in progress");

            new PIOAPIConnector().connectUrl(mContext, requestParams, this);
        } else {
            // No network call is made; the code -1 marks this synthesized failure.
            PIOInternalResponse response = new PIOInternalResponse();
            response.setResponse("No internet connection available");
            response.setResponseCode(-1);
            // Carries the request's extra, so listeners keyed by it hear of the failure.
            response.setExtra(requestParams == null ? null : requestParams.get("httpRequestExtraData"));

            onResponse(response);
        }
    }
}
