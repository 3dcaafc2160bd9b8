/*
 * Looks up the device's last known location without asking for a new fix. It prefers the GPS
 * provider and falls back to the network provider, returning null when neither is enabled or has a
 * cached location.
 */
package com.oracle.omc.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Finds the user's last known location.
 */
class ORALocationManager {
    private final LocationManager mLocationManager;
    private final String mModuleId;

    ORALocationManager (Context context, String moduleId) {
        mLocationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mModuleId = moduleId;
    }

    Location getLocation() {
        Location lastLocation =  getLastKnownLocationFromProvider(LocationManager.GPS_PROVIDER);
        if (null == lastLocation) {
            lastLocation = getLastKnownLocationFromProvider(LocationManager.NETWORK_PROVIDER);
        }
        return lastLocation;
    }
    /**
     * Lint is silenced because a missing location permission shows up here as a SecurityException,
     * which is logged and treated as no location.
     */
    @SuppressLint("MissingPermission")
    private Location getLastKnownLocationFromProvider(String provider) {
        Location lastLocation = null;
        try {
            if (mLocationManager.isProviderEnabled(provider)) {
                lastLocation = mLocationManager.getLastKnownLocation(provider);
            }
        } catch (SecurityException ex) {
            ORALog.e(ex.getMessage(), ORABaseConfigSettings.DEBUG.getBoolValue(mModuleId));
        }
        return lastLocation;
    }
}
