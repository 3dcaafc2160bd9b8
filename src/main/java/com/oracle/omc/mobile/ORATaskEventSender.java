package com.oracle.omc.mobile;

import android.content.Context;

import com.oracle.omc.mobile.constants.ORABaseEventKeys;
import com.oracle.omc.mobile.exceptions.ORAEventSendDataException;
import com.oracle.omc.mobile.exceptions.ORAEventSendException;

import java.net.URL;

/**
 * Task that sends stored events to the collection server.
 */
final class ORATaskEventSender extends ORATask<Void> {

    /**
     * Source of the stored events; a batch is removed from it only after an upload succeeds or the
     * server rejects its data.
     */
    private final ORAEventManager mStore;
    private final ORAHealthStatus mSendHealth;
    private final ORABaseConfig mConfig;
    private final ORAHttpClient mHttpClient;
    /**
     * Lower bound on events sent per window; -1 means no bound beyond the EVENTS_PER_SEND setting.
     */
    private final int mEventsToSend;
    /**
     * Each batch gets this many tries; connection errors retry until the count reaches zero.
     */
    private static final int MAX_TRY_COUNT = 2;
    private boolean mSendAll;
    private boolean mIsPaused;

    ORATaskEventSender(final boolean sendAll, final ORABaseConfig config,
                       final ORAHttpClient httpClient, final ORAHealthStatus sendHealth,
                       final ORAEventManager eventStore, final boolean isPaused, final int eventsToSend,
                       final String moduleId) {
        super();
        mSendAll = sendAll;
        mStore = eventStore;
        mSendHealth = sendHealth;
        mConfig = config;
        mHttpClient = httpClient;
        mIsPaused = isPaused;
        mEventsToSend = eventsToSend;
        mModuleId = moduleId;
    }

    ORATaskEventSender(final boolean sendAll, final ORABaseConfig config,
                       final ORAHttpClient httpClient, final ORAHealthStatus sendHealth,
                       final ORAEventManager eventStore, final boolean isPaused, final String moduleId) {
        // Passing -1 makes Math.max in sendEvents always pick the EVENTS_PER_SEND setting.
        this(sendAll, config, httpClient, sendHealth, eventStore, isPaused, -1,
                moduleId);
    }

    /**
     * Initiates a send interval if data collection is not paused and
     * {@link ORAEventManager#getEventCount()} is > 0 and health status is OK.
     */
    @Override
    public Void runTask() {
        // A paused task returns without touching the store and without logging.
        if (!mIsPaused) {
            if (0 < mStore.getEventCount() && mSendHealth.isOk()) {
                sendEvents();
            } else {
                ORALog.d(
                        "Skipping send window due to no events, low battery, or no network connection",
                        ORABaseConfigSettings.DEBUG.getBoolValue(mModuleId));
            }
        }
        return null;
    }

    @Override
    protected boolean canBeDisabled() {
        return true;
    }

    @Override
    protected ORADebugHook.ORADebugEventType getTaskType() {
        return ORADebugHook.ORADebugEventType.INITIATE_EVENT_SEND;
    }

    /**
     * Pause event transmission.
     */
    void pause() {
        mIsPaused = true;
    }

    /**
     * Resume event transmission.
     */
    void resume() {
        mIsPaused = false;
    }

    /**
     * Sends stored events in compressed batches to the server. If a batch
     * sends successfully, those events are deleted.
     */
    @SuppressWarnings("checkstyle:innerassignment")
    private void sendEvents() {
        // The larger of the two wins, e.g. 250 requested with a setting of 100 gives 250 for this
        // window, fetched as batches of 100, 100 and 50.
        final int eventsToSend = Math.max(mEventsToSend,
                ORABaseConfigSettings.EVENTS_PER_SEND.getIntValue(mModuleId));
        // When sending everything, the store count at the start of the window is the target, so
        // events stored during the send wait for the next window.
        int remainingEventsToSend = mSendAll ? mStore.getEventCount() : eventsToSend;
        final int eventsPerFetch = ORABaseConfigSettings.EVENTS_PER_SEND.getIntValue(mModuleId);
        ORAEventBatch requestEvents;
        while (0 < remainingEventsToSend) {
            // A fetch never asks for more than the per-send setting or more than remain.
            requestEvents = mStore.getEvents(Math.min(remainingEventsToSend, eventsPerFetch));

            // Stop if the store returned no events
            if (0 == requestEvents.size()) {
                break;
            }
            // sendEvent either lowers the remaining count or returns 0, so the loop always ends.
            remainingEventsToSend = sendEvent(requestEvents, remainingEventsToSend, MAX_TRY_COUNT);
        }
    }

    /**
     * Uploads a batch of stored events, retrying on connection issues. Pauses
     * event transmission and returns 0 if no collection URL is set; returns 0
     * once all tries are used up.
     *
     * @param requestEvents             Events to upload to remote agent
     * @param remainingEventsToSend     Events pending for the current send window
     * @param tryCount  maximum number of tries to send an event batch
     * @return Number of events remaining to be sent for current send interval
     */
    @SuppressWarnings("checkstyle:innerassignment")
    private int sendEvent(final ORAEventBatch requestEvents,
                          int remainingEventsToSend, final int tryCount) {
        // Out of tries: return 0 to end the window while the batch stays stored for a later
        // window.
        if (0 == tryCount) {
            return 0;
        }

        // Without a collection URL the whole transmission is paused and the batch stays stored.
        if (null == mConfig.getCollectionUrl()) {
            final Context context = mConfig.getContext();
            ORABaseDataCollector.getInstance(context, mModuleId).pauseEventTransmission();
            return 0;
        }

        final boolean debugModeEnabled = ORABaseConfigSettings.DEBUG.getBoolValue(mModuleId);
        try {
            // Attaching connection type at the time where it sends batch
            final String connectionType = ORAClientInfo.getConnectionType(mConfig.getContext());

            // Every event in the batch gets the connection type current at send time, not at
            // collection time.
            for (int i = 0; i < requestEvents.size(); i++) {
                requestEvents.get(i).put(ORABaseEventKeys.ORA_CT, connectionType);
            }
            // The flag is true only when this batch empties the window's count; send hands its
            // inverse to postCompressed.
            send(requestEvents, remainingEventsToSend - requestEvents.size() == 0);
            // Delete stored events since they successfully uploaded
            mStore.removeEventBatch(requestEvents);
        } catch (final ORAEventSendDataException ex) {
            // Delete stored events since they contain stuff that the server
            // doesn't like so no point trying to upload again.
            mStore.removeEventBatch(requestEvents);
            ORALog.e(
                    "Bad event data found. This event will be dropped but will continue for the next event",
                    ex, debugModeEnabled);
        } catch (final ORAEventSendException ex) {
            ORALog.e("Connection issue ", ex, debugModeEnabled);
            // The retry's result is returned as is, so the batch size is subtracted once, by the
            // last try, not once per try.
            return sendEvent(requestEvents, remainingEventsToSend, tryCount - 1);
        } catch (final Exception ex) {
            // Unknown failures keep the batch stored but still count it as sent for this window.
            ORALog.e("Unknown exception while sending event data. Bailing out", ex, debugModeEnabled);
        } finally {
            // Decrease remainingEventsToSend after transmitting a batch of events
            // even in case when transmission doesn't succeed. This is done to
            // prevent infinite loop.
            remainingEventsToSend -= requestEvents.size();
        }

        return remainingEventsToSend;
    }

    private void send(final ORAEventBatch events, final boolean lastRequestInSendInterval)
            throws ORAEventSendException, ORAEventSendDataException {
        // The payload from the batch is sent as gzip, so the content type must match.
        final String applicationGzipType = "application/gzip";
        final byte[] payload = events.getPayload();
        final URL url = mConfig.getCollectionUrl();
        mHttpClient.postCompressed(url, payload, applicationGzipType, !lastRequestInSendInterval);
    }
}
