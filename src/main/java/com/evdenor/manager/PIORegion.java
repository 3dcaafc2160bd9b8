/*
 * A plain mutable holder: each getter returns exactly what its setter stored, with no validation
 * or copying.
 */
package com.evdenor.manager;

import java.util.Map;

/**
 * Fields shared by geofence and beacon regions. The extra map holds the app's custom pairs, at
 * most five.
 */
public abstract class PIORegion {

    private String source;

    private String zoneId;

    private String zoneName;

    /**
     * Reads as 0 until it is set.
     */
    private int dwellTime;

    private Map<String, String> extra;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public int getDwellTime() {
        return dwellTime;
    }

    public void setDwellTime(int dwellTime) {
        this.dwellTime = dwellTime;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, String> extra) {
        // The map is kept by reference, so later changes the caller makes to it show through
        // getExtra.
        this.extra = extra;
    }
}
