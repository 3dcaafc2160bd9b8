/*
 * Tracks the visitor ID and the current session's start and last-event times, persisting them in
 * the ORASession preferences so they survive restarts. processNextEvent reads each event's wt.ets
 * time and starts a new session when the gap since the last event or the session's age reaches its
 * limit. It then stamps session and visitor parameters onto the event. Setters write through to
 * the store unless persistence has been turned off.
 */
package com.oracle.omc.mobile;

import android.content.Context;

import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

/**
 * Keeps track of the current session, such as the current visitor ID.
 */
final class ORASession {
    private static final String SESSION_START_KEY = "session start";
    private static final String LAST_EVENT_KEY = "last event";
    private static final String VISITOR_ID_KEY = "visitor id";
    private final ORASharedPrefsManager mStore;
    private final String mModuleId;
    /**
     * Limits compared with the gaps between wt.ets values. The config observer below replaces them
     * when their settings change.
     */
    private long mSessionTimeoutMillis;
    private long mMaxSessionMillis;
    /**
     * 0 means no session is known, either on first use or after reset.
     */
    private long mSessionStart;
    private String mVisitorId;
    private long mLastEvent;
    private boolean mStoreSessionPersistently = true;

    ORASession(final Context context, final ORABaseConfig config, final String moduleId) {
        mModuleId = moduleId;
        mStore = new ORASharedPrefsManager("ORASession", context);

        loadEventFromStore();

        mMaxSessionMillis = ORABaseConfigSettings.MAX_SESSION_MILLIS.getIntValue(mModuleId);
        mSessionTimeoutMillis = ORABaseConfigSettings.SESSION_TIMEOUT_MILLIS.getIntValue(mModuleId);

        config.addObserver(new Observer() {
            @Override
            public void update(final Observable config, final Object arg) {
                // Settings are compared by identity, so only a notification whose argument is that
                // exact constant refreshes a limit.
                if (arg == ORABaseConfigSettings.MAX_SESSION_MILLIS) {
                    mMaxSessionMillis = ORABaseConfigSettings.MAX_SESSION_MILLIS.getIntValue(mModuleId);
                } else if (arg == ORABaseConfigSettings.SESSION_TIMEOUT_MILLIS) {
                    mSessionTimeoutMillis = ORABaseConfigSettings.SESSION_TIMEOUT_MILLIS.getIntValue(mModuleId);
                }
            }
        });
    }

    /**
     * Requires a numeric wt.ets, or else throws IllegalStateException or NumberFormatException.
     */
    void processNextEvent(final ORAEventMap event) {

        if (!event.containsKey("wt.ets")) {
            throw new IllegalStateException("Event does not contain wt.ets");
        }

        long eventTime = Long.parseLong(event.get("wt.ets"));

        // See if the session timed out, or we are resuming from the same session or a new one
        if (0 == mSessionStart) {
            // No stored session yet
            setSessionStart(eventTime);
            event.put("wt.vt_f", "1");
            event.put("wt.vt_f_s", "1");
            event.put("wt.vt_f_tlh", "0");
        } else {
            // Set the timestamp of the previous event
            event.put("wt.vt_f_tlh", String.valueOf(mLastEvent));

            // Check for session timeout or session exceeds maximum life
            if (eventTime - mLastEvent >= mSessionTimeoutMillis || eventTime - mSessionStart >= mMaxSessionMillis) {
                // Example: with a timeout of 1,800,000, a last event at 1,000 and this event at
                // 1,801,000, the gap equals the limit, so a new session starts at 1,801,000.
                setSessionStart(eventTime);
                event.put("wt.vt_f_s", "1");
            }
        }

        // Updated after wt.vt_f_tlh was filled, so that value holds the previous event's time.
        setLastEvent(eventTime);

        // Fill new session id param
        event.put("wt.vtvs", String.valueOf(mSessionStart));

        // For example, visitor abc with session start 1000 gives abc.1000.
        event.put("wt.vt_sid", mVisitorId + "." + mSessionStart);
        event.put("wt.co_f", mVisitorId);
        event.put("wt.vtid", mVisitorId);
    }

    String getVisitorId() {
        return mVisitorId;
    }

    long getSessionStart() {
        return mSessionStart;
    }

    long getLastEvent() {
        return mLastEvent;
    }

    /**
     * Clears every stored value and reloads, which zeroes the session and generates a fresh
     * visitor ID.
     */
    void reset() {
        mStore.delete();
        loadEventFromStore();
    }

    void setVisitorId(String visitorId) {
        mVisitorId = visitorId;
        if (mStoreSessionPersistently) {
            mStore.set(VISITOR_ID_KEY, visitorId);
        }
    }

    void setSessionStart(long sessionStart) {
        mSessionStart = sessionStart;
        if (mStoreSessionPersistently) {
            mStore.set(SESSION_START_KEY, String.valueOf(sessionStart));
        }
    }

    void setLastEvent(long lastEvent) {
        mLastEvent = lastEvent;
        if (mStoreSessionPersistently) {
            mStore.set(LAST_EVENT_KEY, String.valueOf(lastEvent));
        }
    }

    /**
     * When false, setters change only memory, and values already stored stay as they were.
     */
    void setStoreSessionPersistently(boolean storePersistently) {
        mStoreSessionPersistently = storePersistently;
    }

    String getModuleId() {
        return mModuleId;
    }

    private void loadEventFromStore() {

        mSessionStart = 0;
        mLastEvent = 0;

        // The times are restored only as a pair. If either is missing, both stay 0 and the next
        // event starts a new session.
        if (mStore.contains(SESSION_START_KEY) && mStore.contains(LAST_EVENT_KEY)) {
            mSessionStart = Long.parseLong(mStore.get(SESSION_START_KEY));
            mLastEvent = Long.parseLong(mStore.get(LAST_EVENT_KEY));
        }

        if (mStore.contains(VISITOR_ID_KEY)) {
            mVisitorId = mStore.get(VISITOR_ID_KEY);
        } else {
            setVisitorId(UUID.randomUUID().toString());
        }
    }
}
