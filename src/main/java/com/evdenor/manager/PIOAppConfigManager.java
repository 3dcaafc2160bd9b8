package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * PIOAppConfigManager is used to hold application's basic information
 * like AAID and EDTI etc. It also holds information related to customizations made by the user
 */
enum PIOAppConfigManager implements PIOContextProviderListener {
    /**
     * Single enum instance. init must run before any getter or setter, because mPersistenceManager
     * stays null until then.
     */
    INSTANCE;

    private Context mContext;

    //Persistence manager
    private EvdeNorPersistenceManager mPersistenceManager;

    /**
     * Initialize this app configuration manager
     */
    public void init(final Context pContext) {
        // Calling init again replaces the context and the persistence manager.
        mContext = pContext;
        mPersistenceManager = new EvdeNorPersistenceManager(pContext);
    }

    @Override
    public Map<String, String> provideContext(PIOContextType contextType) {
        // CRASH_REPORT and any other unhandled type yield null, so callers must handle a null map.
        Map<String, String> context = null;
        switch (contextType) {
            case REGISTER:
                context = getRegistrationContext();
                break;
            case CRASH_REPORT:
                context = getCrashReportContext();
                break;
            default:
                break;
        }
        return context;
    }

    /**
     * A key is added only when its stored value is non-empty, so the map can be empty but is never
     * null. For example, with only an EDTI stored, the result is {edti=...}.
     */
    private Map<String, String> getRegistrationContext() {
        Map<String, String> context = new HashMap<>();
        if (!TextUtils.isEmpty(getAdvertisingID())) {
            context.put("adid", getAdvertisingID());
        }
        if (!TextUtils.isEmpty(getExternalDeviceTrackingID())) {
            context.put("edti", getExternalDeviceTrackingID());
        }
        return context;
    }

    private Map<String, String> getCrashReportContext() {
        return null;
    }

    /**
     * Get external device tracking id (EDTI).
     *
     * @return external device tracking id
     */
    public String getExternalDeviceTrackingID() {
        // Must use the same key as setExternalDeviceTrackingID; renaming only one side loses the
        // stored value.
        return mPersistenceManager.getString("orcl_edti");
    }

    /**
     * Set external device tracking id
     *
     * @param pEDTI external device tracking id
     */
    public void setExternalDeviceTrackingID(final String pEDTI) {
        mPersistenceManager.putString("orcl_edti", pEDTI);
    }

    /**
     * Get advertising id (AAID)
     *
     * @return advertising id
     */
    public String getAdvertisingID() {
        // Same key as setAdvertisingID and as the "adid" entry in the registration context.
        return mPersistenceManager.getString("orcl_adid");
    }

    /**
     * Set advertising id (AAID)
     *
     * @param pAAID advertising id (AAID)
     */
    public void setAdvertisingID(final String pAAID) {
        mPersistenceManager.putString("orcl_adid", pAAID);
    }


    /**
     * Set whether notifications are stacked
     *
     * @param pIsNotificationsStacked true is notifications should be stacked
     */
    public void setNotificationsStacked(final boolean pIsNotificationsStacked) {
        mPersistenceManager.putBoolean("stack_notifications", pIsNotificationsStacked);
    }

    /**
     * Get whether notifications are stacked
     *
     * @return true if notifications are stacked/grouped
     */
    public boolean getNotificationStacked() {
        // Reads the key written by setNotificationsStacked.
        return mPersistenceManager.getBoolean("stack_notifications");
    }

    /**
     * Get notification count
     *
     * @return notification count
     */
    public int getNotificationCount() {
        return mPersistenceManager.getInt("notification_count");
    }

    /**
     * Set notification count
     *
     * @param pNotificationCount notification count
     */
    public void setNotificationCount(final int pNotificationCount) {
        mPersistenceManager.putInt("notification_count", pNotificationCount);
    }

    /**
     * Set the default small icon resource id for notification
     *
     * @param pResourceId the resource id
     */
    public void setSmallDefaultIcon(final int pResourceId) {
        mPersistenceManager.putInt("small_icon_res", pResourceId);
    }

    /**
     * Get default small icon resource id
     *
     * @return default small icon resource id
     */
    public int getDefaultSmallIcon() {
        // The small and large icon ids use separate keys; each getter must match its own setter.
        return mPersistenceManager.getInt("small_icon_res");
    }

    /**
     * Get default large icon resource id
     *
     * @return default large icon resource id
     */
    public int getDefaultLargeIcon() {
        return mPersistenceManager.getInt("large_icon_res");
    }

    /**
     * Set default large icon resource id
     *
     * @param pResourceId default large icon resource id
     */
    public void setDefaultLargeIcon(final int pResourceId) {
        mPersistenceManager.putInt("large_icon_res", pResourceId);
    }

    /**
     * Kept in the persistence manager rather than in memory, unlike the flag in
     * PIOAppLifecycleManager.
     */
    public boolean getIsBroadcastRegistered() {
        return mPersistenceManager.getBoolean("broadcast_registered_key");
    }

    public void setIsBroadcastRegistered(boolean isBroadcastRegistered) {
        mPersistenceManager.putBoolean("broadcast_registered_key", isBroadcastRegistered);
    }
}
