/*
 * Performs one of three jobs, picked by the static factory that built the task: restoring session
 * values from a map, appending the current session values to a URL, or applying one config
 * setting. Each factory calls a private constructor that copies the module id and its inputs into
 * fields, then stores a tag in mTask. Both runTask and getTaskType switch on that tag, so the job
 * that runs and the debug event type reported always match. Fields that the chosen job does not
 * use stay unset.
 */
package com.oracle.omc.mobile;

import android.text.TextUtils;
import android.util.Pair;

/**
 * A task whose work is chosen by one of the static factory methods.
 *
 * @param <T> the return type
 */
@SuppressWarnings("unchecked")
final class ORATaskFactory<T> extends ORATask<T> {
    /**
     * Cutoff that separates seconds from milliseconds: any time below it is treated as seconds and
     * multiplied by 1000. For example, 1500000000 becomes 1500000000000, while 1500000000000 is
     * already at the cutoff and is kept as it is.
     */
    private static final long LAST_EVENT_TIME_IN_MILLIS = 1000000000000L;
    private static final String SET_CONFIG_SETTING = "setConfigSetting";
    private static final String SET_SESSION_INFO = "setSessionInfo";
    /**
     * Tag values compared by the string switches in runTask and getTaskType.
     */
    private static final String APPEND_URL = "appendUrl";

    private ORASession mSession;
    private ORAEventMap mSessionInfo;
    private ORABaseConfig mConfig;
    private String mKey;
    private String mValue;
    private boolean mPersist;
    private String mUrlString;
    private String mTask;


    private ORATaskFactory(final ORASession session) {
        super();
        mModuleId = session.getModuleId();
        mSession = session;
    }

    private ORATaskFactory(final ORASession session, final ORAEventMap sessionInfo) {
        super();
        mModuleId = session.getModuleId();
        mSession = session;
        mSessionInfo = sessionInfo;
    }

    private ORATaskFactory(final ORABaseConfig config, final String key,
                           final String value, final boolean persist) {
        super();
        mModuleId = config.getModuleId();
        mConfig = config;
        mKey = key;
        mValue = value;
        mPersist = persist;
    }

    static ORATaskFactory runSetSessionInfo(final ORASession session,
                                            final ORAEventMap sessionInfo) {
        final ORATaskFactory taskFactory = new ORATaskFactory(session, sessionInfo);
        taskFactory.mTask = SET_SESSION_INFO;
        return taskFactory;
    }

    static ORATaskFactory runAppendUrl(final ORASession session,
                                       final String url) {
        final ORATaskFactory taskFactory = new ORATaskFactory(session);
        taskFactory.mUrlString = url;
        taskFactory.mTask = APPEND_URL;
        return taskFactory;
    }

    static ORATaskFactory runSetConfigSetting(final ORABaseConfig config,
                                              final String key, final String value, final boolean persist) {
        final ORATaskFactory taskFactory = new ORATaskFactory(config, key, value, persist);
        taskFactory.mTask = SET_CONFIG_SETTING;
        return taskFactory;
    }

    @Override
    T runTask() {
        // mTask is set by every factory method, so one of the three cases normally runs and the
        // default returns null.
        switch (mTask) {
            case SET_SESSION_INFO:
                return setSessionInfo();
            case APPEND_URL:
                return appendSessionInfoToUrl();
            case SET_CONFIG_SETTING:
                return setConfigSetting();
            default:
                return null;
        }
    }

    @Override
    ORADebugHook.ORADebugEventType getTaskType() {
        switch (mTask) {
            case SET_SESSION_INFO:
                return ORADebugHook.ORADebugEventType.SET_SESSION_INFO;
            case APPEND_URL:
                return ORADebugHook.ORADebugEventType.APPEND_SESSION_INFO;
            case SET_CONFIG_SETTING:
                return ORADebugHook.ORADebugEventType.SET_CONFIG_SETTING;
            default:
                return ORADebugHook.ORADebugEventType.UNKNOWN;
        }
    }

    /**
     * Sets session info
     */
    private T setSessionInfo() {
        final String visitorId = mSessionInfo.get("ora_vtid");

        // Long.parseLong throws NumberFormatException on a value that is not a number, which stops
        // the task before the session is touched.
        long lastEvent = Long
                .parseLong(mSessionInfo.get("ora_vt_f_tlh"));
        long sessionStart = Long.parseLong(mSessionInfo
                .get("ora_vtvs"));

        // Last event: convert seconds to milliseconds
        if (LAST_EVENT_TIME_IN_MILLIS > lastEvent) {
            lastEvent *= 1000;
        }

        // Session start: convert seconds to milliseconds
        if (LAST_EVENT_TIME_IN_MILLIS > sessionStart) {
            sessionStart *= 1000;
        }

        // Set the session info
        if (!TextUtils.isEmpty(visitorId) && 0 <= lastEvent
                && 0 <= sessionStart) {
            // Persistent storage is switched off before any of the new values are written.
            mSession.setStoreSessionPersistently(false);
            mSession.setLastEvent(lastEvent);
            mSession.setVisitorId(visitorId);
            mSession.setSessionStart(sessionStart);
        }

        return null;
    }

    private T setConfigSetting() {
        // When setConfig returns false, the caller gets the key paired with whatever
        // getConfigValue now reports for it. On success the result is null.
        if (!mConfig.setConfig(mKey, mValue, mPersist)) {
            return (T) new Pair(mKey, mConfig.getConfigValue(mKey));
        }
        return null;
    }

    /**
     * Appends a url with the current session info
     */
    private T appendSessionInfoToUrl() {
        final ORAEventMap sessionInfo = new ORAEventMap();

        // Add session info
        sessionInfo.put("ora_vtid", mSession.getVisitorId());
        // The keys written here are the same three that setSessionInfo reads, so session values
        // taken from a URL built here can be fed back in.
        sessionInfo.put("ora_vt_f_tlh", String.valueOf(mSession.getLastEvent()));
        sessionInfo.put("ora_vtvs", String.valueOf(mSession.getSessionStart()));

        // Append the session info and the visitor hash to the url
        final String urlWithQueryString = ORAUtils.appendQueryString(mUrlString,
                sessionInfo, mModuleId);
        // The visitor-id hash is appended after the query string has been added.
        return (T) ORAUtils.appendHashString(urlWithQueryString, mSession.getVisitorId());
    }
}
