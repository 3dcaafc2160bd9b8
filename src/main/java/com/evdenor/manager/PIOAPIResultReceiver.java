package com.evdenor.manager;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.os.ResultReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * A ResultReceiver that receives results from PIOAPIConnectorService.
 * Upon a response is received from the service it proxies this event to registered listeners
 * which can react to the result code and the response.
 */
@SuppressLint("RestrictedApi")
public final class PIOAPIResultReceiver extends ResultReceiver {
    //PIO completion call back
    private List<PIOAPICompletionListener> mCallbacks = new ArrayList<>();

    /**
     * With the main-looper handler from PIOAPIConnector, onReceiveResult runs on the main thread.
     */
    public PIOAPIResultReceiver(final Handler pHandler) {
        super(pHandler);
    }

    /**
     * register {@link PIOAPICompletionListener}
     *
     * @param pAPICompletionListener listener that handles response from the API
     */
    void registerPIOCompletionListener(final PIOAPICompletionListener pAPICompletionListener) {
        // There is no duplicate check; a listener registered twice receives each result twice.
        mCallbacks.add(pAPICompletionListener);
    }

    /**
     * Each listener gets its own PIOInternalResponse, so changes one listener makes to it do not
     * reach the next. The result code is the HTTP status, or -1 after an IOException.
     */
    @Override
    protected void onReceiveResult(int pResultCode, Bundle pResultData) {
        final String lResultData = pResultData.getString("httpResultData");
        final String lRequestContentType = pResultData.getString("httpRequestContentType");
        final String lRequestContextExtraData = pResultData.getString("httpRequestExtraData");
        if (mCallbacks != null) {
            PIOInternalResponse lPIOInternalResponse;
            for (PIOAPICompletionListener lPIOCompletionListener : mCallbacks) {
                lPIOInternalResponse = new PIOInternalResponse();
                lPIOInternalResponse.setResponseCode(pResultCode);
                lPIOInternalResponse.setResponse(lResultData);
                lPIOInternalResponse.setContentType(lRequestContentType);
                lPIOInternalResponse.setExtra(lRequestContextExtraData);
                lPIOCompletionListener.onResponse(lPIOInternalResponse);
            }
        }
    }
}
