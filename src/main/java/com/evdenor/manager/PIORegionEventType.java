package com.evdenor.manager;

/**
 * The region events reported to the server; toString gives the event name, e.g. $GEOFENCE_ENTRY.
 */
public enum PIORegionEventType {
    GEOFENCE_ENTRY(EvdeNorConstants.EVENT_GEOFENCE_ENTRY),
    GEOFENCE_EXIT(EvdeNorConstants.EVENT_GEOFENCE_EXIT),
    BEACON_ENTRY(EvdeNorConstants.EVENT_BEACON_ENTRY),
    BEACON_EXIT(EvdeNorConstants.EVENT_BEACON_EXIT);

    private final String eventName;

    PIORegionEventType(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public String toString() {
        return eventName;
    }
}
