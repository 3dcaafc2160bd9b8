/*
 * Supplies device location and location-permission state to registration and event context, and
 * takes a one-shot location fix. init must run first so the context and LocationManager are set.
 * requestLocationUpdates checks which location permissions the manifest declares. It then either
 * launches PIOPermissionsActivity to ask for them or registers this listener on every provider.
 * The first fix delivered to onLocationChanged is cached in mLocation and all updates are removed.
 * getRegistrationContext reads that cache, or the providers' last known fixes when it is empty,
 * and adds a permission flag.
 */
package com.evdenor.manager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

enum PIOLocationManager implements PIOContextProviderListener, LocationListener {

    /**
     * Single instance; its fields are process-wide state set by init and by listener callbacks.
     */
    INSTANCE;

    private Context mContext;
    private LocationManager mLocationManager;
    /**
     * Once set, by onLocationChanged or by the last-known scan, this fix is reused and the scan is
     * skipped; later registrations report it until onLocationChanged replaces it.
     */
    private Location mLocation;

    void init(final Context context) {
        mContext = context;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public Map<String, String> provideContext(PIOContextType contextType) {

        Map<String, String> context;
        // Only EVENT and REGISTER get location data; any other type returns null.
        switch (contextType) {
            case EVENT:
            case REGISTER:
                context = getRegistrationContext();
                break;
            default:
                context = null;
                break;
        }
        return context;
    }

    @SuppressLint("MissingPermission")
    private Map<String, String> getRegistrationContext() {
        // This also guards mLocationManager, since init sets both together.
        if (mContext == null) {
            PIOLogger.w("PIOLocM gRC context is null, call init first.");
            return null;
        }

        Map<String, String> context = new HashMap<>();

        if (PIOConfigurationManager.INSTANCE.isUsingLocationForRegistration()) {
            if (mLocation == null) {
                try {
                    // getProviders(false) lists providers whether or not they are enabled; a
                    // SecurityException from any one ends the scan, keeping whatever fix was found
                    // before it.
                    List<String> locationProviders = mLocationManager.getProviders(false);
                    if (locationProviders != null) {
                        for (String locationProvider : locationProviders) {
                            // Each provider's fix replaces the previous one, so the value kept is
                            // the last fix found; a provider without one keeps it.
                            Location lastKnown = mLocationManager.getLastKnownLocation(locationProvider);
                            if (lastKnown != null) mLocation = lastKnown;
                        }
                    }
                } catch (SecurityException e) {
                    PIOLogger.w("PIOLocM gRC Requested Last Known Location without permission:  " + e.getMessage());
                }
            }

            // Each value is a decimal string: lat and lon in degrees, acc and alt in metres, and
            // lt the fix time in milliseconds since the epoch.
            if (mLocation != null) {
                context.put("lat", String.valueOf(mLocation.getLatitude()));
                context.put("lon", String.valueOf(mLocation.getLongitude()));
                context.put("acc", String.valueOf(mLocation.getAccuracy()));
                context.put("alt", String.valueOf(mLocation.getAltitude()));
                context.put("lt", String.valueOf(mLocation.getTime()));
            }
        }

        // send app level location permission flag
        if ((PIOCommonUtils.hasPermission(mContext, PIOPermission.LOCATION_FINE)
                || PIOCommonUtils.hasPermission(mContext, PIOPermission.LOCATION_COARSE))) {

            // above Android 9 the flag depends on whether background location is granted
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                if (PIOCommonUtils.hasPermission(mContext, PIOPermission.LOCATION_BACKGROUND)) {
                    context.put("loc", "A");
                } else {
                    context.put("loc", "W");
                }
            } else {
                context.put("loc", "A");
            }

        } else {
            // Together with the branches above, the flag reads N with neither fine nor coarse
            // granted, W for foreground-only access on API 29 and up, and A otherwise.
            context.put("loc", "N");
        }

        return context;
    }

    void requestLocationUpdates() {
        PIOLogger.v("PIOLocM sLFLU Android Version: " + Build.VERSION.SDK_INT);

        // Below API 23 this does nothing: it neither requests permission nor listens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            String[] declaredLocationPermissions = getLocationPermissionDeclaredInManifest();
            // The array is null only when init has not run; otherwise it always has two slots,
            // either of which may be null.
            if (declaredLocationPermissions == null || declaredLocationPermissions.length <= 0) {
                PIOLogger.v("PIOLocM rLU Location permission(s) not defined in Manifest");
                return;
            }

            // Slot 0 holds the coarse or fine permission and slot 1 the background one.
            final String fgPermission = declaredLocationPermissions[0];
            final String bgPermission = declaredLocationPermissions[1];
            if (TextUtils.isEmpty(fgPermission)) {
                PIOLogger.v("PIOLocM rLU Coarse/Fine Location permission(s) not defined in Manifest");
                return;
            }

            // With the foreground permission granted, listening starts even without background
            // access. Without it, on API 29 and up with background declared, both are requested
            // together unless background is already granted, in which case it listens anyway. In
            // every other case only the foreground permission is requested.
            if (!PIOCommonUtils.hasPermission(mContext, fgPermission)) {
                if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.P) && !TextUtils.isEmpty(bgPermission)) {

                    if (!PIOCommonUtils.hasPermission(mContext, bgPermission)) {
                        PIOLogger.v("PIOLocM rLU Requesting location permissions now...");
                        requestPermission(new String[]{fgPermission, bgPermission});
                    } else {
                        startListeningForLocationUpdate();
                    }

                } else {
                    PIOLogger.v("PIOLocM rLU Requesting coarse/fine permission now...");
                    requestPermission(new String[]{fgPermission});
                }

            } else {
                startListeningForLocationUpdate();
            }
        }
    }

    /**
     * The array goes in the "permission" extra. FLAG_ACTIVITY_NEW_TASK is required when an
     * activity is started from a context that is not an Activity.
     */
    void requestPermission(String[] permissions) {

        Intent intent = new Intent(mContext, PIOPermissionsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("permission", permissions);

        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            PIOLogger.v("PIOLocM rLU Permissions Activity not found:  " + e.getMessage());
        }
    }

    private String[] getLocationPermissionDeclaredInManifest() {
        // If both coarse and fine are listed, slot 0 holds whichever appears later in the
        // requested-permissions list, since each match overwrites it. A failed package lookup
        // leaves both slots null, which the caller treats as no foreground permission.
        String[] declaredLocationPermissions = new String[2];

        if (mContext == null) {
            PIOLogger.d("PIOCU iPD context is null");
            return null;
        }

        PackageManager packageManager = mContext.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo != null) {
                String[] declaredPermissions = packageInfo.requestedPermissions;
                PIOCommonUtils.dumpArray(declaredPermissions);

                if (declaredPermissions != null && declaredPermissions.length > 0) {

                    for (String declaredPermission : declaredPermissions) {
                        if (declaredPermission.equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            declaredLocationPermissions[0] = Manifest.permission.ACCESS_COARSE_LOCATION;
                        }

                        if (declaredPermission.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            declaredLocationPermissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;
                        }

                        if (declaredPermission.equalsIgnoreCase(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                            declaredLocationPermissions[1] = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            PIOLogger.e("PIOCU iPD Error listing permissions for package: " + mContext.getPackageName());
            PIOLogger.e("PIOCU iPD " + e.getMessage());
        }

        return declaredLocationPermissions;
    }

    @SuppressLint("MissingPermission")
    void startListeningForLocationUpdate() {
        try {
            // Registers on every provider, enabled or not, with zero minimum time and distance.
            // Callbacks arrive on the main looper, so the calling thread needs no looper of its
            // own. A SecurityException on one provider stops the loop, leaving later providers
            // unregistered.
            List<String> locationProviders = mLocationManager.getProviders(false);
            if (locationProviders != null) {
                for (String locationProvider : locationProviders) {
                    mLocationManager.requestLocationUpdates(locationProvider, 0, 0.0f, this, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            PIOLogger.i("PIOLocM sLFLU Requested location without permission:  " + e.getMessage());
        }
    }

    @SuppressLint("MissingPermission")
    void stopListeningForLocationUpdates() {
        if (mLocationManager != null) {
            try {
                // removeUpdates unregisters this listener from all providers at once.
                mLocationManager.removeUpdates(this);
            } catch (IllegalArgumentException e) {
                PIOLogger.v("PIOLocM stLFLU listener is null");
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Taking the first fix from any provider and then unregistering makes listening one-shot.
        PIOLogger.i("PIOLocM oLC Location: " + location.toString());
        mLocation = location;
        stopListeningForLocationUpdates();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}
}
