package com.evdenor.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class that allows us to connect to the API.
 */
final class PIOAPIConnector {

    /**
     * Create a request to connect to the API; the result is delivered to the given listener
     */
    public void connectUrl(final Context pContext,
                           final Map<String, String> pRequestParams,
                           final PIOAPICompletionListener pAPICompletionListener) {

        PIOCommonUtils.dumpMap(pRequestParams);

        // Results are posted through a main-looper handler, so listeners run on the UI thread even
        // though the request runs in the background service.
        final PIOAPIResultReceiver lPIOAPIResultReceiver = new PIOAPIResultReceiver(new Handler(Looper.getMainLooper()));
        lPIOAPIResultReceiver.registerPIOCompletionListener(pAPICompletionListener);

        // Copied into a HashMap because the intent extra must be Serializable, and the caller's
        // Map type may not be.
        HashMap<String, String> lHashMap = new HashMap<>(pRequestParams);

        final Intent lIntentSrvc = new Intent(pContext, PIOAPIConnectorService.class);
        lIntentSrvc.putExtra("requestParams", lHashMap);
        lIntentSrvc.putExtra("resultReceiver", lPIOAPIResultReceiver);
        lIntentSrvc.setClassName(pContext, PIOAPIConnectorService.class.getName());

        // Every call uses job id 3000, so all requests go into one work queue for this service.
        JobIntentService.enqueueWork(pContext, PIOAPIConnectorService.class, EvdeNorConstants.PIO_APICONNECTOR_SERVICE_JOB_ID, lIntentSrvc);
    }

}
