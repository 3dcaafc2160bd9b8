/*
 * Sends region event payloads to the configured geofence and beacon URL and turns server responses
 * into completion callbacks. sendRequest tags each request with a CSV of region id and event type
 * and remembers the payload under that tag. onResponse parses the tag back and reports success or
 * failure to each listener. A 429 response instead schedules a resend of the remembered payload
 * after a wait, counted by a shared retry counter that any success resets. init must run first,
 * because it creates the listener list, the counter and the main-looper handler.
 */
package com.evdenor.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class to handle the Geofence and Beacon request/response related processing.
 */
class PIORegionRequestManager extends PIORequestManager
{
    private Context mContext;
    private List<PIORegionRequestCompletionListener> mCompletionListeners;
    /**
     * Handler on the main looper, so delayed resends run on the main thread.
     */
    private Handler mThreadHandler;
    /**
     * Count of consecutive 429 retries, shared across all regions and reset to zero on any
     * success.
     */
    private AtomicInteger mRetryCount;
    /**
     * The payload last sent for each region id and event type, keyed by the CSV extra that comes
     * back with the response, so a 429 retry resends its own request's payload.
     */
    private Map<String, String> mPayloadInfo = new ConcurrentHashMap<>();

    @Override
    public void init(Context context)
    {
        super.init(context);
        mContext = context;

        if (mCompletionListeners == null)
        {
            mCompletionListeners = new ArrayList<>();
        }

        mRetryCount = new AtomicInteger();
        mRetryCount.set(0);
        mThreadHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Until init has created the list, a registration is only logged and dropped; duplicates are
     * skipped.
     */
    void registerCompletionListener(PIORegionRequestCompletionListener completionListener)
    {
        if (mCompletionListeners == null)
        {
            PIOLogger.v("PIOCRReqM rCL call init first");
            return;
        }

        if(!mCompletionListeners.contains(completionListener))
        {
            mCompletionListeners.add(completionListener);
        }
    }

    @Override
    protected String getRequestUrl()
    {
        return PIOConfigurationManager.INSTANCE.getURLForRequestType(EvdeNorHttpRequestType.TYPE_GEOFENCE_BEACON);
    }

    void sendRequest(String payloadInfo, String regionId, PIORegionEventType regionEventType)
    {
        String apiUrl = getRequestUrl();
        // For example, region "g1" with GEOFENCE_ENTRY gives a two-field CSV. The same CSV is
        // expected back as the response extra, where it is parsed in onResponse and used as the
        // key into mPayloadInfo.
        String extraData = PIOCommonUtils.toCSV(new String[]{regionId, regionEventType.toString()});
        // Stored before the URL check, so the payload is remembered even when no URL is configured
        // and nothing is sent.
        mPayloadInfo.put(extraData, payloadInfo);
        PIOLogger.d("PIORRM sR url ::"+apiUrl);
        PIOLogger.d("PIORRM sR payloadInfo ::"+payloadInfo);
        if(!TextUtils.isEmpty(apiUrl))
        {
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("httpRequestUrl", apiUrl);
            requestParams.put("payload", payloadInfo);
            requestParams.put("httpRequestHeaderAccept", "application/json");
            requestParams.put("httpRequestContentType", "application/json;charset=utf-8");
            requestParams.put("httpRequestType", "POST");

            requestParams.put("httpRequestExtraData", extraData);

            send(requestParams);
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected)
    {

    }

    @Override
    public void onResponse(PIOInternalResponse response)
    {
        if (response != null && mCompletionListeners != null)
        {
            for(PIORegionRequestCompletionListener completionListener:mCompletionListeners)
            {
                String regionId = null;
                PIORegionEventType regionEventType = null;

                // Without a parsable two-field extra, the region id and type stay null and
                // listeners receive nulls.
                if (!TextUtils.isEmpty(response.getExtra()))
                {
                    String[] regionExtra = PIOCommonUtils.csvToArray(response.getExtra());
                    if (regionExtra != null && regionExtra.length == 2)
                    {
                        regionId = regionExtra[0];
                        String regionEventTypeStr = regionExtra[1];
                        // A leading "$" on the type field is dropped before valueOf, which throws
                        // IllegalArgumentException for a name that is not a PIORegionEventType
                        // constant.
                        if(regionEventTypeStr.startsWith("$"))
                            regionEventTypeStr = regionEventTypeStr.substring(1);
                        regionEventType = PIORegionEventType.valueOf(regionEventTypeStr);
                    }
                }
                // Only these two status constants count as success; every other code is handled as
                // a failure.
                if (response.getResponseCode() == EvdeNorConstants.PIO_HTTP_STATUS_OK || response.getResponseCode() == EvdeNorConstants.PIO_HTTP_STATUS_ACCEPTED)
                {
                    // Success
                    PIOLogger.v("PIORReqM oS "+response.getResponse());
                    mRetryCount.set(0);
                    completionListener.onRegionRequestComplete(response,regionId,regionEventType, null);
                }
                else
                {
                    // Failure
                    PIOLogger.v("PIORReqM oF "+response.getResponse());

                    // 429: too many requests, retry later
                    if(response.getResponseCode() == EvdeNorConstants.ORCL_RSYS_HTTP_STATUS_TOO_MANY_REQUESTS)
                    {
                        // A 429 does not notify the listeners here. The result only arrives after a
                        // retried send gets its own response; one retry serves all listeners.
                        retryFetch(mPayloadInfo.get(response.getExtra()), regionId, regionEventType);
                        break;
                    }
                    else
                    {
                        // Shared constant; each failure overwrites its description with that
                        // response's body.
                        PIORegionException.ERROR_INVALID_RESPONSE_STATUS.setErrorDescription("Error Response: "+response.getResponse());
                        completionListener.onRegionRequestComplete(response,regionId,regionEventType, PIORegionException.ERROR_INVALID_RESPONSE_STATUS);
                    }
                }
            }
        }
    }

    private void retryFetch(final String payloadInfo, final String regionId, final PIORegionEventType regionEventType)
    {
        // Checks at counts 0 through 3 pass, so there are at most four retries in a row, waiting
        // getWaitTime(1) through getWaitTime(4); a success resets the count. Beyond that, a 429
        // is dropped without notifying any listener.
        if (mRetryCount.get() <= EvdeNorConstants.REGION_SEND_RETRY_COUNT)
        {
            // The new thread only computes the wait and posts the resend. incrementAndGet runs
            // inside it, so the first retry asks getWaitTime for 1. sendRequest later runs on the
            // main thread and stores the payload again under the same key.
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    long waitTime = PIOCommonUtils.getWaitTime(mRetryCount.incrementAndGet());
                    PIOLogger.d("PIORRM rF waiting " + waitTime + "...");
                    mThreadHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            sendRequest(payloadInfo, regionId, regionEventType);
                        }
                    }, waitTime);
                }
            });
            thread.start();
        }
    }
}
