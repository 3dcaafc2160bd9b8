/*
 * Coordinates registering and unregistering this device with the push backend. init wires the
 * singleton once: it detects a notification service (GCM through Google Play services, else ADM),
 * subscribes to request results and tracked events, and builds the ordered list of context
 * providers. registerApp merges each provider's REGISTER map and requires a device token under
 * "dt". It sends only when the payload, with its volatile location fields set aside, differs from
 * the saved one or enough hours have passed. The saved payload and the last registration time live
 * in the persistence manager. Results come back through onSuccess and onFailure, routed by the
 * request's tag, "registration" or "unregister".
 */
package com.evdenor.manager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.evdenor.manager.tasks.EvdeNorListener;
import com.evdenor.manager.tasks.EvdeNorNotificationServiceDiscoveryListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enum singleton, so every field below is shared across the process; init must run before the
 * other methods, because mContext, mPersistenceManager and mRegistrationRequestManager start null.
 */
enum PIORegistrationManager implements PIORequestCompletionListener, PIOEventManager.PIOEventListener {
    INSTANCE;
    private PIORegistrationRequestManager mRegistrationRequestManager;
    /**
     * Providers are asked in list order, and each map is merged with putAll, so on a duplicate key
     * the later provider's value wins.
     */
    private List<PIOContextProviderListener> mContextProviders = new ArrayList<>();
    /**
     * Rebuilt on every registerApp; it is both what gets sent and what gets saved for the next
     * change check.
     */
    private HashMap<String, String> mRegistrationContexts = new HashMap<>();
    private HashMap<String, String> mUnregistrationContexts = new HashMap<>();
    private Context mContext;
    private PIOCompletionListener mUnregistrationListener;
    private EvdeNorBroadcastReceiver mRetryReceiver;
    private EvdeNorNotificationServiceDiscoveryListener mNotificationServiceDiscoveryListener;
    private EvdeNorPersistenceManager mPersistenceManager;
    private EvdeNorListener mEvdeNorListener;
    private boolean mIsNotificationServiceDetected;

    void init(final Context context) {
        // Only the first call does any work, so later calls are no-ops and the first context
        // supplied stays in use.
        if (mContext == null) {
            mContext = context;
            mPersistenceManager = new EvdeNorPersistenceManager(context);
            PIOConfigurationManager.INSTANCE.init(context);

            // Detect notification services if the push provider is not set
            // or detection has not been done before
            if (TextUtils.isEmpty(PIOConfigurationManager.INSTANCE.getNotificationService()) ||
                    !mIsNotificationServiceDetected) {
                // This body runs once and the flag starts false, so detection always runs on that
                // first init.
                detectNotificationService();

                mIsNotificationServiceDetected = true;
            }

            // Registering this enum as the completion listener routes every result from
            // PIORegistrationRequestManager.onResponse to onSuccess and onFailure below.
            mRegistrationRequestManager = PIORegistrationRequestManager.getInstance();
            mRegistrationRequestManager.init(mContext);
            mRegistrationRequestManager.registerCompletionListener(this);
            // Guard against adding the providers a second time.
            if (mContextProviders.isEmpty()) {
                registerContextProviders();
            }

            // Lets app-open events restart registration through onEventTracked.
            PIOEventManager.INSTANCE.registerEventListener(this);
        }
    }

    void registerEvdeNorListener(EvdeNorListener listener) {
        mEvdeNorListener = listener;
    }

    /**
     * The listener is one-shot: notifyEvdeNorListener clears it after a single result.
     */
    private void unregisterEvdeNorListener() {
        mEvdeNorListener = null;
    }

    public void registerEvdeNorNotificationServiceDiscoveryListener(EvdeNorNotificationServiceDiscoveryListener listener) {
        mNotificationServiceDiscoveryListener = listener;
        // Detection already ran in init, so it runs again for this listener to hear the result.
        detectNotificationService();
    }

    private void detectNotificationService() {

        PIOLogger.d("PIORegM dNS Detecting notification service...");
        // -999 marks that the availability check never ran because the library class was absent,
        // and getNotifServicesErrorReason then leaves out the GCM key.
        int gcmSupportCode = -999;

        // Detect presence of GCM
        try {
            // Throws ClassNotFoundException when the library is not on the classpath, which skips
            // to the ADM probe.
            Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");

            // Get notifyServicesResultCode and log results
            gcmSupportCode = GoogleApiAvailability
                    .getInstance()
                    .isGooglePlayServicesAvailable(mContext);
            PIOLogger.v("PIORegM dNS gcm " + gcmSupportCode);

            // Returning here skips the ADM probe; any other result code falls through to it.
            if (gcmSupportCode == ConnectionResult.SUCCESS) {
                PIOLogger.d("PIORegM dNS Google Play Services found");
                PIOConfigurationManager.INSTANCE.setNotificationService("GCM");
                if (mNotificationServiceDiscoveryListener != null) {
                    mNotificationServiceDiscoveryListener.onNotificationServiceAvailable("GCM");
                }
                return;
            } else {
                PIOLogger.w("PIORegM dNS Google Play services library not found: " + gcmSupportCode);
            }

        } catch (ClassNotFoundException e) {
            // The Google Play services library is missing from the app's dependencies
            PIOLogger.e("PIORegM dNS Google Play services library not found.");
            PIOLogger.e("PIORegM dNS This library is a required dependency as of EvdeNor SDK 2.11.0");
        }

        PIOLogger.w("PIORegM dNS Google Play services not found. Trying ADM.");

        // no GCM, try ADM.
        try {
            // Only checks that the ADM receive permission is defined on the device;
            // NameNotFoundException means it is not.
            mContext.getPackageManager().getPermissionInfo("com.amazon.device.messaging.permission.RECEIVE", 0);
            PIOLogger.d("PIORegM dNS Device has 'com.amazon.device.messaging.permission.RECEIVE' permission defined, using ADM for notification service.");
            PIOConfigurationManager.INSTANCE.setNotificationService("ADM");

            if (mNotificationServiceDiscoveryListener != null) {
                mNotificationServiceDiscoveryListener.onNotificationServiceAvailable("ADM");
            }

        } catch (PackageManager.NameNotFoundException e) {
            // Amazon Device Messaging is not installed on the device.
            PIOLogger.w("PIORegM dNS ADM not found.");

            PIOLogger.w("PIORegM dNS Device supports no known notification services.");
            // When neither service is found, setNotificationService is not called, so any value
            // stored earlier stays.
            if (mNotificationServiceDiscoveryListener != null) {
                Bundle bundle = getNotifServicesErrorReason(gcmSupportCode, 1);
                mNotificationServiceDiscoveryListener.onNotificationServicesUnavailable(bundle);
            }
        }
    }

    /**
     * Gets notification services error reason
     */
    private Bundle getNotifServicesErrorReason(int gcmErrorCode, int admErrorCode) {
        Bundle bundle = new Bundle();

        // Example: Play services reports a nonzero code such as 1, giving {GCM: 1, ADM: 1}; with
        // the library absent the bundle is just {ADM: 1}, since the only caller always passes 1
        // for ADM.
        if (gcmErrorCode != -999) {
            bundle.putInt("GCM", gcmErrorCode);
        }

        bundle.putInt("ADM", admErrorCode);

        return bundle;
    }

    // Checks if registration is required and register the app immediately
    void registerApp() {
        PIOLogger.v("PIORegM rA");

        // Runs first so that both the token check and the change check see fresh provider data.
        populateRegistrationData();

        PIOLogger.v("PIORegM rA data added");

        // Proceed only if device token is available
        if (isDeviceTokenAvailable()) {
            boolean readyForRegistration;

            // Proceed only if registration criteria is met
            readyForRegistration = isReadyForRegistration();

            if (readyForRegistration) {
                PIOLogger.v("PIORegM rA ready for registration..");

                // Saved before sending so the next call compares against it; onFailure deletes it
                // again, so a failed attempt counts as a change next time.
                JSONObject payloadJson = new JSONObject(mRegistrationContexts);
                PIOLogger.v("PIORegM rA saving payload: " + payloadJson);
                saveRequestPayload(payloadJson.toString());

                Map<String, String> requestParams = new HashMap<>();
                // The server gets the merged map as a URL-encoded query string, while the local
                // copy is kept as JSON.
                requestParams.put("payload",
                        PIOCommonUtils.mapToUrlQueryString(mRegistrationContexts, false));
                requestParams.put("registration_type",
                        "registration");

                // This tag comes back as the response extra and picks the branch in onSuccess and
                // onFailure.
                requestParams.put("httpRequestExtraData", "registration");

                mRegistrationRequestManager.sendRequest(requestParams);
            } else {
                PIOLogger.v("PIORegM rA Skipping registration");

                // Nothing needs sending, so the pending listener hears success at once.
                notifyEvdeNorListener(true, null);
            }
        } else {
            PIOLogger.v("PIORegM rA Device Token Unavailable");

            notifyEvdeNorListener(false, "Device Token Unavailable");
        }
    }

    // Initiates unregister app call
    void unregisterApp(boolean isDevAccountSwitched, PIOCompletionListener listener) {
        // Unlike registerApp, there is no token or change check here, and the request is always
        // sent.
        populateUnregistrationData();

        // Set the reason to switch if applicable
        if (isDevAccountSwitched) {
            mUnregistrationContexts.put(EvdeNorConstants.UNREGISTER_REASON,
                    EvdeNorConstants.UNREGISTER_REASON_SWITCH);
        }

        // A null listener keeps whichever listener an earlier call left.
        if (listener != null) {
            mUnregistrationListener = listener;
        }

        // Send request to unregister app
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("payload",
                PIOCommonUtils.mapToUrlQueryString(mUnregistrationContexts, false));
        requestParams.put("registration_type",
                "unregister");

        requestParams.put("httpRequestExtraData", "unregister");

        mRegistrationRequestManager.sendRequest(requestParams);
    }

    // Schedules registration, optionally requesting location updates first
    void scheduleRegistration(boolean shouldForceRequestLocation) {
        if (shouldForceRequestLocation) {
            // Request location before scheduling registration
            PIOLocationManager.INSTANCE.requestLocationUpdates();
        }

        // This does not send the backend registration; it only starts the notification-service
        // registration.
        registerWithNotificationService();
    }

    private void registerWithNotificationService() {
        String senderId = PIOConfigurationManager.INSTANCE.getProjectId();

        String notificationService = PIOConfigurationManager.INSTANCE.getNotificationService();

        // Empty means detection found no service.
        if (TextUtils.isEmpty(notificationService)) {
            PIOLogger.v("PIORegM rWNS No supported notification service was detected, skipping registration.");

            return;
        }

        PIOLogger.v(String.format("PIORegM rWNS Registering device with '%s' servers...", notificationService));

        // A new receiver instance is created and registered on every call, in place of the last.
        if (mRetryReceiver != null) mContext.unregisterReceiver(mRetryReceiver);
        mRetryReceiver = new EvdeNorBroadcastReceiver();

        // The category is the package name, so only retry intents that carry it match.
        IntentFilter retryIntentFilter = new IntentFilter("com.evdenor.manager.push.intent.RETRY");
        retryIntentFilter.addCategory(mContext.getPackageName());

        // Handle retry intents; from Android 13 on, a receiver of a non-system action says
        // whether other apps may reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mRetryReceiver, retryIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mRetryReceiver, retryIntentFilter);
        }

        // Register services according to the notification service
        if ("GCM".equalsIgnoreCase(notificationService)) {
            // Create intent to fetch registration ID
            Intent lIntent = new Intent(mContext, PIOGCMRegistrationIntentService.class);
            // sender : Project ID
            lIntent.putExtra("sender", senderId);

            // app    : The application pending intent
            lIntent.putExtra("app", PendingIntent.getBroadcast(
                    mContext, 0, new Intent(), PIOCommonUtils.PENDING_INTENT_IMMUTABLE));

            // Writes back the same project ID that was just read.
            PIOConfigurationManager.INSTANCE.setProjectId(senderId);

            // JobIntentService expects one consistent job ID for each service class, so the
            // constant is reused on every call.
            JobIntentService.enqueueWork(mContext,
                    PIOGCMRegistrationIntentService.class,
                    EvdeNorConstants.PIO_GCM_REG_INTENT_SERVICE_JOB_ID,
                    lIntent);


            // Reached only in the GCM branch; for ADM nothing beyond the retry receiver is set up
            // here.
            PIODeviceProfiler.INSTANCE.init(mContext);
            PIOLogger.i("PIORegM rWNS Your EvdeNor Device ID is: " + PIODeviceProfiler.INSTANCE.getUUID());
        }
    }

    // Checks if device token is available
    private boolean isDeviceTokenAvailable() {
        String deviceToken = null;

        // Check if we have registration context
        if (mRegistrationContexts != null) {
            // If yes, check if it contains a dt. Null check included
            if (mRegistrationContexts.containsKey("dt")) {
                deviceToken = mRegistrationContexts.get("dt");
            }
        }

        PIOLogger.v("PIORegM iDTA dt: " + deviceToken);

        // Counts as available only when some provider put a non-empty "dt".
        return !TextUtils.isEmpty(deviceToken);
    }

    // Registration criteria is met when a) Registration has not been done yet b) 12 hours have passed
    // since last reg call c) Registration data has changed
    private boolean isReadyForRegistration() {
        boolean result;

        boolean payloadChanged = hasRequestPayloadChanged();
        PIOLogger.v("PIORegM iRFR hRPC: " + payloadChanged);

        boolean isTimeForRegistration = isTimeForRegistration();
        PIOLogger.v("PIORegM iRFR iTFR: " + isTimeForRegistration);

        // Either condition is enough; for example, an unchanged payload with the interval elapsed
        // still gives true.
        result = payloadChanged || isTimeForRegistration;

        return result;
    }

    // Populates registration data from registered context providers
    void populateRegistrationData() {
        PIOLogger.v("PIORegM pRD");

        if (mRegistrationContexts != null) {
            // Cleared so that keys a provider no longer supplies do not linger from the last call.
            mRegistrationContexts.clear();
        }

        Map<String, String> tempMap;
        PIOLogger.v("PIORegM pRD dumping reg data..");
        for (PIOContextProviderListener listener : mContextProviders) {
            tempMap = listener.provideContext(PIOContextType.REGISTER);

            // Providers that return null are skipped.
            if (tempMap != null) {
                PIOCommonUtils.dumpMap(tempMap);
                mRegistrationContexts.putAll(tempMap);
            }
        }
    }

    // Populates unregistration data from registered context providers
    void populateUnregistrationData() {
        PIOLogger.v("PIORegM pUD");

        if (mUnregistrationContexts != null) {
            mUnregistrationContexts.clear();
        }

        Map<String, String> tempMap;
        PIOLogger.v("PIORegM pUD dumping unreg data..");
        for (PIOContextProviderListener listener : mContextProviders) {
            tempMap = listener.provideContext(PIOContextType.UNREGISTER);
            if (tempMap != null) {
                PIOCommonUtils.dumpMap(tempMap);
                mUnregistrationContexts.putAll(tempMap);
            }
        }
    }

    // Create list of data providers
    void registerContextProviders() {
        // The location, user and notification managers are initialized with the context before
        // being added, so it must exist.
        if (mContext == null) {
            PIOLogger.w("PIORM rCP Context missing.. call init");
            return;
        }

        mContextProviders.add(PIOCategoryManager.INSTANCE);
        mContextProviders.add(PIOPreferenceManager.INSTANCE);
        mContextProviders.add(PIODeviceProfiler.INSTANCE);
        mContextProviders.add(PIOAppConfigManager.INSTANCE);
        mContextProviders.add(PIOConfigurationManager.INSTANCE);

        PIOLocationManager.INSTANCE.init(mContext);
        mContextProviders.add(PIOLocationManager.INSTANCE);

        PIOUserManager.INSTANCE.init(mContext);
        mContextProviders.add(PIOUserManager.INSTANCE);

        PIONotificationManager.INSTANCE.init(mContext);
        mContextProviders.add(PIONotificationManager.INSTANCE);
    }

    // Public completion callback
    private void notifyEvdeNorListener(boolean isSuccess, String message) {
        // With no listener set, the result is dropped.
        if (mEvdeNorListener != null) {
            if (isSuccess) {
                mEvdeNorListener.onEvdeNorSuccess();
            } else {
                mEvdeNorListener.onEvdeNorError(message);
            }

            // Remove reference
            unregisterEvdeNorListener();
        }
    }

    // Completion callback
    private void notifyUnregistrationListener(boolean isSuccess, String message) {
        // Unlike the EvdeNor listener, this one is kept after notifying.
        if (mUnregistrationListener != null) {
            if (isSuccess) {
                mUnregistrationListener.onSuccess(null);
            } else {
                mUnregistrationListener.onFailure(message);
            }
        }
    }

    @Override
    public void onSuccess(PIOInternalResponse response) {
        // The extra carries the request's httpRequestExtraData tag; PIORequestManager.send copies
        // it explicitly for the offline response.
        String responseType = response.getExtra();

        if (!TextUtils.isEmpty(responseType)) {
            if (responseType.equalsIgnoreCase("registration")) {
                PIOLogger.i("PIORegM oS Registration Successful. Response: " + response.getResponse());

                // This timestamp restarts the interval that isTimeForRegistration measures.
                mPersistenceManager.putLong("last_registration_time_in_millis",
                        System.currentTimeMillis());

                notifyEvdeNorListener(true, null);
            } else if (responseType.equalsIgnoreCase("unregister")) {
                PIOLogger.i("PIORegM oS Unregistration Successful. Response: " + response.getResponse());
                // The device is gone from the server, so the next registerApp must send again.
                removeSavedRequestPayload();

                notifyUnregistrationListener(true, null);
            }
        } else {
            // An untagged response is reported as a success to the EvdeNor listener.
            notifyEvdeNorListener(true, null);
        }
    }

    @Override
    public void onFailure(PIOInternalResponse response) {
        String responseType = response.getExtra();

        if (!TextUtils.isEmpty(responseType)) {
            if (responseType.equalsIgnoreCase("registration")) {
                PIOLogger.i("PIORegM oF Registration failed. Response: " + response.getResponse());
                // Dropping the saved payload makes the next registerApp send again; this branch
                // also runs for the offline response with code -1.
                removeSavedRequestPayload();

                notifyEvdeNorListener(false, response.getResponse());
            } else if (responseType.equalsIgnoreCase("unregister")) {
                PIOLogger.i("PIORegM oF Unregistration failed. Response: " + response.getResponse());

                notifyUnregistrationListener(false, response.getResponse());
            }
        } else {
            notifyEvdeNorListener(false, response.getResponse());
        }
    }

    @Override
    public void onEventTracked(PIOEvent event) {
        PIOLogger.v("PIORegM oET " + event);

        // Events before configuration, null events and all other event names are ignored.
        if (PIOConfigurationManager.INSTANCE.isConfigured() && event != null) {
            String eventName = event.getEventName();
            switch (eventName) {
                case "$PushAppOpen":
                case "$ExplicitAppOpen":
                case "$DeepLinkAppOpen":
                    // false means no fresh location request is made first.
                    scheduleRegistration(false);
                    break;
            }
        }
    }

    private boolean isTimeForRegistration() {
        boolean isTimeForRegistration = false;

        long currentTimeInMillis = System.currentTimeMillis();
        long lastRegTimeInMillis = mPersistenceManager.getLong("last_registration_time_in_millis", 0);

        // Whole hours, truncated: 90 minutes is 5,400,000 ms, then 5400 s, then 1 hour. With no
        // stored time the default 0 makes diff enormous, so the first registration is always due.
        long diff = (currentTimeInMillis - lastRegTimeInMillis) / 1000L / 3600;

        PIOLogger.v("PIORegM iTFR diff: " + diff);

        if (diff >= EvdeNorConstants.MAX_REG_INTERVAL_IN_HOURS) {
            isTimeForRegistration = true;
        }

        return isTimeForRegistration;
    }

    @SuppressWarnings("ConstantConditions")
    private boolean hasRequestPayloadChanged() {
        boolean isChanged = false;

        try {
            // A copy, so removing the location keys leaves mRegistrationContexts intact for
            // sending.
            HashMap<String, String> newRequestPayload = new HashMap<>(mRegistrationContexts);
            String savedPayloadStr = getSavedRequestPayload();

            // No previous payload. Return true to perform registration
            if (TextUtils.isEmpty(savedPayloadStr)) {
                PIOLogger.v("PIORegM hRPC No previous request payload found");
                return true;
            }

            // We have previous payload. Convert it to map
            HashMap<String, String> oldRequestPayload = PIOCommonUtils.jsonToMap(savedPayloadStr);

            // Remove location params from both since location is compared separately
            String newLat = newRequestPayload.remove("lat");
            String newLon = newRequestPayload.remove("lon");
            newRequestPayload.remove("alt");
            newRequestPayload.remove("acc");

            // Remove location timestamp since it will always have a new time value
            newRequestPayload.remove("lt");

            // The same keys are removed from the old map so that equals compares only the
            // remaining fields.
            String oldLat = oldRequestPayload.remove("lat");
            String oldLon = oldRequestPayload.remove("lon");
            oldRequestPayload.remove("alt");
            oldRequestPayload.remove("acc");
            oldRequestPayload.remove("lt");

            boolean isLocationChanged = hasLocationChanged(oldLat, oldLon, newLat, newLon);
            PIOLogger.v("PIORegM hRPC hasLocationChanged: " + isLocationChanged);

            // Compare location separately and other data separately
            // In case of any difference in request payload, perform registration
            isChanged = !newRequestPayload.equals(oldRequestPayload) || isLocationChanged;
        } catch (JSONException | NullPointerException e) {
            PIOLogger.v("PIORegM hRPC " + e.getMessage());
            // Any failure leans toward registering.
            isChanged = true;
        }

        return isChanged;
    }

    private boolean hasLocationChanged(String oldLatStr, String oldLongStr, String newLatStr, String newLongStr) {
        boolean locationChanged = false;

        PIOLogger.v("PIORegM hLC oLat: " + oldLatStr);
        PIOLogger.v("PIORegM hLC nLat: " + newLatStr);
        PIOLogger.v("PIORegM hLC oLng: " + oldLongStr);
        PIOLogger.v("PIORegM hLC nLng: " + newLongStr);

        // Compare old and new location.
        if (TextUtils.isEmpty(oldLatStr) || TextUtils.isEmpty(oldLongStr)) { // No previous location values found
            // With no saved coordinates, a change is reported only when both new coordinates are
            // present.
            if (!TextUtils.isEmpty(newLatStr) && !TextUtils.isEmpty(newLongStr)) { // new location values found
                // Previous location not found, but current location found.
                locationChanged = true;

                PIOLogger.v("PIORegM hLC Possible location change");
            } else { // both old and new location absent
                locationChanged = false;

                PIOLogger.v("PIORegM hLC Unable to determine location change");
            }
        } else {
            // Both saved coordinates are non-empty on this branch.
            double savedLat = Double.parseDouble(oldLatStr);
            double savedLong = Double.parseDouble(oldLongStr);
            double currentLat = Double.parseDouble(newLatStr);
            double currentLong = Double.parseDouble(newLongStr);

            float[] results = new float[4];
            try {
                // distanceBetween writes the distance in meters into results[0].
                Location.distanceBetween(savedLat, savedLong, currentLat, currentLong, results);
                float distance = results[0];
                PIOLogger.v("PIORegM hLC Location change distance: " + distance + "m");

                // Distance reaching the threshold qualifies for the next registration call.
                locationChanged = distance >= EvdeNorConstants.MAX_REG_GEOFENCE_RADIUS_IN_METERS;
            } catch (IllegalArgumentException e) {
                // bad location found
                PIOLogger.v("PIORegM hLC " + e.getMessage());
                // A bad location counts as a change, so registration goes ahead.
                locationChanged = true;
            }
        }

        return locationChanged;
    }

    /**
     * Sets last registration time to 0 so that registration gets scheduled next time registration is attempted
     */
    void resetLastRegistrationTime() {
        // With 0 stored, isTimeForRegistration measures from the epoch, so the next registerApp
        // passes the interval test.
        mPersistenceManager.putLong("last_registration_time_in_millis", 0);
    }

    private String getSavedRequestPayload() {
        return mPersistenceManager.getString("registration_request_payload");
    }

    private boolean saveRequestPayload(@NonNull String requestPayload) {
        // Stored under the same key that getSavedRequestPayload reads and
        // removeSavedRequestPayload deletes.
        return mPersistenceManager.putString("registration_request_payload", requestPayload);
    }

    private boolean removeSavedRequestPayload() {
        return mPersistenceManager.remove("registration_request_payload");
    }

}
