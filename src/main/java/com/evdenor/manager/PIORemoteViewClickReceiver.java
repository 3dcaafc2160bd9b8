/*
 * Passes a notification click broadcast on to PIORemoteViewClickHandlerService: every extra is
 * copied into an explicit intent, which is enqueued under a fixed job ID.
 */
package com.evdenor.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

public class PIORemoteViewClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Intent lIntent = new Intent(context, PIORemoteViewClickHandlerService.class);
        lIntent.replaceExtras(intent);

        JobIntentService.enqueueWork(context,
                PIORemoteViewClickHandlerService.class,
                EvdeNorConstants.ORCL_RSYS_NOTIFICATION_CAROUSEL_JOB_ID,
                lIntent);
    }
}
