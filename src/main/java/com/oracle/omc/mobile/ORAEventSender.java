/*
 * Schedules and runs the sending of stored events for one module. A recurring ORATaskEventSender
 * runs at the configured interval on the shared executor. It is cancelled and rebuilt when the
 * cap, threshold or interval settings change, and when sending is paused and resumed. One-off
 * sends are either queued through the module's data collector or run on the calling thread.
 * sendExtraEventsFromStore sends whatever sits above the auto-send threshold.
 */
package com.oracle.omc.mobile;

import com.oracle.omc.mobile.contracts.ORAConfigSettings;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class ORAEventSender
{
    private final ORABaseConfig mConfig;
    private final ORAHttpClient mHttpClient;
    private final ORAEventManager mEventStore;
    private final ORAHealthStatus mHealthStatus;
    private final ScheduledExecutorService mTaskQueue;
    private final String mModuleId;
    private ORATaskEventSender mEventSender;
    private ScheduledFuture mScheduledSendFuture;
    private boolean mPaused;
    private int mAutoSendEventCount;
    private int mSendIntervalMillis;
    Boolean pausedBySDK;

    ORAEventSender(final ORABaseConfig config, final ORAHttpClient httpClient, final ORAEventManager eventStore, final ORAHealthStatus healthStatus, final ScheduledExecutorService taskQueue, final String moduleId) {
        mConfig = config;
        mHttpClient = httpClient;
        mEventStore = eventStore;
        mHealthStatus = healthStatus;
        mTaskQueue = taskQueue;
        mModuleId = moduleId;
        // Loads threshold and interval before the observer and the first schedule use them.
        updateConfig();
        mConfig.addObserver(new Observer() {
            public void update(final Observable config, final Object arg) {
                final ORAConfigSettings changedConfig = (ORAConfigSettings) arg;
                if (changedConfig == ORABaseConfigSettings.MAX_PERSISTED_EVENTS || changedConfig == ORABaseConfigSettings.AUTO_SEND_THRESHOLD_PERCENT || changedConfig == ORABaseConfigSettings.SEND_INTERVAL_MILLIS) {
                    updateConfig();
                    if (null != mScheduledSendFuture) {
                        // cancel(false) lets a run already in progress finish while stopping later
                        // runs.
                        mScheduledSendFuture.cancel(false);
                    }
                    // The replacement task takes the current paused flag, so a pause survives a
                    // settings change.
                    ORAEventSender.this.mEventSender = new ORATaskEventSender(false, ORAEventSender.this.mConfig, ORAEventSender.this.mHttpClient, ORAEventSender.this.mHealthStatus, ORAEventSender.this.mEventStore, mPaused, mModuleId);
                    ORAEventSender.this.mScheduledSendFuture = ORAEventSender.this.mTaskQueue.scheduleAtFixedRate(ORAEventSender.this.mEventSender, 0, mSendIntervalMillis, TimeUnit.MILLISECONDS);
                } else if (changedConfig == ORABaseConfigSettings.ACCOUNT_GUID) {
                    // A changed account GUID resumes transmission through the module's data
                    // collector.
                    ORABaseDataCollector.getInstance(ORAEventSender.this.mConfig.getContext(), mModuleId).resumeEventTransmission();
                }
            }
        });
        mEventSender = new ORATaskEventSender(false, mConfig, mHttpClient, mHealthStatus, mEventStore, mPaused, mModuleId);
        mScheduledSendFuture = mTaskQueue.scheduleAtFixedRate(mEventSender, 0, mSendIntervalMillis, TimeUnit.MILLISECONDS);
    }

    void startSending(final boolean sendAll, final boolean addQueue) {
        startSendingWithCount(sendAll, addQueue, -1);
    }

    private void startSendingWithCount(final boolean sendAll, final boolean addQueue, final int eventsToSend) {
        final ORATaskEventSender task = new ORATaskEventSender(sendAll, mConfig, mHttpClient, mHealthStatus, mEventStore, mPaused, eventsToSend, mModuleId);
        // With addQueue the task goes onto the data collector's queue; otherwise it runs
        // synchronously on the caller's thread.
        if (addQueue) {
            ORABaseDataCollector.getInstance(mConfig.getContext(), mModuleId).addTask(task);
        } else {
            task.runTask();
        }
    }

    private void updateConfig() {
        // Threshold is the cap times the percent setting, truncated: a cap of 1000 with a value of
        // 0.75 gives 750.
        mAutoSendEventCount = (int) (ORABaseConfigSettings.MAX_PERSISTED_EVENTS.getIntValue(mModuleId) * ORABaseConfigSettings.AUTO_SEND_THRESHOLD_PERCENT.getDoubleValue(mModuleId));
        mSendIntervalMillis = ORABaseConfigSettings.SEND_INTERVAL_MILLIS.getIntValue(mModuleId);
    }

    void pauseSend() {
        mPaused = true;
        // The constructor always sets the future, so it is non-null here; the schedule stops and
        // the task itself is also told to pause.
        mScheduledSendFuture.cancel(false);
        mEventSender.pause();
        ORALog.d("EventSender paused", ORABaseConfigSettings.DEBUG.getBoolValue(mModuleId));
    }

    void resumeSend() {
        mPaused = false;
        if (null != mScheduledSendFuture) {
            mScheduledSendFuture.cancel(false);
        }
        mEventSender.resume();
        // Restarts with zero initial delay, so a send attempt runs right away.
        mScheduledSendFuture = mTaskQueue.scheduleAtFixedRate(mEventSender, 0, mSendIntervalMillis, TimeUnit.MILLISECONDS);
        ORALog.d("EventSender resumed", ORABaseConfigSettings.DEBUG.getBoolValue(mModuleId));
    }

    boolean isPaused() {
        return mPaused;
    }

    void sendExtraEventsFromStore() {
        final int storeEventCount = mEventStore.getEventCount();
        if (storeEventCount < mAutoSendEventCount) {
            return;
        }
        // Sends only the excess above the threshold, on the caller's thread: 900 stored against a
        // threshold of 750 sends 150.
        startSendingWithCount(false, false, storeEventCount - mAutoSendEventCount);
    }
}
