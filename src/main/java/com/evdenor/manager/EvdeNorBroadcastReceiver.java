package com.evdenor.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the registration retry alarm (registered at runtime by PIORegistrationManager) and
 * hands the intent to PIOFCMAsyncTask, whose RETRY branch asks for the token again.
 */
public class EvdeNorBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        PIOLogger.v("EvdeNorBR oR " + intent.getAction());
        new PIOFCMAsyncTask(context.getApplicationContext()).execute(intent);
    }
}
