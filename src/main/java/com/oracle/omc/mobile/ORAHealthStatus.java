/*
 * Decides whether conditions allow sending. Battery charge must be at or above a configured
 * minimum and a network must be active, and it must be WiFi when that setting is on. The battery
 * reading is cached and refreshed at most once per BATTERY_CHECK_MILLIS, while the network is
 * checked on every call.
 */
package com.oracle.omc.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

class ORAHealthStatus
{
    private final Context mContext;
    private final String mModuleId;
    private volatile long mLastBatteryCheckTime;
    private volatile boolean mBatteryOk;

    ORAHealthStatus(final Context context, final String moduleId) {
        mContext = context;
        mModuleId = moduleId;
    }

    synchronized boolean isOk() {
        // mLastBatteryCheckTime starts at zero, so the first call always reads the battery.
        if (System.currentTimeMillis() - mLastBatteryCheckTime >= ORABaseConfigSettings.BATTERY_CHECK_MILLIS.getIntValue(mModuleId)) {
            mLastBatteryCheckTime = System.currentTimeMillis();
            mBatteryOk = isBatteryOk();
        }
        return mBatteryOk && isNetworkOk();
    }

    private boolean isNetworkOk() {
        boolean networkOk;
        try {
            final ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager or no active network counts as offline.
            NetworkInfo netInfo = (cm != null) ? cm.getActiveNetworkInfo() : null;
            networkOk = (netInfo != null && netInfo.isConnectedOrConnecting());
            if (ORABaseConfigSettings.ONLY_SEND_OVER_WIFI.getBoolValue(mModuleId)) {
                // With WiFi-only on, a connected mobile network fails this check.
                networkOk = (netInfo != null && netInfo.isConnectedOrConnecting() && netInfo.getType() == ConnectivityManager.TYPE_WIFI);
            }
        } catch (final RuntimeException ex) {
            ORALog.e("Unable to determine network connectivity: ", ex, ORABaseConfigSettings.DEBUG.getBoolValue(mModuleId));
            networkOk = false;
        }
        return networkOk;
    }

    private boolean isBatteryOk() {
        // Registering a null receiver only returns the sticky battery intent, without subscribing
        // to later changes.
        final Intent batteryStatus = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (null == batteryStatus) {
            return false;
        }
        final int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final boolean debugModeEnabled = ORABaseConfigSettings.DEBUG.getBoolValue(mModuleId);
        // A missing level extra defaults to -1 and fails here.
        if (0 >= level) {
            ORALog.e("Unable to determine battery level.", debugModeEnabled);
            return false;
        }
        final int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Level over scale as a percentage: level 45 on scale 50 gives 90.0.
        final double batteryPercent = level / (double) scale * 100;
        ORALog.d("Battery level: " + batteryPercent, debugModeEnabled);
        return batteryPercent >= ORABaseConfigSettings.BATTERY_MIN_CHG_PERCENT.getIntValue(mModuleId);
    }
}
