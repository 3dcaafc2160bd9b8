/*
 * Keeps one collector per module id and wires together its configuration, session, event store,
 * HTTP client and event sender. Each collector owns one single-thread scheduled executor. Public
 * calls such as triggerEvent, setConfigSetting and setSessionInfo queue tasks on it instead of
 * running them directly, so the work runs in submission order on one background thread. The same
 * executor is handed to the event sender. After shutdown, runTask returns null and new work is
 * dropped.
 */
package com.oracle.omc.mobile;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.VisibleForTesting;

import com.oracle.omc.mobile.contracts.IORABaseDataCollector;
import com.oracle.omc.mobile.contracts.ORAConfigSettings;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Per-module data collector; one instance is kept for each module id.
 */
public class ORABaseDataCollector implements IORABaseDataCollector {
    /**
     * Guards creation only, so that two threads asking for a new module id cannot both build a
     * collector for it.
     */
    private static final Object instancesLock = new Object();
    /**
     * The synchronized map makes each single lookup or insert atomic; the containsKey-then-put
     * sequence is protected by instancesLock.
     */
    private static final Map<String, ORABaseDataCollector> instances = Collections.synchronizedMap(new HashMap<String, ORABaseDataCollector>());
    private String mModuleId;
    protected ORABaseConfig mConfig;
    private ORAHttpClient mHttpClient;
    private ORAEventManager mEventStore;
    private ORASession mSession;
    private ORAEventSender mEventSender;
    private ScheduledExecutorService mTaskQueue;

    /**
     * The reset task is queued first, so it runs ahead of every task queued later. If loadConfig
     * throws, the exception leaves this constructor and getInstance never stores the instance.
     */
    private ORABaseDataCollector(Context context, String moduleId) {
        mTaskQueue = Executors.newSingleThreadScheduledExecutor();
        mModuleId = moduleId;

        runTask(new ORATaskSdkReset(context, moduleId));
        loadConfig(context);
        initializer(context);
    }

    @VisibleForTesting
    ORABaseDataCollector(Context context, String moduleId, boolean isTest) {
        this.mModuleId = moduleId;
        ORALog.d("ORADataCollector constructor visibility only for tests " + isTest,
                ORABaseConfigSettings.DEBUG.getBoolValue(mModuleId));
        mTaskQueue = Executors.newSingleThreadScheduledExecutor();
        if (null == context) {
            throw new IllegalStateException("Oracle must be initialized with a call to " +
                    "ORADataCollector.setApplication(Application)");
        }

        mConfig = new ORABaseConfig(context, mModuleId);
        initializer(context);
        if(!instances.containsKey(mModuleId)) instances.put(moduleId, this);
    }

    public static ORABaseDataCollector getInstance(Context context, String moduleId) {
        // Double-checked lookup: the first check avoids taking the lock in the common case, and
        // the second check inside the lock stops a duplicate build.
        if(!instances.containsKey(moduleId)) {
            synchronized(instancesLock) {
                if(!instances.containsKey(moduleId)) {
                    instances.put(moduleId, new ORABaseDataCollector(context, moduleId));
                }
            }
        }
        return instances.get(moduleId);
    }

    /**
     * The session, event store and sender all share mConfig, so it must already be set. This is
     * why the constructors assign mConfig first. The sender also receives mTaskQueue, so its work
     * goes onto the same thread as every other task.
     */
    private void initializer(Context context) {
        ORAClientInfo.initialize(context, mModuleId);
        mSession = new ORASession(context, mConfig, mModuleId);
        mEventStore = new ORAEventManager(context, mConfig, mModuleId);
        mHttpClient = new ORAHttpClient(mModuleId);
        ORAHealthStatus sendHealthStatus = new ORAHealthStatus(context, mModuleId);
        mEventSender = new ORAEventSender(mConfig, mHttpClient, mEventStore,
                sendHealthStatus, mTaskQueue, mModuleId);
        mEventSender.pausedBySDK = false;
    }

    private void loadConfig(Context context) {

        try {
            ORABaseConfig config = new ORABaseConfig(context, mModuleId);
            config.load();
            // The field is assigned only after load succeeds, so a failed load never leaves a
            // partly loaded config in place.
            mConfig = config;
        } catch (RuntimeException ex) {
            ORALog.e("Unable to load: \"/res/values/oracle.xml\" You may have a misconfiguration" +
                            " or missing \"oracle.xml\"", ex,
                    ORABaseConfigSettings.DEBUG.getBoolValue(mModuleId));
            // Stops the executor before rethrowing, so the reset task queued by the constructor is
            // cancelled or interrupted.
            this.shutdown();
            throw ex;
        }
    }

    public Map<String, String> triggerEvent(String dcsuri, String description, String oraSys, String oraDl,
                               Map<String, String> customData) {
        // The description is passed for two separate constructor parameters.
        ORAEventMap eventMap =  new ORAEventMap(dcsuri, description, description,
                oraSys, oraDl, customData);
        // Mask-IP and extra parameters are added on the caller's thread before queueing. The
        // returned map therefore already holds them, but the queued event task may not have run
        // yet.
        buildBaseEventFromConfigSettings(eventMap);
        ORATaskEvent eventTask = new ORATaskEvent(eventMap, mConfig,
                getSession(), getEventStore(), getEventSender());
        runTask(eventTask);
        return eventMap.getEventMap();
    }

    /**
     * Start sending queued events to the configured server.
     */
    @Override
    public void transmitEvents() {
        mEventSender.startSending(false, true);
    }

    /**
     * Start sending all queued events to the configured server.
     */
    @Override
    public void transmitAllEvents() {
        mEventSender.startSending(true, true);
    }

    /**
     * Pause event transmission.
     */
    @Override
    public void pauseEventTransmission() {
        mEventSender.pauseSend();
    }

    /**
     * Resume event transmission if paused.
     */
    @Override
    public void resumeEventTransmission() {
        mEventSender.resumeSend();
    }

    @Override
    public String getConfigValue(String key) {
        try {
            // String.valueOf turns a null config value into the text "null"; this method returns
            // null only when the lookup throws.
            return String.valueOf(mConfig.getConfigValue(key));
        } catch (RuntimeException ex) {
            ORALog.e("RuntimeException to get config value: ", ex,
                    ORABaseConfigSettings.DEBUG.getBoolValue(mModuleId));
            return null;
        }
    }

    /**
     * Queues a task that applies the provided configuration setting.
     *
     * @param key     one of ORABaseConfigSettings's keys (.getKey())
     * @param value   new value for the setting
     * @param persist true if the new value is to be persisted
     * @return true if the key is not a known setting or the value is valid for it, false otherwise
     */
    @Override
    public boolean setConfigSetting(String key, String value, boolean persist) {
        ORAConfigSettings setting = ORABaseConfigSettings.get(key);
        // Validation happens right away on the caller's thread for the return value, but the set
        // task is queued whatever the result. A key that is not a known setting is reported as
        // success.
        boolean success = (setting == null ? true : setting.validate(value));
        runTask(ORATaskFactory.runSetConfigSetting(mConfig, key, value, persist));
        return success;
    }

    /**
     * Reads the query parameters of the data URI that started the activity. If ora_vtvs,
     * ora_vt_f_tlh and ora_vtid are all present, they are applied to the session.
     *
     * @param activity current activity if applicable.
     */
    @Override
    public void setSessionInfo(Activity activity) {
        // The activity must not be null; when it was started without a data URI there is nothing
        // to apply.
        Uri uri = activity.getIntent().getData();
        if (null == uri) {
            return;
        }
        ORAEventMap eventMap = new ORAEventMap();
        eventMap.putAll(ORAUtils.fillMapFromQuery(uri.getQuery()));
        // All three session parameters must be present; any partial set is ignored.
        if (eventMap.containsKey("ora_vtvs")
                && eventMap.containsKey("ora_vt_f_tlh")
                && eventMap.containsKey("ora_vtid")) {
            runTask(ORATaskFactory.runSetSessionInfo(mSession, eventMap));
        }
    }

    @Override
    public Future<String> appendSessionParamsToUrlAsync(String url) {
        // Returns null once the executor has been shut down.
        return runTask(ORATaskFactory.runAppendUrl(mSession, url));
    }

    /**
     * Append the vanity URL variables associated with session.
     *
     * @param url the base URL associated with request
     * @return a URL with the vanity variable combinations appended
     */
    @Override
    public String appendSessionParamsToUrl(String url) {
        boolean debugModeEnabled = ORABaseConfigSettings.DEBUG.getBoolValue(mModuleId);
        try {
            Future<String> newUrl = appendSessionParamsToUrlAsync(url);
            // Blocks until the queued task finishes. Because the queue has one thread, calling
            // this from a task already running on that queue would wait forever.
            return (null == newUrl) ? null : newUrl.get();
        } catch (InterruptedException ex) {
            ORALog.d("Exception while append session params to url: ", ex, debugModeEnabled);
            // Restores the interrupt flag that get() cleared, so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException ex) {
            ORALog.d("Exception while append session params to url: ", ex, debugModeEnabled);
            return null;
        } catch (RuntimeException ex) {
            ORALog.e("RuntimeException to get config value: ", ex, debugModeEnabled);
            return null;
        }
    }

    /**
     * @return -1 if there is no event store.
     */
    @Override
    public int getEventsCount() {
        return (null == mEventStore) ? -1 : mEventStore.getEventCount();
    }

    /**
     * @return false if event transmission is paused.
     */
    @Override
    public boolean isRunning() {
        return !mEventSender.isPaused();
    }

    void addTask(ORATask task) {
        this.runTask(task);
    }

    public ORABaseConfig getConfig() {
        return mConfig;
    }

    public boolean isSuspended() {
        // True once shutdown or a failed config load has stopped the executor; the instance stays
        // in the instances map.
        return mTaskQueue.isShutdown();
    }

    ORAEventManager getEventStore() {
        return mEventStore;
    }

    void setEventStore(ORAEventManager eventStore) {
        this.mEventStore = eventStore;
    }

    void setConfigSetting(String key, String value) {
        setConfigSetting(key, value, true);
    }

    Context getContext() {
        return mConfig.getContext();
    }

    ORAHttpClient getHttpClient() {
        return mHttpClient;
    }

    void setHttpClient(ORAHttpClient httpClient) {
        this.mHttpClient = httpClient;
    }

    void setConfig(ORABaseConfig config) {
        this.mConfig = config;
    }

    ORASession getSession() {
        return mSession;
    }

    void setSession(ORASession session) {
        this.mSession = session;
    }

    ORAEventSender getEventSender() {
        return this.mEventSender;
    }

    /**
     * Returns null once the executor is shut down, so every caller that uses the returned Future
     * must handle null.
     */
    Future runTask(ORATask task) {

        if (mTaskQueue.isShutdown()) {
            return null;
        } else {
            Callable callable = task;
            return mTaskQueue.submit(callable);
        }
    }

    void shutdown() {
        // Interrupts the running task and discards queued tasks; the executor cannot be restarted
        // afterwards.
        mTaskQueue.shutdownNow();
    }

    private void buildBaseEventFromConfigSettings(ORAEventMap event) {
        if (null == mConfig) {
            return;
        }
        // The config value is turned into text and parsed, so only "true" in any case enables
        // masking; when it is enabled, dcsipa is set to "1".
        boolean maskIpEnabled = Boolean.parseBoolean(mConfig.getConfigValue("ora_dc_mask_ip_enabled").toString());
        if (maskIpEnabled) {
            event.put("dcsipa", "1");
        }
        // The cast assumes the config returns a HashMap or null for this key. Extra parameters are
        // applied last, so they replace any earlier event entry with the same key, including
        // dcsipa.
        HashMap<String, String> extraParams = (HashMap<String, String>) mConfig.getConfigValue("ora_dc_extra_params");

        if (null != extraParams && !extraParams.isEmpty()) {
            event.putAll(extraParams);
        }
    }

}
