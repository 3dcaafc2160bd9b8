package com.evdenor.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Class to manage Push.IO hosting App's activity's lifecycle. This calculates current AppStatus (OPEN or CLOSED) based on Activity's life cycle callbacks.
 * <p>
 * If no tracked activity is created, started or resumed, the app is considered CLOSED. An activity's status can change in the following order for successive calls:
 * onCreate  - Created
 * onStart   - Started
 * onResume  - Resumed
 * onPause   - Paused
 * onStop    - Stopped
 * onDestroy - Destroyed
 */
enum PIOAppLifecycleManager implements Application.ActivityLifecycleCallbacks {
    /**
     * Enum singleton; the constructor runs once, when the class is first used.
     */
    INSTANCE;

    /**
     * Keyed by the activity instance, so two live instances of the same activity class each keep
     * their own entry. The keys are weak, so an entry goes once its activity is collected.
     */
    private Map<Activity, ActivityStatus> mActivityStatusMap;
    private boolean mIsRegisteredForCallbacks;
    // set when the last activity destroyed is being recreated for a configuration change
    private boolean mRecreating;
    private List<Class> mExcludedActivities;

    /**
     * Constant order carries no meaning; getCurrentAppStatus only tests membership in CREATED,
     * STARTED and RESUMED.
     */
    private enum ActivityStatus {CREATED, STARTED, RESUMED, STOPPED, PAUSED, DESTROYED}

    enum AppStatus {OPEN, CLOSED}

    PIOAppLifecycleManager() {
        PIOLogger.v("PIOALM init ");
        if (mActivityStatusMap == null) {
            mActivityStatusMap = Collections.synchronizedMap(new WeakHashMap<Activity, ActivityStatus>());
        }

        mIsRegisteredForCallbacks = false;
        // Matched with contains on getClass(), so only these exact classes are skipped; their
        // subclasses are still tracked.
        mExcludedActivities = new ArrayList<>();
        mExcludedActivities.add(EvdeNorActivityLauncher.class);
        mExcludedActivities.add(PIOPermissionsActivity.class);
        mExcludedActivities.add(PIORsysLinkReceiverActivity.class);
    }

    /**
     * The flag under synchronized makes repeated calls register this instance only once, even when
     * different Application objects are passed.
     */
    synchronized void registerActivityLifecycleCallbacks(final Application pApplicationContext) {
        if (!mIsRegisteredForCallbacks) {
            mIsRegisteredForCallbacks = true;
            pApplicationContext.registerActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        PIOLogger.v("PIOALM oAC " + activity.getComponentName());
        // ignore any PIO Activities, not to be counted as a normal Activity
        if (mExcludedActivities != null && mExcludedActivities.contains(activity.getClass())) {
            PIOLogger.v("PIOALM oAC Not counting PIO Activity " + activity.getComponentName());
            return;
        }
        // put overwrites the entry, so only the latest state per activity is kept. A destroyed
        // activity stays as DESTROYED until it is collected.
        mActivityStatusMap.put(activity, ActivityStatus.CREATED);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        PIOLogger.v("PIOALM oAStr " + activity.getComponentName());
        // ignore any PIO Activities, not to be counted as a normal Activity
        if (mExcludedActivities != null && mExcludedActivities.contains(activity.getClass())) {
            PIOLogger.v("PIOALM oAStr Not counting PIO Activity " + activity.getComponentName());
            return;
        }
        mActivityStatusMap.put(activity, ActivityStatus.STARTED);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        PIOLogger.v("PIOALM oAR " + activity.getComponentName());
        // ignore any PIO Activities, not to be counted as a normal Activity
        if (mExcludedActivities != null && mExcludedActivities.contains(activity.getClass())) {
            PIOLogger.v("PIOALM oAR Not counting PIO Activity " + activity.getComponentName());
            return;
        }
        // Another of the app's activities still paused (the user came back from it), or this one
        // recreated for a configuration change, means the app never left the front.
        boolean appWasInFront = mActivityStatusMap.containsValue(ActivityStatus.PAUSED) || mRecreating;
        mRecreating = false;
        // The status is recorded before the in-app check, so getCurrentAppStatus already reports
        // OPEN while trackEvent runs.
        mActivityStatusMap.put(activity, ActivityStatus.RESUMED);
        //In-App Messages - Below conditions are checked on activity launch
        // 1. Push Notification was opened by the user.
        // 2. Deep Link clicked to open app.
        // 3. Normal Launch of the app.
        if (!appWasInFront) {
            checkIAMDisplayability(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        PIOLogger.v("PIOALM oAP " + activity.getComponentName());
        // ignore any PIO Activities, not to be counted as a normal Activity
        if (mExcludedActivities != null && mExcludedActivities.contains(activity.getClass())) {
            PIOLogger.v("PIOALM oAP Not counting PIO Activity " + activity.getComponentName());
            return;
        }
        // PAUSED counts as closed. If A is the only tracked activity, the app reports CLOSED
        // between A's onPause and the next activity's onCreate.
        mActivityStatusMap.put(activity, ActivityStatus.PAUSED);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        PIOLogger.v("PIOALM oAStp " + activity.getComponentName());
        // ignore any PIO Activities, not to be counted as a normal Activity
        if (mExcludedActivities != null && mExcludedActivities.contains(activity.getClass())) {
            PIOLogger.v("PIOALM oAStp Not counting PIO Activity " + activity.getComponentName());
            return;
        }
        mActivityStatusMap.put(activity, ActivityStatus.STOPPED);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Saving state does not change the tracked status.
        PIOLogger.v("PIOALM oASIS " + activity.getComponentName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        PIOLogger.v("PIOALM oAD " + activity.getComponentName());
        // ignore any PIO Activities, not to be counted as a normal Activity
        if (mExcludedActivities != null && mExcludedActivities.contains(activity.getClass())) {
            PIOLogger.v("PIOALM oAD Not counting PIO Activity " + activity.getComponentName());
            return;
        }
        mRecreating = activity.isChangingConfigurations();
        mActivityStatusMap.put(activity, ActivityStatus.DESTROYED);
    }

    /**
     * Returns AppStatus as OPEN if there is one (or more) activity whose status is either Created or Started or Resumed, otherwise CLOSED.
     * { Created, Started, Resumed } => OPEN
     * { Stopped, Paused, Destroyed } => CLOSED
     *
     * @return the current app status
     */
    AppStatus getCurrentAppStatus() {
        AppStatus status;
        // Examples: {A=STOPPED, B=RESUMED} gives OPEN, {A=PAUSED} gives CLOSED, and an empty map
        // gives CLOSED.
        if (mActivityStatusMap != null &&
                (mActivityStatusMap.containsValue(ActivityStatus.CREATED) ||
                        mActivityStatusMap.containsValue(ActivityStatus.STARTED) ||
                        mActivityStatusMap.containsValue(ActivityStatus.RESUMED))) {
            status = AppStatus.OPEN;
        } else {
            status = AppStatus.CLOSED;
        }
        return status;
    }

    /**
     * Checks how the activity was launched and tracks the matching app open event
     * (push notification, deep link or explicit launch).
     *
     * @param activity the resumed activity
     */
    private void checkIAMDisplayability(final Activity activity) {
        // Runs on each resume that brings the app to the front. getIntent keeps the launch intent
        // unless the activity replaces it, so returning from the background can track the same
        // launch event again.
        PIOLogger.v("PIOALM cIAMD activity: " + activity.getComponentName());
        //Check if the activity is launched because of any user interaction.
        Intent launchIntent = activity.getIntent();
        if (launchIntent != null) {
            String action = launchIntent.getAction();
            Set<String> categories = launchIntent.getCategories();
            PIOLogger.v("PIOALM cIAMD action: " + action);
            // Matches VIEW, any action containing ".NOTIFICATIONPRESSED", or MAIN with the
            // LAUNCHER category; any other action tracks nothing.
            if (!TextUtils.isEmpty(action) &&
                    (action.equalsIgnoreCase(Intent.ACTION_VIEW) ||
                            action.contains(".NOTIFICATIONPRESSED") ||
                            (action.equalsIgnoreCase(Intent.ACTION_MAIN)
                                    && categories != null && !categories.isEmpty()
                                    && categories.contains(Intent.CATEGORY_LAUNCHER)))) {
                Bundle bundle = launchIntent.getExtras();
                if (bundle != null) {
                    PIOLogger.v("PIOALM cIAMD extras not null");
                    // A non-empty source other than pushNotification or deeplink returns without
                    // tracking. An absent or empty source falls through to $ExplicitAppOpen.
                    if (bundle.containsKey("evdeNorLaunchSource")) {
                        String source = bundle.getString("evdeNorLaunchSource");
                        PIOLogger.v("PIOALM cIAMD source: " + source);
                        if (!TextUtils.isEmpty(source)) {
                            PIOLogger.v("PIOALM cIAMD source: " + source + ", const: " + "pushNotification");
                            if (source.equals("pushNotification")) {
                                //Live IAM display for App Open Push
                                EvdeNorManager.getInstance(activity.getApplicationContext()).trackEvent("$PushAppOpen");
                            } else if (source.equals("deeplink")) {
                                //Live IAM display for App Open Deep Link
                                EvdeNorManager.getInstance(activity.getApplicationContext()).trackEvent("$DeepLinkAppOpen");
                            }
                            return;
                        }
                    }
                }
                //Live IAM display for App Open Explicit Events
                EvdeNorManager.getInstance(activity.getApplicationContext()).trackEvent("$ExplicitAppOpen");
            }
        }
    }
}
