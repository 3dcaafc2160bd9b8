/*
 * Adds geofence details to PIORegion: an ID and a name, plus the device's speed and bearing. The
 * ID and name setters are annotated @NonNull. Speed and bearing are plain doubles that read 0.0
 * until they are set.
 */
package com.evdenor.manager;

import androidx.annotation.NonNull;

public class PIOGeoRegion extends PIORegion {


    private String geofenceId;

    private String geofenceName;

    private double deviceSpeed;

    private double deviceBearing;


    public String getGeofenceId() {
        return geofenceId;
    }

    public void setGeofenceId(@NonNull String geoFenceId) {
        this.geofenceId = geoFenceId;
    }


    public String getGeofenceName() {
        return geofenceName;
    }

    public void setGeofenceName(@NonNull String geoFenceName) {
        this.geofenceName = geoFenceName;
    }


    public double getDeviceSpeed() {
        return deviceSpeed;
    }

    public void setDeviceSpeed(double deviceSpeed) {
        this.deviceSpeed = deviceSpeed;
    }


    public double getDeviceBearing() {
        return deviceBearing;
    }

    public void setDeviceBearing(double deviceBearing) {
        this.deviceBearing = deviceBearing;
    }
}
