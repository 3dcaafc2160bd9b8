/*
 * Processes one app event in the background. It adds client info, lets the session stamp session
 * and visitor parameters, and adds the stored install referrer to conversion events. It then
 * stores the event and asks the sender to send stored events. Any RuntimeException is logged and
 * stops the remaining steps, so an event without wt.ets is never stored.
 */
package com.oracle.omc.mobile;

import android.content.Context;
import android.text.TextUtils;

/**
 * Task runs when an app event is processed. See {@link ORATask}.
 */
class ORATaskEvent extends ORATask {

    private static final String TAG = "ORATaskEvent";


    private final ORABaseConfig mConfig;
    private final ORAEventMap mEvent;
    private final ORASession mSession;
    private final ORAEventManager mEventManager;
    private final ORAEventSender mEventSender;

    ORATaskEvent(final ORAEventMap event, final ORABaseConfig config, final ORASession session,
                 final ORAEventManager eventManager, final ORAEventSender eventSender) {
        mEvent = event;
        mConfig = config;
        mSession = session;
        mEventManager = eventManager;
        mEventSender = eventSender;
        mModuleId = mConfig.getModuleId();
    }

    /**
     * Always returns null; the task produces no result.
     */
    @Override
    protected Void runTask() {
        try {
            final Context context = mConfig.getContext();
            // Add in the client info
            mEvent.putAll(ORAClientInfo.getClientInfo(context));

            // Fill in the session and visitor params
            mSession.processNextEvent(mEvent);

            appendReferrerIfConversion(mEvent);

            mEventManager.insertEvent(mEvent);

            mEventSender.sendExtraEventsFromStore();

        } catch (final RuntimeException e) {
            ORALog.e(ORAUtils.join(TAG, ".runTask() RuntimeException while processing event: ",
                    mEvent.toString(), e.getMessage()), ORABaseConfigSettings.DEBUG.getBoolValue(mModuleId));
        }
        return null;
    }

    @Override
    protected ORADebugHook.ORADebugEventType getTaskType() {
        return ORADebugHook.ORADebugEventType.PROCESS_EVENT;
    }

    /**
     * Unlike the base default, this task is skipped entirely while the module's ENABLED setting is
     * off.
     */
    @Override
    protected boolean canBeDisabled() {
        return true;
    }

    /**
     * Applies only when the event has wt.conv; a missing referrer reads as empty and adds nothing.
     * Otherwise the parameters that ORAUtils.fillMapFromUri builds from the referrer are added,
     * and the raw string is kept as wt.fr.
     */
    private void appendReferrerIfConversion(ORAEventMap event) {
        if (event.containsKey("wt.conv")) {
            ORASharedPrefsManager store = new ORASharedPrefsManager("ORAReferrerStore",
                    mConfig.getContext());
            String referrer = store.get("referrer");
            if (!TextUtils.isEmpty(referrer)) {
                event.putAll(ORAUtils.fillMapFromUri(referrer, mModuleId));
                event.put("wt.fr", referrer);
            }
        }
    }
}
