/*
 * Saves a non-empty "referrer" extra in the ORAReferrerStore preferences, where event processing
 * later reads it for conversion events. The intent's action is not checked.
 */
package com.oracle.omc.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Stores the referrer delivered with the INSTALL_REFERRER broadcast.
 */
public final class ORAReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String referrerKey = "referrer";
        ORALog.i("ORAReferrerReceiver received INSTALL_REFERRER intent");

        Bundle extras = intent.getExtras();

        // Without extras there is nothing to read.
        if (null == extras) {
            return;
        }

        String referrer = extras.getString(referrerKey);

        // A missing or empty value leaves any referrer saved earlier in place; a new value
        // overwrites it.
        if (!TextUtils.isEmpty(referrer)) {
            ORASharedPrefsManager store = new ORASharedPrefsManager("ORAReferrerStore", context);
            store.set("referrer", referrer);
        }
    }
}
