/*
 * Receives Firebase Cloud Messaging callbacks. Each incoming message is repackaged as a receive
 * intent and handed to PIOFCMAsyncTask, and each new non-empty token is saved in the device
 * profiler with the retry backoff cleared.
 */
package com.evdenor.manager;

import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class PIOFCMIntentService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        PIOLogger.v("PIOFCMIS oMR New message received");
        if (remoteMessage == null) {
            PIOLogger.v("PIOFCMIS oMR Message empty... push message will be ignored.");
            return;
        }

        PIOCommonUtils.dumpMessage(remoteMessage);

        Intent intent = new Intent(remoteMessage.toIntent());
        intent.setAction("com.google.android.c2dm.intent.RECEIVE");
        // The RECEIVE action and the "fr" extra of "fcmis" give the task a receive intent that
        // names its source.
        intent.putExtra("fr", "fcmis");

        PIOLogger.d("PIOFCMIS oMR Calling FCMAsync Task");
        PIOFCMAsyncTask fcmAsyncTask = new PIOFCMAsyncTask(getApplicationContext());
        fcmAsyncTask.execute(intent);
    }

    @Override
    public void onNewToken(String token) {

        PIOLogger.v("PIOFCMIS oNT New device token received: "+token);

        if (TextUtils.isEmpty(token)) {
            PIOLogger.v("PIOFCMIS oNT Received empty device token");
            return;
        }

        PIODeviceProfiler.INSTANCE.init(getApplicationContext());
        PIODeviceProfiler.INSTANCE.setDeviceToken(token);
        // A zero backoff makes the next registration retry start again from its 1000 ms first
        // delay.
        PIODeviceProfiler.INSTANCE.setBackOffTime(0);

    }
}
