package com.evdenor.manager;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Lazily created singleton. Only one registration request's parameters are held at a time.
 */
public final class PIORegistrationRequestManager extends PIORequestManager {
    // INSTANCE of this class
    private static PIORegistrationRequestManager INSTANCE;
    private Object LOCK = PIORequestManager.class;

    private Map<String, String> mRequestParams = new HashMap<>();
    private PIORequestCompletionListener mListener;

    private PIORegistrationRequestManager() {
        // empty constructor
    }

    public static PIORegistrationRequestManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PIORegistrationRequestManager();
        }

        return INSTANCE;
    }

    @Override
    public void init(Context context) {
        super.init(context);
    }

    public void registerCompletionListener(PIORequestCompletionListener listener) {
        mListener = listener;
    }

    /**
     * Unused by this class. URLs come from the overload taking the request parameters.
     */
    @Override
    protected String getRequestUrl() {
        // This method should not be used by this class
        PIOLogger.d("PIORegReqM gRU Wrong variant called");
        return null;
    }

    /**
     * Requires registration_type to be present. Any value other than "registration" resolves to
     * the unregister URL.
     */
    private String getRequestUrl(Map<String, String> requestParams) {
        // Read registration_type from request params. Its either "registration" or "unregister"
        String requestType = requestParams.get("registration_type");

        if (requestType.equalsIgnoreCase("registration")) {
            return PIOConfigurationManager.INSTANCE.getURLForRequestType(EvdeNorHttpRequestType.TYPE_REGISTER);
        } else {
            return PIOConfigurationManager.INSTANCE.getURLForRequestType(EvdeNorHttpRequestType.TYPE_UNREGISTER);
        }
    }

    void sendRequest(Map<String, String> requestParams) {
        if (requestParams == null) {
            PIOLogger.w("PIORegReqM sR request params unavailable");
            return;
        }

        String requestUrl = getRequestUrl(requestParams);
        // send() drops requests lacking httpRequestUrl or httpRequestType, so both must be set
        // before calling it.
        requestParams.put("httpRequestUrl", requestUrl);
        requestParams.put("httpRequestType", "POST");
        requestParams.put("httpRequestContentType", "application/x-www-form-urlencoded");

        // Save the request parameters which will be used in case of failure
        if (mRequestParams != null) {
            mRequestParams.clear();
        }
        // Keep new request params
        mRequestParams = new HashMap<>(requestParams);

        send(requestParams);
    }

    @Override
    public void onResponse(PIOInternalResponse response) {
        if (response != null) {
            // Remove unused request params since we received a response; the offline response
            // keeps them for the resend when the network is back
            if (response.getResponseCode() != -1) mRequestParams.clear();

            int responseCode = response.getResponseCode();
            // Only 200 and 202 count as success. The offline response code -1 is a failure.
            if (!(responseCode == EvdeNorConstants.PIO_HTTP_STATUS_ACCEPTED
                    || responseCode == EvdeNorConstants.PIO_HTTP_STATUS_OK)) {
                // Request failed
                PIOLogger.e("PIORegReqM oF " + response.getResponse());

                notifyCompletionListener(false, response);
            } else {
                PIOLogger.d("PIORegReqM oS " + response.getResponse());

                notifyCompletionListener(true, response);
            }
        }
    }

    // Completion callback
    private void notifyCompletionListener(boolean isSuccess, PIOInternalResponse response) {
        if (mListener != null) {
            if (isSuccess) {
                mListener.onSuccess(response);
            } else {
                mListener.onFailure(response);
            }
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // Network changed. Retry request
        if (mRequestParams != null && !mRequestParams.isEmpty()) {
            send(mRequestParams);
        }
    }
}
