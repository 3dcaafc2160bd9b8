/*
 * Logs an incoming link intent, finishes itself at once, and hands the intent to the manager's
 * email-conversion tracking.
 */
package com.evdenor.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

public class PIORsysLinkReceiverActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PIOLogger.v("PIORLRA oC");
        Intent intent = getIntent();
        // A null intent skips both the finish call and the tracking, so the activity then stays
        // open.
        if (intent != null) {
            PIOCommonUtils.dumpIntent(intent);
            // No longer required
            finish();
            // Send the Rsys Link Intent to Manager for processing
            EvdeNorManager.getInstance(getApplicationContext()).trackEmailConversion(intent);
        }
    }
}
