package com.evdenor.manager;

/**
 * Used only for network syncs; a local setBadgeCount never calls either method.
 */
public interface PIOBadgeSyncListener {

    /**
     * Method will be invoked if badge sync is successful over the network
     * @param response the success response
     */
    void onBadgeSyncedSuccess(String response);

    /**
     * Method will be invoked if badge sync is failed over the network
     * @param response the failure response
     */
    void onBadgeSyncedFailure(String response);
}
