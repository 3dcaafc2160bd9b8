package com.evdenor.manager;

/**
 * Tells the app whether a region event was reported.
 */
public interface PIORegionCompletionListener {

    /**
     * @param regionId        the geofence or beacon id
     * @param regionEventType the event reported
     * @param error           null when the server took the event
     */
    void onRegionReported(String regionId, PIORegionEventType regionEventType, PIORegionException error);
}
