package com.evdenor.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PIOBatchRequestManager is responsible for handling the event Batching. This class makes use of
 * PIOEventManager (which is used for storing the events). It requests for batch of events
 * from PIOEventManager based on various factors
 */
final class PIOBatchRequestManager extends PIORequestManager implements PIOEventManager.PIOEventListener {

    private static PIOBatchRequestManager INSTANCE = null;
    private Object LOCK = PIOBatchRequestManager.class;
    private boolean mRequestInProgress;
    private boolean mRequestScheduled;
    private PIOBatch mBatch;

    private PIOBatchRequestManager() {
    }

    public static PIOBatchRequestManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PIOBatchRequestManager();
        }
        return INSTANCE;
    }

    @Override
    public void init(Context context) {
        super.init(context);
        PIODeviceProfiler.INSTANCE.init(context);
        PIOUserManager.INSTANCE.init(context);
        // Registering as the event listener lets onEventTracked schedule batch sends.
        PIOEventManager.INSTANCE.registerEventListener(this);
    }

    @Override
    protected String getRequestUrl() {
        return PIOConfigurationManager.INSTANCE.getURLForRequestType(EvdeNorHttpRequestType.TYPE_BATCH);
    }

    /**
     * With no connection only the in-progress flag is cleared and nothing is scheduled. With no
     * events both flags are cleared. While a request is running, a deferred retry is posted
     * instead of a second request.
     */
    void sendBatch() {
        PIOLogger.v("PIOBatReqM sB");

        if (!PIOConnectionManager.INSTANCE.hasInternetConnection()) {
            mRequestInProgress = false;
            return;
        }

        boolean eventsAvailableForSync = PIOEventManager.INSTANCE.isEventAvailableForSync();
        if(eventsAvailableForSync) {
            PIOLogger.v("PIOBatReqM sB Events available for sync");
            /*
            In case request is already in progress then schedule the next request
             */
            if (!mRequestInProgress) {
                PIOLogger.d("PIOBatReqM sB Request now in progress");
                mRequestInProgress = true;
                PIOBatch batch = PIOEventManager.INSTANCE.getCurrentBatch();
                if (batch != null) {
                    // The limit is exclusive. With a maximum of 3, batches with retry counts 0 to
                    // 3 are sent and a count of 4 is deleted unsent.
                    if (batch.getRetryCount() > PIOConfigurationManager.INSTANCE.maxBatchSyncTryCount()) {
                        mRequestInProgress = false;
                        mRequestScheduled = false;
                        cleanBatchSyncFail(batch);
                    } else {
                        PIOLogger.v("PIOBatReqM sB Sync Batch");
                        syncBatch(batch);
                    }
                } else {
                    mRequestInProgress = false;
                }
            } else {
                scheduleRequest(1L);
            }
        } else {
            mRequestInProgress = false;
            mRequestScheduled = false;
        }
    }

    /*
    Schedules a batch sync on the main looper after delayMillis unless one is already scheduled
     */
    private void scheduleRequest(long delayMillis) {
        // This flag keeps at most one post pending. It is cleared in onResponse or when sendBatch
        // finds no events.
        if (!mRequestScheduled) {
            mRequestScheduled = true;
            // Posted on the main looper; the task runs sendBatch while holding LOCK.
            new Handler(Looper.getMainLooper()).postDelayed(getTimerTask(), delayMillis);
        }
    }

    /*
    Timer task to check for any event data which needs to be sent to server
     */
    private Runnable getTimerTask() {
        return new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    sendBatch();
                }
            }
        };
    }

    private void cleanBatchSyncSuccess(PIOBatch batch) {
        boolean isBatchDeleted = PIOEventManager.INSTANCE.deleteBatch(batch);
        if (isBatchDeleted) {
            PIOLogger.v("PIOBatReqM cBSS Batch successfully deleted");
        } else {
            PIOLogger.v("PIOBatReqM cBSS Unable to delete batch");
        }
    }

    private void cleanBatchSyncFail(PIOBatch batch) {
        boolean isBatchDeleted = PIOEventManager.INSTANCE.deleteBatch(batch);
        if (isBatchDeleted) {
            PIOLogger.v("PIOBatReqM cBSF Batch successfully deleted: " + batch.getBatchID());
        } else {
            PIOLogger.v("PIOBatReqM cBSF Unable to delete batch: " + batch.getBatchID());
        }
    }

    private void syncBatch(PIOBatch batch) {
        mBatch = batch;
        mBatch.setSendTimestamp((int) (System.currentTimeMillis() / 1000));
        if (mBatch != null) {
            List<PIOEvent> events = mBatch.getEvents();
            /*
            If the Batch doesn't have any events then fetch the events of this batch from PIOEventManager
             */
            if(events == null || events.isEmpty()) {
                // setEvents also refreshes the batch's start and end event IDs from the fetched
                // list.
                mBatch.setEvents(PIOEventManager.INSTANCE.getBatchEvents(mBatch));
            }
            /*
            In case the events have been deleted while the Batch was under sync then delete the
            batch from local storage
             */
            if (mBatch.getEvents() == null || mBatch.getEvents().isEmpty()) {
                PIOLogger.v("PIOBatReqM syB No events to fetch so deleting from local storage");
                mRequestInProgress = false;
                mRequestScheduled = false;
                cleanBatchSyncSuccess(mBatch);
                return;
            }
            /*
            Build the request parameters and send the batch
             */
            String requestUrl = getRequestUrl();
            PIOLogger.d("PIOBatReqM syB Request Url: " + requestUrl);
            // With no URL configured for batches, the batch is deleted unsent and both flags are
            // cleared so later syncs are not blocked.
            if (requestUrl == null) {
                mRequestInProgress = false;
                mRequestScheduled = false;
                //since request not applicable for the given current config
                //simply delete the events to save disk space
                cleanBatchSyncSuccess(mBatch);
            } else {
                // The payload is null when the batch has no event list or JSON building fails.
                String batchInfo = getBatchSyncRequestParams(mBatch);
                HashMap<String, String> requestParams = new HashMap<>();
                requestParams.put("httpRequestUrl", requestUrl);
                requestParams.put("payload", batchInfo);
                requestParams.put("httpRequestContentType", "application/json");
                requestParams.put("httpRequestHeaderAccept", "application/json");
                requestParams.put("httpRequestType", "POST");
                // The result arrives in onResponse, which clears both flags and handles the batch
                // held in mBatch.
                send(requestParams);
            }
        }
    }

    /*
    This method will return the POST request body as per the request type
     */
    private String getBatchSyncRequestParams(PIOBatch batch) {
        PIOLogger.v("PIOBatReqM gBSRP");
        String batchInfo = null;
        List<PIOEvent> events = batch.getEvents();
        PIOLogger.v("PIOBatReqM gBSRP events: " + events);
        if (events != null) {
            batchInfo = createJSONFromEvent(events);
        }

        return batchInfo;
    }

    private String createJSONFromEvent(List<PIOEvent> pioEvents) {
        try {
            JSONObject parent = new JSONObject();

            JSONObject global = new JSONObject();
            // The timestamp has milliseconds and a zone offset.
            global.put("sent_at", PIOCommonUtils.getCurrentDateStr("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"));
            global.put("client_id", PIODeviceProfiler.INSTANCE.getUUID());

            JSONArray events = new JSONArray();
            for (PIOEvent pioEvent : pioEvents) {
                JSONObject event = new JSONObject();
                event.put("type", pioEvent.getEventName());
                event.put("id", pioEvent.getEventID());
                // The user ID is read at send time, so every event in the batch carries the
                // currently registered user.
                event.put("user_id", PIOUserManager.INSTANCE.getRegisteredUserId());
                event.put("timestamp", pioEvent.getTimestamp());
                event.put("session_id", pioEvent.getSessionID());
                String attrs = pioEvent.getExtra();
                PIOLogger.v("PIOBatReqM cJFE extra: " + attrs);
                // Extras are stored as a URL query string and sent as a JSON object. Missing or
                // empty extras leave out the "attributes" key.
                if (!TextUtils.isEmpty(attrs)) {
                    JSONObject attributes = new JSONObject(PIOCommonUtils.urlQueryStringToMap(attrs));
                    event.put("attributes", attributes);
                }
                events.put(event);
            }

            parent.put("global", global);
            parent.put("events", events);
            PIOLogger.v("PIOBatReqM cJFE " + parent.toString());

            return parent.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onEventTracked(PIOEvent event) {
        PIOLogger.v("PIOBatReqM oET " + event);
        if (event == null) {
            PIOLogger.v("PIOBatReqM oET event null");
            return;
        }

        String eventName = event.getEventName();
        PIOLogger.v("PIOBatReqM oET " + eventName);
        // App-open events do not schedule a send; they go out with the next batch another trigger
        // starts.
        if (!TextUtils.isEmpty(eventName)

                && !eventName.equalsIgnoreCase("$ExplicitAppOpen")
                && !eventName.equalsIgnoreCase("$PushAppOpen")
                && !eventName.equalsIgnoreCase("$DeepLinkAppOpen")) {
            scheduleRequest(1L);
        }
    }

    @Override
    public void onResponse(PIOInternalResponse response) {
        mRequestInProgress = false;
        mRequestScheduled = false;
        PIOLogger.d("PIOBatReqM oARR" + response.getResponse());
        // 200 and 202 count as success. Both paths delete the batch; after a success the events
        // still waiting are sent on.
        if (response.getResponseCode() == EvdeNorConstants.PIO_HTTP_STATUS_ACCEPTED || response.getResponseCode() == EvdeNorConstants.PIO_HTTP_STATUS_OK) {
            cleanBatchSyncSuccess(mBatch);
            // Events past this batch, or tracked meanwhile, go out in a follow-up batch
            if (PIOEventManager.INSTANCE.isEventAvailableForSync()) {
                scheduleRequest(PIOConfigurationManager.INSTANCE.batchSyncIntervalAfterSuccessResponse());
            }
        } else {
            cleanBatchSyncFail(mBatch);
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // On reconnect, sendBatch is called directly instead of going through scheduleRequest.
        if (isConnected) {
            sendBatch();
        }
    }
}
