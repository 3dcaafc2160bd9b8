package com.evdenor.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * {@link BroadcastReceiver} to receive intents related to network connectivity status/change.
 */
public class PIOConnectivityReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		PIOLogger.v("PIOCR oR Dumping Intent...");
		PIOCommonUtils.dumpIntent(intent);
		// Every listener runs inside onReceive, before it returns.
		PIOConnectionManager.INSTANCE.notifyConnectivityChange(intent);
	}
}
