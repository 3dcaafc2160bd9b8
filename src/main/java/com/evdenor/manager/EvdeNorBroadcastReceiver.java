package com.evdenor.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

/**
 * Receives the registration retry alarm (registered at runtime by PIORegistrationManager) and
 * hands the intent to PIOFCMAsyncTask, whose RETRY branch asks for the token again. Also receives
 * the VIEW broadcast of a tapped push's message link (pio-&lt;app id&gt;://show_iam, registered at
 * runtime by EvdeNorManager) and hands the link to EvdeNorUrlHandlerService, which shows it.
 */
public class EvdeNorBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        PIOLogger.v("EvdeNorBR oR " + intent.getAction());
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            JobIntentService.enqueueWork(context, EvdeNorUrlHandlerService.class,
                    EvdeNorConstants.PIO_URLHANDLER_SERVICE_JOB_ID,
                    new Intent(intent).setClass(context, EvdeNorUrlHandlerService.class));
            return;
        }
        new PIOFCMAsyncTask(context.getApplicationContext()).execute(intent);
    }
}
