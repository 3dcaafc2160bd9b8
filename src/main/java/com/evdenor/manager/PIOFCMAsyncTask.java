/*
 * Handles push intents off the main thread: registration results, incoming messages and scheduled
 * registration retries. Unhandled messages become system notifications. doInBackground passes the
 * first intent to onHandleWork, which routes by action. Received messages go through
 * handleMessage, which either hands them to the push handler or sends an ordered broadcast inside
 * the package; mBoomerangReceiver reads its final result. For an unclaimed push with an alert,
 * notifyUser builds and posts the notification, either at once on a new thread or after
 * EvdeNorGetImageTask calls downloadComplete with a bitmap. mContext and mImagePushIntent carry
 * state between these steps, so the image intent must be stored before the download starts.
 */
package com.evdenor.manager;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.evdenor.manager.tasks.EvdeNorGetImageTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as an AsyncTask over intents and also serves as the image download listener, so one
 * instance carries a push from the broadcast result through to the downloaded picture.
 */
class PIOFCMAsyncTask extends AsyncTask<Intent, Void, Void> implements EvdeNorGetImageTask.EvdeNorImageDownloadListener {

    /**
     * Context used for every system call. mBoomerangReceiver replaces it with its own context when
     * the ordered broadcast completes, so later notification work uses that one.
     */
    private Context mContext = null;
    private final static String KEY_REGISTRATIONID = "registration_id"; // FCM key
    private final static String KEY_ERROR = "error"; // key
    private final static String KEY_UNREGISTERED = "unregistered"; // key
    /**
     * Only this error value schedules a retry; any other error code is only logged.
     */
    private final static String ERROR_TYPE_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE"; // key
    /**
     * Intent of the push waiting for its image. It is set just before the download starts and read
     * by downloadComplete, so a second image push arriving before the first download finishes
     * replaces it.
     */
    private Intent mImagePushIntent;

    /**
     * Keeps the given context; no work starts until execute supplies an intent.
     */
    PIOFCMAsyncTask(Context context) {
        mContext = context;
    }

    /**
     * Adds nothing to the base cancellation; a cancel that lands before onHandleWork starts is
     * caught by the isCancelled check in doInBackground.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * Only the first intent in the array is processed. A null array, an empty array or a null
     * first entry ends without work, and any exception is logged rather than rethrown, so the task
     * always completes with null.
     */
    @Override
    protected Void doInBackground(Intent... intents) {
        PIOLogger.d("Starting FCMAsynctTask");
        try {
            if (intents != null) {
                if (intents.length > 0) {
                    Intent intent = intents[0];
                    if (intent != null) {
                        intent.setClassName(mContext, PIOFCMAsyncTask.class.getName());
                        // A task cancelled before this point skips handling entirely; once
                        // onHandleWork starts, it runs to the end.
                        if(!this.isCancelled()) {
                            onHandleWork (intent);
                        }
                    }
                    else {
                        PIOLogger.e("PIOFCMAT dIB Unable to start PIOFCMAsyncTask");
                    }
                }
            }
        }
        catch(Exception ex) {
            PIOLogger.d("PIOFCMAT dIB Error while starting PIOFCMAsyncTask :: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Routes one intent by action: registration results (error, unregistered or new id), received
     * messages, or the retry alarm set by an earlier SERVICE_NOT_AVAILABLE error. A missing
     * package during the version lookup is only logged; every other exception goes to the crash
     * log manager instead of escaping.
     */
    public final void onHandleWork(Intent myIntent) {
        PIOLogger.v("PIOFCMAT oHW Push Broadcast");
        try {
            if (myIntent == null) {
                PIOLogger.e("PIOFCMAT oHW Null Intent found. Skipping the GCM Registration.");
                return;
            }

            String action = myIntent.getAction();
            PIOCommonUtils.dumpIntent(myIntent);
            PIOLogger.d("PIOFCMAT oHW Push Broadcast Action: " + action);
            if (action.equals("com.google.android.c2dm.intent.REGISTRATION") ||
                    action.equals("com.amazon.device.messaging.intent.REGISTRATION")) {

                EvdeNorPersistenceManager persistenceManager =
                        new EvdeNorPersistenceManager(mContext);
                if (myIntent.hasExtra(KEY_ERROR)) {
                    String lError = myIntent.getStringExtra(KEY_ERROR);
                    if (lError.equals(ERROR_TYPE_SERVICE_NOT_AVAILABLE)) {
                        // Backoff doubles on each consecutive unavailable error. A stored 0 means
                        // first try, so it waits 1000 ms and stores 2000; next time it waits 2000
                        // and stores 4000, and so on up to MAX_BACKOFF_DURATION_MS. A received
                        // registration id resets it to 0.
                        long backoffTimeMs = persistenceManager.getLong("retry_backoff_time");

                        if (backoffTimeMs == 0) {
                            backoffTimeMs = 1000L;
                        }
                        // ELAPSED_REALTIME counts from boot and does not wake the device, so the
                        // retry fires at the first wake after the delay.
                        long nextAttempt = SystemClock.elapsedRealtime() + backoffTimeMs;

                        // Schedule a retry
                        Intent retryIntent = new Intent("com.evdenor.manager.push.intent.RETRY");
                        // Every retry uses request code 0 and the same RETRY action, so the
                        // PendingIntent is equal each time and AlarmManager.set replaces any
                        // pending retry alarm instead of adding another.
                        PendingIntent retryPendingIntent = PendingIntent.getBroadcast(mContext, 0, retryIntent, PIOCommonUtils.PENDING_INTENT_IMMUTABLE);

                        AlarmManager lAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                        lAlarmManager.set(AlarmManager.ELAPSED_REALTIME, nextAttempt, retryPendingIntent);

                        PIOLogger.e("PIOFCMAT oHW Push source registration error. Not available. Retrying in " +
                                backoffTimeMs + " MS");

                        // The doubled value is saved for the next failure; the delay just
                        // scheduled was the value before doubling.
                        backoffTimeMs *= 2;
                        if (backoffTimeMs > EvdeNorConstants.MAX_BACKOFF_DURATION_MS) {
                            backoffTimeMs = EvdeNorConstants.MAX_BACKOFF_DURATION_MS;
                        }
                        persistenceManager.putLong("retry_backoff_time", backoffTimeMs);
                    } else {
                        PIOLogger.e("PIOFCMAT oHW Push source registration error. Code=" + myIntent.getStringExtra(KEY_ERROR));
                    }
                } else if (myIntent.hasExtra(KEY_UNREGISTERED)) {
                    // The service name here comes from the configuration singleton, while the
                    // RECEIVE and RETRY branches read "notification_service" from persistence.
                    String registeredPushService = PIOConfigurationManager.INSTANCE.getNotificationService();
                    if (!TextUtils.isEmpty(registeredPushService)) {

                        // For GCM the unregistered extra is only logged and nothing is reset.
                        if (registeredPushService.equalsIgnoreCase("GCM")) {
                            String unregistered = myIntent.getStringExtra(KEY_UNREGISTERED);
                            PIOLogger.w("PIOFCMAT oHW unregistered: " + unregistered);
                        }
                        else {
                            try {
                                // For any other service, a true boolean extra clears the project
                                // id and registers the app again.
                                if (myIntent.getBooleanExtra("unregistered", false)) {
                                    PIOLogger.i("PIOFCMAT oHI Unregistered from ADM.");
                                    PIOConfigurationManager.INSTANCE.setProjectId(null);
                                    EvdeNorManager.getInstance(mContext).registerApp();
                                }
                            }
                            catch(ClassCastException ce) {
                                ce.printStackTrace();
                            }
                        }
                    }
                } else if (!action.equals("com.google.android.c2dm.intent.REGISTRATION") &&
                        myIntent.hasExtra(KEY_REGISTRATIONID)) {

                    // This branch sits inside the registration check with the GCM action excluded,
                    // so only the ADM registration action stores a new id here.
                    String lRegistrationId = myIntent.getStringExtra(KEY_REGISTRATIONID);
                    PIOLogger.i("PIOFCMAT oHW Push registration received. id: " + lRegistrationId);
                    // Saving the id resets the retry backoff to 0 and records the app version code
                    // with it, then registers the app using the stored key.
                    persistenceManager.putString("registration_key", lRegistrationId);
                    persistenceManager.putLong("retry_backoff_time", 0);

                    // getPackageInfo throws NameNotFoundException, which the first catch below
                    // takes, logging only its message.
                    int lVersionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
                    persistenceManager.putInt("last_version", lVersionCode);
                    EvdeNorManager.getInstance(mContext).registerApp();

                    PIOLogger.d("PIOFCMAT oHW Device Token: " + lRegistrationId);
                }
            } else if (action.equals("com.google.android.c2dm.intent.RECEIVE") ||
                    (action.equals("com.amazon.device.messaging.intent.RECEIVE"))) {
                PIOLogger.v("PIOFCMAT oHW Push received!");

                // When the app uses FCM, a GCM-style message without the "fr" extra is dropped as
                // a duplicate of the copy FCM delivers.
                if (PIOCommonUtils.hasFCM() && !myIntent.hasExtra("fr")) {
                    PIOLogger.v("PIOFCMAT oHW Ignoring duplicate GCM push since app is using FCM");
                } else {
                    EvdeNorPersistenceManager persistenceManager = new EvdeNorPersistenceManager(mContext.getApplicationContext());

                    // Only a stored service of "GCM" (any case) gets the message handled; an empty
                    // or different value logs a warning and drops it.
                    String registeredPushService = persistenceManager.getString("notification_service");
                    if (!TextUtils.isEmpty(registeredPushService)) {
                        if (registeredPushService.equalsIgnoreCase("GCM")) {
                            handleMessage(myIntent);
                        } else {
                            PIOLogger.w("PIOFCMAT oHW Push service registered is different from this message sender. Received message will be ignored");
                        }
                    } else {
                        PIOLogger.w("PIOFCMAT oHW No push service registered. Received message will be ignored");
                    }
                }
            } else if (action.equals("com.evdenor.manager.push.intent.RETRY")) {
                PIOLogger.d("PIOFCMAT oHI Retry received.");
                EvdeNorPersistenceManager persistenceManager =
                        new EvdeNorPersistenceManager(mContext);
                Intent lIntent = null;

                String notificationService = persistenceManager.getString("notification_service");
                // GCM requests go explicitly to PIOGCMRegistrationIntentService with the stored
                // project id as sender; any other value builds an ADM REGISTER intent.
                if ("GCM".equalsIgnoreCase(notificationService)) {
                    lIntent = new Intent(mContext, PIOGCMRegistrationIntentService.class);
                    lIntent.putExtra("sender", persistenceManager.getString("project_id"));
                } else {
                    lIntent = new Intent("com.amazon.device.messaging.intent.REGISTER");

                    // From Lollipop an implicit service intent cannot be started, so the ADM
                    // intent is made explicit. If the helper returns null, the warning below is
                    // logged and nothing is enqueued.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        lIntent = PIOCommonUtils.createExplicitFromImplicitIntent(mContext, lIntent);
                    }
                }

                if (lIntent != null) {
                    // The "app" extra is a broadcast PendingIntent scoped to this package, which
                    // identifies the requesting app to the registration service.
                    Intent appIdentityIntent = new Intent();
                    appIdentityIntent.setPackage(mContext.getPackageName());
                    // FLAG_IMMUTABLE exists only from API 23, so older releases pass 0.
                    int appIdentityFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                    lIntent.putExtra("app", PendingIntent.getBroadcast(mContext, 0, appIdentityIntent, appIdentityFlags));
                    // Work is enqueued under one fixed job id, so repeated retries share the same
                    // job identity for this service.
                    JobIntentService.enqueueWork(mContext, PIOGCMRegistrationIntentService.class,
                            EvdeNorConstants.PIO_GCM_REG_INTENT_SERVICE_JOB_ID, lIntent);
                }
                else {
                    PIOLogger.w("PIOFCMAT oHW Device supports no known notification services.");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            PIOLogger.e(e.getMessage());
        }
        catch(Exception e) {
            PIOCrashLogManager.getInstance(mContext).handleException(e, Thread.currentThread());
        }
    }

    /**
     * Messages with "p_event_action" go to the push handler. All others lead to the package-wide
     * ordered broadcast, except badge messages that stop early. A badge value that fails to parse
     * stops processing, and a badge message without an engagement id stops after setting the
     * badge, so no notification follows.
     */
    private void handleMessage(Intent myIntent) {

       if(myIntent.hasExtra("p_event_action")) {

            PIOLogger.v("PIOFCMAT hM intent hasExtra - EvdeNorConstants.PUSH_KEY_EVENT_ACTION)");
            EvdeNorPushHandler evdeNorPushHandler = EvdeNorPushHandler.INSTANCE;
            EvdeNorLocalEventProcessor localEventProcessor = EvdeNorLocalEventProcessor.getInstance(mContext);

            // Register the local event processor only once
            if(!evdeNorPushHandler.hasRegisteredListener(localEventProcessor)) {
                evdeNorPushHandler.registerPushMessageListener(localEventProcessor);
            }

            evdeNorPushHandler.handlePushMessage(mContext, myIntent);
        }
        else {
           if (myIntent.hasExtra("mc_badge")) {

               String mcBadgeCountStr = myIntent.getStringExtra("mc_badge");
               PIOLogger.v("PIOFCMAT hM Badge Count ::" + mcBadgeCountStr);

               // An empty badge string skips the count update but still goes on to the engagement
               // id check.
               if (!TextUtils.isEmpty(mcBadgeCountStr)) {
                   try {
                       // For example "7" sets the badge to 7, while "seven" throws, is logged, and
                       // returns before any broadcast.
                       int mcBadgeCount = Integer.parseInt(mcBadgeCountStr);
                       PIOBadgeManager.getInstance(mContext).setBadgeCount(mcBadgeCount, false);
                   }
                   catch(Exception ex) {
                       PIOLogger.d("PIOFCMAT badgeCount is invalid");
                       return;
                   }
               }

               if(!myIntent.hasExtra(EvdeNorManager.EVDENOR_ENGAGEMENTID_KEY))
                   return;
           }
           String containerPackageName = mContext.getPackageName();
           // The ordered broadcast stays inside this package and needs the package's
           // EVDENOR_MESSAGE permission. App receivers can claim the push through the result
           // extras, which mBoomerangReceiver reads last.
           String lIntentStr = containerPackageName + ".PUSHIOPUSH";
           Intent lCustomNotificationIntent = new Intent(lIntentStr);
           // All push extras are copied, so app receivers and mBoomerangReceiver see the same
           // payload.
           lCustomNotificationIntent.putExtras(myIntent);
           lCustomNotificationIntent.setPackage(containerPackageName);
           String broadcastPermissionStr = containerPackageName + ".permission.EVDENOR_MESSAGE";
           // Initial code 0 and null result extras mean that if no receiver sets anything,
           // PUSH_STATUS stays absent and mBoomerangReceiver reads it as PUSH_UNHANDLED.
           mContext.sendOrderedBroadcast(lCustomNotificationIntent, broadcastPermissionStr,
                   mBoomerangReceiver, null, 0, null, null);
        }
    }

    /**
     * Result receiver of the ordered broadcast, called after all app receivers. PUSH_STATUS in the
     * result extras decides the outcome. A notification already shown needs nothing. In-app
     * handling stores the engagement key and tracks an active session. An unhandled push is
     * tracked if the app is open, then shown as a notification when it carries an alert.
     */
    private BroadcastReceiver mBoomerangReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            mContext = context;
            // getResultExtras(true) creates an empty bundle when none was set, so the default
            // status applies instead of reading from null.
            int lPushStatus = getResultExtras(true).getInt(EvdeNorManager.PUSH_STATUS, EvdeNorManager.PUSH_UNHANDLED);
            if (lPushStatus == EvdeNorManager.PUSH_HANDLED_NOTIFICATION) {
                // Do Nothing
            } else if (lPushStatus == EvdeNorManager.PUSH_HANDLED_IN_APP) {
                PIOEngagementManager.getInstance(mContext).storeEngagementKey(intent);
                EvdeNorManager lEvdeNorManager = EvdeNorManager.getInstance(mContext);
                lEvdeNorManager.trackEngagement(EvdeNorManager.EVDENOR_ENGAGEMENT_METRIC_ACTIVE_SESSION,
                        intent.getStringExtra(EvdeNorManager.EVDENOR_ENGAGEMENTID_KEY));
            } else if (lPushStatus == EvdeNorManager.PUSH_UNHANDLED) {
                PIOAppLifecycleManager.AppStatus currentAppStatus = PIOAppLifecycleManager.INSTANCE.getCurrentAppStatus();
                PIOLogger.v("PIOFCMAT App Status: "+currentAppStatus);
                // Only an open app records an active-session engagement for an unhandled push; the
                // notification below is shown either way.
                if(currentAppStatus == PIOAppLifecycleManager.AppStatus.OPEN) {
                    intent.putExtra(EvdeNorEngagementService.EVDENOR_ENGAGEMENT_TYPE, EvdeNorManager.EVDENOR_ENGAGEMENT_METRIC_ACTIVE_SESSION);
                    intent.putExtra(EvdeNorEngagementService.EVDENOR_ENGAGEMENT_ID, intent.getStringExtra(EvdeNorManager.EVDENOR_ENGAGEMENTID_KEY));
                    EvdeNorEngagementService.runIntentInService(mContext, intent);
                }

                if (intent.hasExtra("alert") && !TextUtils.isEmpty(intent.getStringExtra("alert"))) {

                    // Carousel pushes and pushes without a "p_img" value are built at once on a
                    // new thread, off the receiver's main thread. Otherwise the image is
                    // downloaded first and notifyUser runs from downloadComplete.
                    if ((intent.hasExtra("rsys_acar") &&
                            !TextUtils.isEmpty(intent.getStringExtra("rsys_acar")))
                            || (!intent.hasExtra("p_img") ||TextUtils.isEmpty(intent.getStringExtra("p_img")))) {
                        new Thread(new Runnable() {
                            public void run() {
                                notifyUser(context, intent, null);
                            }
                        }).start();

                    } else {
                        // Stored before execute so that downloadComplete finds this intent when
                        // the task reports back.
                        mImagePushIntent = intent;
                        String image = intent.getStringExtra("p_img");
                        PIOLogger.v("PIOFCMAT Image: " + image);
                        EvdeNorGetImageTask evdeNorGetImageTask = new EvdeNorGetImageTask();
                        // Registers this task instance, so its downloadComplete is the callback
                        // for the bitmap.
                        evdeNorGetImageTask.registerEvdeNorImageDownloadListener(PIOFCMAsyncTask.this);
                        evdeNorGetImageTask.execute(image);
                    }

                }
            }
        }
    };

    /**
     * Builds and posts one notification from the push extras: message, title, icon, sound,
     * optional big picture, action buttons and carousel. A null image keeps the big-text style,
     * and a null intent returns before anything is built.
     */
    private void notifyUser(Context context, Intent intent, Bitmap image) {

        if (intent == null) {
            PIOLogger.v("PIOFCMAT nU Received null intent");
            return;
        }

        PIOAppConfigManager.INSTANCE.init(mContext);
        NotificationManagerCompat lNotificationManager = NotificationManagerCompat.from(mContext);
        String message = "";
        if (intent.hasExtra("alert")) {
            message = intent.getStringExtra("alert");
        }

        // Stacked mode posts every push under id 0, so each new one replaces the last. Otherwise
        // each push gets the next counter value and stays separate.
        int notificationId = PIOAppConfigManager.INSTANCE.getNotificationStacked() ? 0 : getAndIncrementNotificationCount();
        PIOLogger.v("PIOFCMAT nU message: " + message);

        Intent actIntent = new Intent(context, EvdeNorActivityLauncher.class);

        actIntent.putExtra( "evdeNorLaunchSource", "pushNotification" );
        actIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        actIntent.putExtras(intent);

        // Stacked notifications share request code 0, so FLAG_UPDATE_CURRENT refreshes the
        // existing PendingIntent with the newest extras. Separate notifications get one-shot
        // intents under their own request code.
        int contentIntentFlags = 0;
        if(PIOAppConfigManager.INSTANCE.getNotificationStacked()) {
            contentIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            contentIntentFlags = PendingIntent.FLAG_ONE_SHOT;
        }

        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, actIntent, contentIntentFlags | PIOCommonUtils.PENDING_INTENT_IMMUTABLE);
        String contentTitle = null;
        int smallIconId = android.R.drawable.sym_def_app_icon;

        if (intent.hasExtra("title")) {
            contentTitle = intent.getStringExtra("title");
        }

        // A missing or empty title falls back to the app label.
        if (TextUtils.isEmpty(contentTitle)) {
            contentTitle = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
        }

        // Icon choice, in order: the drawable named by "badge", then the configured default small
        // icon, then the app icon, and last the system default app icon.
        if (intent.hasExtra("badge")) {

            smallIconId = mContext.getResources().getIdentifier(intent.getStringExtra("badge"),
                    "drawable", mContext.getPackageName());
        } else if(PIOAppConfigManager.INSTANCE.getDefaultSmallIcon() != 0) {
            smallIconId = PIOAppConfigManager.INSTANCE.getDefaultSmallIcon();
        } else {
            ApplicationInfo appInfo = mContext.getApplicationInfo();
            if (appInfo != null && appInfo.icon != 0) {
                smallIconId = appInfo.icon;
            }
        }

        Uri soundUri = null;
        if (intent.hasExtra("sound")) {
            soundUri = Uri.parse("android.resource" +
                    "://" + mContext.getApplicationContext().getApplicationInfo().packageName +
                    "/raw/" + intent.getStringExtra("sound"));
        }
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        bigTextStyle.setBigContentTitle(contentTitle);

        // Channels exist only from Android O. Creating an existing channel id again keeps its
        // current importance, so the first creation's settings stick.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "RSYS_Default_Channel";
            String CHANNEL_NAME = "default";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH);

            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        PIOLogger.v("PIOFCMAT nU building notification");
        // The same channel id goes to the builder and setChannelId; before O the channel is
        // ignored and the priority setting applies instead.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext,"RSYS_Default_Channel")
                .setContentText(message)
                .setSmallIcon(smallIconId)
                .setContentTitle(contentTitle)
                .setContentIntent( contentIntent )
                .setPriority( Notification.PRIORITY_MAX )
                .setAutoCancel( true )
                .setStyle(bigTextStyle)
                .setChannelId("RSYS_Default_Channel");

        if (soundUri == null) {
            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
        } else {
            notificationBuilder = notificationBuilder.setSound(soundUri);
        }

        if (PIOAppConfigManager.INSTANCE.getDefaultLargeIcon() != 0) {
            Bitmap largeIconBitmap =
                    BitmapFactory.decodeResource(mContext.getResources(), PIOAppConfigManager.INSTANCE.getDefaultLargeIcon());
            notificationBuilder = notificationBuilder.setLargeIcon(largeIconBitmap);
        }

        PIOLogger.v("PIOFCMAT nU image: " + image);
        // prepareNotifImage can return null, in which case the big-text style stays.
        if (image != null) {
            image = prepareNotifImage(image);
            if (image != null) {
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.setSummaryText(message);
                bigPictureStyle.bigPicture(image);
                notificationBuilder.setStyle(bigPictureStyle);
            }
        }

        //Add interactive notification actions/category
        if (intent != null && intent.hasExtra("orcl_category") && intent.hasExtra("orcl_btns")) {

            // Buttons need both a category id and a button JSON array in the payload; the payload
            // array supplies the actions.
            PIOLogger.v("PIOGTS nU Interactive notification");

            String categoryIdFromPayload = intent.getStringExtra("orcl_category");

            if (!TextUtils.isEmpty(categoryIdFromPayload)) {
                // We will get payload action json type array
                PIOInteractiveNotificationCategory notificationCategory = parseInteractiveNotificationJsonFromPayload(categoryIdFromPayload,
                        intent.getStringExtra("orcl_btns"));

                // Check for available predefined categories
                List<PIOInteractiveNotificationCategory> preDefinedNotificationCategories = getPredefinedNotificationCategories();

                // This is for predefined category
                PIOInteractiveNotificationCategory category = ifPredefinedCategory(notificationCategory, preDefinedNotificationCategories);

                // A predefined category wins. Its buttons, carrying actions copied from payload
                // buttons with matching ids, become the notification actions.
                if (category != null) {
                    PIOLogger.v("Building actions");

                    for (PIOInteractiveNotificationButton button : category.getInteractiveNotificationButtons()) {
                        PIOLogger.v("PIOFCMAT nU button: "+button.getId());
                        PendingIntent pendingIntent = createNotificationAction(context, categoryIdFromPayload, button, notificationId, intent.getStringExtra(EvdeNorManager.EVDENOR_ENGAGEMENTID_KEY));
                        notificationBuilder.addAction(0, button.getLabel(), pendingIntent);
                    }
                }
                // This is for custom category
                else if (notificationCategory != null) {

                    // A custom category must already be saved in persistence under
                    // "evdenor_notification_category_" plus its id; an unknown id logs an error
                    // and adds no buttons.
                    EvdeNorPersistenceManager persistenceManager = new EvdeNorPersistenceManager(context);

                    if (persistenceManager.containsKey("evdenor_notification_category_" + categoryIdFromPayload)) {
                        String flatNotificationCategory = persistenceManager.getString("evdenor_notification_category_" + categoryIdFromPayload);

                        PIOInteractiveNotificationCategory persistedNotificationCategory = PIOInteractiveNotificationCategory.getObject(flatNotificationCategory);
                        if (persistedNotificationCategory != null) {
                            // Buttons match by id, ignoring case. A persisted "BG" action is
                            // cleared rather than replaced; other matched buttons take the payload
                            // action. Only persisted buttons become actions, so payload buttons
                            // with unknown ids are ignored.
                            for (PIOInteractiveNotificationButton persistedButton : persistedNotificationCategory.getInteractiveNotificationButtons()) {

                                for (PIOInteractiveNotificationButton buttonFromPayload : notificationCategory.getInteractiveNotificationButtons()) {
                                    if (!TextUtils.isEmpty(persistedButton.getId()) && persistedButton.getId().equalsIgnoreCase(buttonFromPayload.getId())) {
                                        PIOLogger.v("Action :: " + buttonFromPayload.getAction());
                                        if (!TextUtils.isEmpty(persistedButton.getAction()) && persistedButton.getAction().equalsIgnoreCase("BG")) {
                                            persistedButton.setAction(null);
                                            continue;
                                        }

                                        persistedButton.setAction(buttonFromPayload.getAction());
                                    }
                                }
                            }

                            for (PIOInteractiveNotificationButton button : persistedNotificationCategory.getInteractiveNotificationButtons()) {
                                PendingIntent pendingIntent = createNotificationAction(context, categoryIdFromPayload, button, notificationId, intent.getStringExtra(EvdeNorManager.EVDENOR_ENGAGEMENTID_KEY));
                                notificationBuilder.addAction(0, button.getLabel(), pendingIntent);
                            }
                        }
                    } else {
                        PIOLogger.e("PIOFCMAT nU unknown custom notification category: " + categoryIdFromPayload);
                    }
                }
            }
        }
        //CAROUSEL
        if (intent.hasExtra("rsys_acar")) {

            // The carousel view replaces the earlier style with a custom big content view, reusing
            // the chosen icon, title and message.
            PIONotificationManager.INSTANCE.init(mContext);
            RemoteViews carouselView = PIONotificationManager.INSTANCE.buildCarousel(intent, notificationId, notificationBuilder);
            if (carouselView != null) {

                carouselView.setImageViewResource(R.id.custom_notification_icon, smallIconId);
                carouselView.setTextViewText(R.id.notification_content_title, contentTitle);
                carouselView.setTextViewText(R.id.notification_content_text, message);
                NotificationCompat.BigPictureStyle imageBigStyle = new NotificationCompat.BigPictureStyle();
                notificationBuilder.setStyle(imageBigStyle).setCustomBigContentView(carouselView);

                //cancel previous carousel notification
                EvdeNorPersistenceManager persistenceManager = new EvdeNorPersistenceManager(mContext);
                // Only one carousel notification is kept. The previous id (-1 when none was
                // stored) is cancelled, the new id saved, and the saved carousel position cleared
                // so the new carousel starts from the beginning.
                int prevCarouselNotificationId = persistenceManager.getInt("last_carousel_notifid", -1);
                lNotificationManager.cancel(prevCarouselNotificationId);
                persistenceManager.putInt("last_carousel_notifid", notificationId);
                persistenceManager.remove("carousel_position");

            }
        }

        PIOLogger.v("PIOFCMAT nU Displaying notification");
        // Posted last, after every optional part has been applied to the builder.
        Notification notification = notificationBuilder.build();
        lNotificationManager.notify(notificationId, notification);
    }

    /**
     * Builds the pending intent for one action button. The button's id, action and category travel
     * as extras to EvdeNorActivityLauncher.
     */
    private PendingIntent createNotificationAction(Context context, String category, PIOInteractiveNotificationButton button,final int notificationId, String engagementId) {

        Intent buttonIntent = new Intent( context, EvdeNorActivityLauncher.class);
        // ONE_SHOT lets each button fire once; UPDATE_CURRENT refreshes the extras if an equal
        // PendingIntent already exists.
        int buttonIntentFlags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        int categoryRequestCode = notificationId;
        PIOLogger.v("ButtonInfo ::" + button.getId() + button.getAction());
        buttonIntent.putExtra("orcl_category", category);
        buttonIntent.putExtra("id", button.getId());
        buttonIntent.putExtra("action", button.getAction() );
        buttonIntent.putExtra("notification_id", notificationId);

        buttonIntent.putExtra(EvdeNorManager.EVDENOR_ENGAGEMENTID_KEY, engagementId);

        // The action is the button id, so intents for different buttons differ under
        // Intent.filterEquals and do not collapse into one PendingIntent.
        buttonIntent.setAction(button.getId());

        PendingIntent buttonPendingIntent = PendingIntent.getActivity(context,
                categoryRequestCode * ((int) (Math.random() * 5000)), buttonIntent, buttonIntentFlags | PIOCommonUtils.PENDING_INTENT_IMMUTABLE);

        return buttonPendingIntent;

    }

    /**
     * Reads the "PIONotificationCategories.json" asset into categories whose buttons hold ids and
     * labels but no actions; actions come later from the payload. Categories without a button
     * array are left out. A missing file or malformed JSON is printed, and the categories added
     * before the failure are returned.
     */
    private List<PIOInteractiveNotificationCategory> getPredefinedNotificationCategories() {

        PIOLogger.v("PIOFCMAT In jsonParsing");
        String notificationCategoriesJson = "PIONotificationCategories.json";
        List<PIOInteractiveNotificationCategory> notificationCategoriesList = new ArrayList<>();

        try {

            InputStream is = mContext.getAssets().open(notificationCategoriesJson);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader bufferedReader = new BufferedReader(isr);
            String line;
            String json = "";

            // Lines are rejoined with newlines, so the parsed text matches the file apart from a
            // trailing newline.
            while ((line = bufferedReader.readLine()) != null) {
                json += line + "\n";
            }
            bufferedReader.close();


            JSONObject lJson = null;
            if (!TextUtils.isEmpty(json)) {
                lJson = new JSONObject(json);
                if (lJson != null) {
                    // Expects a top-level array under this key; each element gives "categoryId"
                    // and an optional button array of "id" and "label".
                    JSONArray lCategoryJSON = lJson.getJSONArray("PIOInteractiveNotificationButtonCategory");

                    for (int i = 0; i < lCategoryJSON.length(); i++) {
                        PIOInteractiveNotificationCategory notificationCategory = new PIOInteractiveNotificationCategory();
                        String categoryId = PIOCommonUtils.optString(lCategoryJSON.getJSONObject(i), "categoryId");
                        notificationCategory.setCategory(categoryId);

                        JSONArray buttons = lCategoryJSON.getJSONObject(i)
                                .optJSONArray("PIOInteractiveNotificationButton");

                        if (buttons != null) {

                            for (int j = 0; j < buttons.length(); j++) {

                                JSONObject btn = buttons.getJSONObject(j);
                                String buttonId = PIOCommonUtils.optString(btn, "id");
                                String label = PIOCommonUtils.optString(btn, "label");

                                PIOInteractiveNotificationButton notificationButton = new PIOInteractiveNotificationButton();
                                notificationButton.setId(buttonId);
                                notificationButton.setLabel(label);
                                notificationCategory.addInteractiveNotificationButton(notificationButton);
                            }

                            PIOLogger.v("PIOFCMAT json parser categoryId");
                            notificationCategoriesList.add(notificationCategory);


                        }
                    }
                }
            }

        } catch (JSONException |IOException e) {
            e.printStackTrace();
        }

        return notificationCategoriesList;
    }

    /**
     * Turns the payload button array into a category. Null or empty JSON returns an empty category
     * with no id set. Invalid JSON, or any button that PIOInteractiveNotificationButton.getObject
     * cannot read, returns null. Entries that are not objects are skipped.
     */
    public PIOInteractiveNotificationCategory parseInteractiveNotificationJsonFromPayload(String categoryId, String btnJson) {

        PIOInteractiveNotificationCategory notificationCategory = new PIOInteractiveNotificationCategory();

        if(!TextUtils.isEmpty(btnJson)) {

            PIOCommonUtils.printToLog(btnJson);

            try {

                JSONArray parent = new JSONArray(btnJson);

                if (parent != null) {

                    for (int index = 0; index < parent.length(); index++) {
                        JSONObject buttonJson = parent.optJSONObject(index);

                        if (buttonJson != null) {

                            PIOInteractiveNotificationButton notificationButton = PIOInteractiveNotificationButton.getObject(buttonJson.toString());

                            if (notificationButton == null) {
                                PIOLogger.v("PIOFCMAT pINJFP button is null at " + index);
                                return null;
                            }

                            notificationCategory.addInteractiveNotificationButton(notificationButton);
                        }
                    }
                }

                notificationCategory.setCategory(categoryId);
                return notificationCategory;

            }
            catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return notificationCategory;
    }

    /**
     * Returns the first predefined category whose id matches the payload id ignoring case, after
     * copying actions from payload buttons with the same ids onto its buttons. Null input, an
     * empty list, an empty id or no match returns null.
     */
    private PIOInteractiveNotificationCategory ifPredefinedCategory(PIOInteractiveNotificationCategory categoryFromPayload, List<PIOInteractiveNotificationCategory> predefinedCategory) {

        PIOLogger.v("In ifPredefinedCategory");
        if (categoryFromPayload != null && predefinedCategory != null && predefinedCategory.size() != 0) {

            String categoryId = categoryFromPayload.getCategory();
            List<PIOInteractiveNotificationButton> buttonsList = categoryFromPayload.getInteractiveNotificationButtons();

            if (!TextUtils.isEmpty(categoryId)) {

                for (PIOInteractiveNotificationCategory notificationCategory : predefinedCategory) {


                    if (categoryId.equalsIgnoreCase(notificationCategory.getCategory())) {

                        PIOLogger.v("Button comparison");

                        for (PIOInteractiveNotificationButton button : notificationCategory.getInteractiveNotificationButtons()) {

                            for (PIOInteractiveNotificationButton buttonFromPayload : buttonsList) {

                                if (!TextUtils.isEmpty(button.getId()) && button.getId().equalsIgnoreCase(buttonFromPayload.getId())) {
                                    PIOLogger.v("Action :: " + buttonFromPayload.getAction());
                                    button.setAction(buttonFromPayload.getAction());
                                }
                            }
                        }

                        PIOLogger.v("Ispredefined category");
                        return notificationCategory;
                    }

                }
            }

        }
        PIOLogger.v("Not a predefined category");
        return null;
    }
    /**
     * Called when EvdeNorGetImageTask finishes; posts the push saved in mImagePushIntent with the
     * bitmap, which notifyUser also accepts as null.
     */
    @Override
    public void downloadComplete(Bitmap image) {

        notifyUser(mContext, mImagePushIntent, image);
    }

    /**
     * Fits the downloaded picture to the expanded notification. Landscape images are scaled to a
     * density-based size, and other images are widened with transparent padding.
     */
    private Bitmap prepareNotifImage(Bitmap image) {
        int maxBWidth = 384;
        int maxLHeight = 192;

        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int deviceDpi = metrics.densityDpi;

        // Landscape width scaled to the device density, limited to the screen width
        int customBWidth = maxBWidth * deviceDpi / DisplayMetrics.DENSITY_MEDIUM;
        if (customBWidth > screenWidth) {
            customBWidth = screenWidth;
        }
        // For example, densityDpi 480 on a 1080 px wide screen gives a width of 384*480/160 =
        // 1152, capped to 1080, and a height of 192*480/160 = 576, so a 1600x900 image becomes
        // 1080x576.
        int customLHeight = maxLHeight * deviceDpi / DisplayMetrics.DENSITY_MEDIUM;

        if (image != null) {

            int bWidth = image.getWidth();
            int bHeight = image.getHeight();

            if (bWidth > bHeight) {
                image = scaleBitmap(image, customBWidth, customLHeight);
            } else {
                // Portrait and square images are padded, not scaled. With customLHeight 576 the
                // target is 144, so a 400x800 image gets |400-144| = 256 extra width: 656x800,
                // with the image drawn 128 px in, centred between transparent margins.
                int customBHeight = customLHeight / 4;
                int BBorderVal = Math.abs(bWidth - customBHeight);
                image = getPaddedBitmap(image, BBorderVal, 0, BBorderVal / 2, 0);
            }
        }
        return image;
    }

    /**
     * Scales to height LHeight. Landscape and square images take width BWidth, while portrait
     * keeps its aspect: for 300x600 with LHeight 384, ratio 600/384 = 1.5625 and width 300/1.5625
     * = 192, giving 192x384. prepareNotifImage calls this only for landscape images.
     */
    private Bitmap scaleBitmap(Bitmap bm, int BWidth, int LHeight) {

        if (bm != null) {

            int bmWidth = bm.getWidth();
            int bmHeight = bm.getHeight();

            int scaledWidth = BWidth;

            if (bmWidth > bmHeight) {
                scaledWidth = BWidth;
            } else if (bmHeight > bmWidth) {
                float ratio = (float) bmHeight / (float) LHeight;
                ratio = bmWidth / ratio;
                scaledWidth = Math.round(ratio);
            }

            bm = Bitmap.createScaledBitmap(bm, scaledWidth, LHeight, true);
        }

        return bm;
    }

    /**
     * Returns a new bitmap enlarged by deltaX and deltaY, with the original drawn at the padding
     * offset; null input gives null.
     */
    private Bitmap getPaddedBitmap(Bitmap bitmap, int deltaX, int deltaY, int paddingX, int paddingY) {

        Bitmap bmpWithBorder = null;
        if (bitmap != null) {

            bmpWithBorder = Bitmap.createBitmap(bitmap.getWidth() + deltaX,
                    bitmap.getHeight() + deltaY, bitmap.getConfig());

            Canvas canvas = new Canvas(bmpWithBorder);
            canvas.drawColor(Color.TRANSPARENT);
            canvas.drawBitmap(bitmap, paddingX, paddingY, null);
        }

        return bmpWithBorder;
    }

    /**
     * Pre-increments, so a stored 4 becomes 5 and 5 is both saved and returned as the notification
     * id.
     */
    public int getAndIncrementNotificationCount() {

        int notificationCount = PIOAppConfigManager.INSTANCE.getNotificationCount();
        PIOAppConfigManager.INSTANCE.setNotificationCount(++notificationCount);
        return notificationCount;
    }

}
