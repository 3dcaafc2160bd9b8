package com.evdenor.manager;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Manages the badging of message center App icon
 */
class PIOBadgeManager implements PIOCompletionListener {

    /**
     * Lazily created singleton with no synchronization; the first caller's context is kept for the
     * life of the instance.
     */
    private static PIOBadgeManager INSTANCE;
    private Context mContext;

    private PIOBadgeSyncListener mBadgeSyncListener;

    //Persistence manager to persist all basic information
    private EvdeNorPersistenceManager mPersistenceManager;

    private int mBadgeCount;
    private boolean mIsForceSetBadge;

    private PIOBadgeRequestManager mBadgeRequestManager;

    /**
     * This instance is the request manager's completion listener, so every sync result comes back
     * through onSuccess or onFailure.
     */
    private PIOBadgeManager(final Context pContext) {
        mContext = pContext;
        mPersistenceManager = new EvdeNorPersistenceManager(pContext);
        mBadgeRequestManager = new PIOBadgeRequestManager();
        mBadgeRequestManager.init(mContext);
        //Register completion listener
        mBadgeRequestManager.registerCompletionListener(this);
    }

    /**
     * Gets instance of {@link PIOBadgeManager}
     *
     * @param pContext the context
     * @return returns instance of {@link PIOBadgeManager}
     */
    public static PIOBadgeManager getInstance(final Context pContext) {
        if (INSTANCE == null) {
            INSTANCE = new PIOBadgeManager(pContext);
        }
        return INSTANCE;
    }

    /**
     * Sets the message center badge count.
     *
     * @param pCount               the message center badge count
     * @param pIsForceSet          whether to set the badge even if it fails on the console
     * @param pIsLocalSet          whether badge sync has to happen over the network or locally
     * @param pPIOBadgeSyncCallback callback to notify whether badge sync has happened over the network
     */
    public void setBadgeCount(final int pCount, final boolean pIsForceSet, final boolean pIsLocalSet, final PIOBadgeSyncListener pPIOBadgeSyncCallback) {

        // A negative count is rejected before the listener and force flag are stored, so the
        // previous ones stay in place.
        if (!isCountValid(pCount)) {
            PIOLogger.d("PIOBM Badge Count value should be greater than or equal to 0");
            return;
        }

        // Only one listener is kept. If setBadgeCount is called again before the first sync
        // returns, both responses go to the newer listener.
        mBadgeSyncListener = pPIOBadgeSyncCallback;

        mIsForceSetBadge = pIsForceSet;

        setBadgeCount(pCount, pIsLocalSet);
    }

    /**
     * Validating the count, if it is less than 0 returns false, as badge count values should be non negative
     *
     * @param pCount remote message center counter value
     * @return true if count is greater than or equal to 0 and false for invalid value
     */
    private boolean isCountValid(int pCount) {
        return (pCount >= 0) ? true : false;
    }

    /**
     * Sets the message center badge count to the given value.
     *
     * @param pCount        the message center badge count
     * @param pShouldUpdate whether badge sync has to happen over the network or locally
     */
    protected void setBadgeCount(final int pCount, final boolean pShouldUpdate) {
        //Badges should be enabled/disabled while sync badge count to the server
        final boolean isBadgingEnabled = isBadgingEnabled();
        PIOMessageCenterManager.getInstance(mContext).isMessageCenterEnabled();

        // Stored even when badging is disabled; a later onSuccess or onFailure shows this latest
        // value.
        mBadgeCount = pCount;
        if (isBadgingEnabled) {
            PIOLogger.d("PIOBM sBC" + isBadgingEnabled + pShouldUpdate);

            //Persist message center badge count
            mPersistenceManager.putInt("msg_center_badge_count", pCount);

            // A local set shows the badge immediately. A network set defers the display to
            // onSuccess, or to onFailure when force-set.
            if (!pShouldUpdate) {
                showBadgeOnAppIcon(pCount);
            } else { //Network trigger to sync badge with remote server
                mBadgeRequestManager.sendRequest(pCount);
            }
        } else {
            PIOLogger.v("Please enable message center badging by using setIsMessageCenterBadgingEnabled() API");
        }
    }

    /**
     * Show badge count on App's Icon
     *
     * @param pCount the message count to be displayed on app icon
     */
    public void showBadgeOnAppIcon(final int pCount) {
        PIOLogger.d("PIOBM SBOAI" + pCount);
        try {
            // Errors from the launcher badge library are logged and dropped.
            ShortcutBadger.applyCount(mContext, pCount);
        } catch (Exception e) {
            PIOLogger.d("PIOBM sBOAI error :" + e.getMessage());
        }
    }

    /**
     * Gets the message center badge count.
     *
     * @return the message center badge count
     */
    public int getBadgeCount() {
        return mPersistenceManager.getInt("msg_center_badge_count");
    }

    /**
     * Check if message center badging enabled.
     *
     * @return true, if message center badging enabled
     */
    public boolean isBadgingEnabled() {
        //By default messageCenterBadgingEnabled is true
        return mPersistenceManager.getBoolean("messageCenterBadgingEnabled", true);
    }

    /**
     * Sets whether message center is badging or not.
     *
     * @param pEnabled the new message center badging enabled
     */
    public void setBadgingEnabled(final boolean pEnabled) {
        mPersistenceManager.putBoolean("messageCenterBadgingEnabled", pEnabled);
    }

    /**
     * Callback method invoked by {@link PIOBadgeRequestManager} if the badge sync network call is success
     *
     * @param response the success response
     */
    @Override
    public void onSuccess(final String response) {
        // Shows the current mBadgeCount, which may be newer than the count this response was for.
        showBadgeOnAppIcon(mBadgeCount);

        mBadgeSyncListener.onBadgeSyncedSuccess(response);
    }

    /**
     * Callback method invoked by {@link PIOBadgeRequestManager} if the badge sync network call is failure
     *
     * @param response the failure response
     */
    @Override
    public void onFailure(final String response) {
        //Update badge count on App icon if force set is true
        if (mIsForceSetBadge) {
            showBadgeOnAppIcon(mBadgeCount);
        }

        mBadgeSyncListener.onBadgeSyncedFailure(response);
    }
}
