/*
 * Obtains a push device token in the background and registers the app with it. The sender ID comes
 * from the intent's "sender" extra or, failing that, from the configured project ID. The token
 * comes from the GCM InstanceID API when hasGCM() holds, otherwise from Firebase when hasFCM()
 * holds. An IOException from either schedules a retry alarm with a doubling backoff and stops;
 * other failures carry on with a null token. Reaching the end stores the token, clears the
 * backoff, records the app's version code and calls registerApp().
 */
package com.evdenor.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;

import com.google.android.gms.iid.InstanceID;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.List;

public class PIOGCMRegistrationIntentService extends JobIntentService {


    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            onHandleIntent(intent);
        } catch (Exception e) {
            // Any exception from the work goes to the crash log manager instead of escaping the
            // job.
            PIOCrashLogManager.getInstance(getApplicationContext()).handleException(e, Thread.currentThread());
        }
    }

    protected void onHandleIntent(Intent intent) {
        // Initialized first, before the null-intent check, so the profiler calls below have a
        // context.
        PIODeviceProfiler.INSTANCE.init(getApplicationContext());

        PIOLogger.d("PIOGCMRIS oHI GCM registration");
        if (intent == null) {
            PIOLogger.w("PIOGCMRIS oHI Null Intent found. Skipping the GCM Registration.");
            return;
        }

        PIOLogger.v("PIOGCMRIS oHI dumping Intent...");
        PIOCommonUtils.dumpIntent(intent);

        String senderId = null;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            senderId = extras.getString("sender");
        }
        if (TextUtils.isEmpty(senderId)) {
            senderId = PIOConfigurationManager.INSTANCE.getProjectId();
        }

        if (!TextUtils.isEmpty(senderId)) {
            String deviceToken = null;
            if (PIOCommonUtils.hasGCM()) {
                try {
                    // Probes for the class at runtime, so its absence is caught by the
                    // ClassNotFoundException branch below.
                    Class.forName("com.google.android.gms.iid.InstanceID");
                    InstanceID instanceID = InstanceID.getInstance(this);
                    deviceToken = instanceID.getToken(senderId, "GCM", null);
                } catch (IOException e) {
                    PIOLogger.e("PIOGCMRIS oHI GCM Error: " + e.getMessage());
                    scheduleRetry();
                    return;
                } catch (ClassNotFoundException e) {
                    // Unlike the IOException branch, this carries on with a null token, which is
                    // still stored and registered below.
                    PIOLogger.e("PIOGCMRIS oHI GCM Error: Google Play Services version not supported");
                }
            } else if (PIOCommonUtils.hasFCM()) {
                try {
                    FirebaseApp firebaseApp = getFirebaseApp(senderId);
                    if (firebaseApp != null) {
                        // disable Firebase automatic data collection
                        firebaseApp.setDataCollectionDefaultEnabled(false);
                        FirebaseInstanceId instanceId =
                                FirebaseInstanceId.getInstance(firebaseApp);
                        deviceToken = instanceId.getToken(senderId, "FCM");
                    } else {
                        // Caught by the Throwable catch below, so a missing app leaves the token
                        // null and schedules no retry.
                        throw new Exception("FirebaseApp not initialized");
                    }
                } catch (IOException e) {
                    PIOLogger.e("PIOGCMRIS oHI FCM Error: " + e.getMessage());
                    // As with GCM, a network failure schedules a delayed retry and returns before
                    // the token is stored and the backoff is reset.
                    scheduleRetry();
                    return;
                } catch (Throwable t) {
                    PIOLogger.e("PIOGCMRIS oHI Error initializing FCM: " + t.getMessage());
                }
            }

            // When neither GCM nor FCM is available, the token is also null here.
            PIOLogger.v("PIOGCMRIS oHI Device Token: " + deviceToken);

            PIODeviceProfiler.INSTANCE.setDeviceToken(deviceToken);
            PIODeviceProfiler.INSTANCE.setBackOffTime(0);

            // Stays 0 when the package lookup fails.
            int versionCode = 0;
            try {
                versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            //update last version on disk
            PIODeviceProfiler.INSTANCE.setLastVersionCode(versionCode);



            PIORegistrationManager.INSTANCE.registerApp();
        } else {
            PIOLogger.e("PIOGCMRIS oHI GCM/FCM Error: Sender ID not set");
            PIOLogger.e("PIOGCMRIS oHI Unable to get device token");
        }
    }

    private void scheduleRetry() {
        PIODeviceProfiler.INSTANCE.init(getApplicationContext());

        long backoffTimeMs = PIODeviceProfiler.INSTANCE.getBackOffTime();

        // Example: a stored backoff of 0 waits 1000 ms and saves 2000; the next failure waits 2000
        // ms and saves 4000, doubling until MAX_BACKOFF_DURATION_MS caps it.
        if (backoffTimeMs == 0) {
            backoffTimeMs = 1000;
        }
        long nextAttempt = SystemClock.elapsedRealtime() + backoffTimeMs;

        Intent retryIntent = new Intent("com.evdenor.manager.push.intent.RETRY");
        // Request code 0 and an identical intent make each retry reuse the same PendingIntent, so
        // set replaces any pending retry alarm instead of adding another.
        PendingIntent retryPendingIntent = PendingIntent.getBroadcast(this, 0, retryIntent, PIOCommonUtils.PENDING_INTENT_IMMUTABLE);

        AlarmManager lAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // ELAPSED_REALTIME counts from boot, including sleep, and does not wake the device; the
        // alarm fires when the device is next awake.
        lAlarmManager.set(AlarmManager.ELAPSED_REALTIME, nextAttempt,
                retryPendingIntent);

        PIOLogger.i("PIOGCMRIS sR Retrying in " + backoffTimeMs + " MS");

        // The doubled value is saved for the next failure, while the alarm just set uses the value
        // from before doubling.
        backoffTimeMs *= 2;
        // keep maximum backoffTimeMs as 4 hours
        if (backoffTimeMs > EvdeNorConstants.MAX_BACKOFF_DURATION_MS) {
            backoffTimeMs = EvdeNorConstants.MAX_BACKOFF_DURATION_MS;
        }
        // update backoff time in profiler
        PIODeviceProfiler.INSTANCE.setBackOffTime(backoffTimeMs);

    }

    @Nullable
    private FirebaseApp getFirebaseApp(String senderId) {
        // Check for an existing Firebase app.
        boolean hasBeenInitialized = false;
        // Reusing an app registered under the fixed name avoids initializeApp, which throws
        // IllegalStateException when that name is already taken.
        List<FirebaseApp> firebaseApps = FirebaseApp.getApps(getApplicationContext());
        if (firebaseApps != null) {
            for (FirebaseApp app : firebaseApps) {
                if (app.getName().equals("RSYS_MOBILE_SDK")) {
                    hasBeenInitialized = true;
                }
            }
        }
        FirebaseApp firebaseApp;
        // If there is already a Firebase app, use it.
        if (hasBeenInitialized) {
            firebaseApp = FirebaseApp.getInstance("RSYS_MOBILE_SDK");
        } else {
            // If there is no Firebase app, initialize a new one using the Sender ID.
            FirebaseOptions firebaseOptions = new FirebaseOptions.Builder()
                    .setGcmSenderId(senderId)
                    .setApplicationId("OMIT_ID")
                    .setApiKey("OMIT_KEY").build();
            firebaseApp = FirebaseApp.initializeApp(getApplicationContext(), firebaseOptions,"RSYS_MOBILE_SDK");
        }
        return firebaseApp;
    }
}
