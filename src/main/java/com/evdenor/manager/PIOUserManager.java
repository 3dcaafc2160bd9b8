package com.evdenor.manager;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Manager class to manage internal EvdeNor attributes like
 * internal user id.
 */
enum PIOUserManager implements PIOContextProviderListener {
    INSTANCE;

    private EvdeNorPersistenceManager mPersistenceManager;
    private PIOMessageCenterManager mMessageCenterManager;

    /**
     * Initialize the persistence manager
     *
     * @param context Application context
     */
    void init(Context context) {
        mPersistenceManager = new EvdeNorPersistenceManager(context);
        mMessageCenterManager = PIOMessageCenterManager.getInstance(context);
    }


    @Override
    public Map<String, String> provideContext(PIOContextType contextType) {
        switch (contextType) {
            case EVENT:
                return getEventContext();
            case REGISTER:
                return getRegistrationContext();
            default:
                return null;
        }
    }

    private Map<String, String> getRegistrationContext() {

        Map<String, String> registerContext = new HashMap<>();

        // Get the registered User Id
        registerContext.put("usr", getRegisteredUserId());

        return registerContext;

    }

    private Map<String, String> getEventContext() {

        Map<String, String> eventContext = new HashMap<>();

        // Get the registered User Id
        eventContext.put("usr", getRegisteredUserId());

        return eventContext;
    }


    public void registerUserId(String userId) {
        if (mPersistenceManager != null) {
            mPersistenceManager.putString("user_id", userId);
        }
        // Reset the message Center Context
        if (mMessageCenterManager != null) {
            mMessageCenterManager.resetMessageCenterFetchContext();
        }

    }

    public void unregisterUserId() {

        if (mPersistenceManager != null) {
            // Reset it to null when unregistering.
            mPersistenceManager.putString("user_id", null);
        }
        // Reset the message Center Context
        if (mMessageCenterManager != null) {
            mMessageCenterManager.resetMessageCenterFetchContext();
        }
    }

    /**
     * Function to get the registered User Id
     *
     * @return registered User Id
     */
    public String getRegisteredUserId() {
        String userId = null;
        if (mPersistenceManager != null) {
            userId = mPersistenceManager.getString("user_id");
        }

        return userId;
    }

    /**
     * Function to get the verified User Id
     *
     * @return verified User Id
     */
    public String getVerifiedUserId() {
        String verifiedUserId = null;

        if (mPersistenceManager != null) {
            // Fetch value from persistence store if available
            verifiedUserId = mPersistenceManager.getString("pio_verified_user_id");
        }

        return verifiedUserId;
    }

    /**
     * Function to set the verified User Id
     */
    public void setVerifiedUserId(String verifiedUserId) {
        if (mPersistenceManager != null) {
            mPersistenceManager.putString("pio_verified_user_id", verifiedUserId);
        }
    }
}
