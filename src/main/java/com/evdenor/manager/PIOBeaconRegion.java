/*
 * Plain data holder that extends PIORegion with a beacon's ID, name, tag and proximity, an iBeacon
 * UUID, major and minor, and two Eddystone IDs, all held as strings with a getter and a setter
 * each and no logic between them.
 */
package com.evdenor.manager;

import androidx.annotation.NonNull;

public class PIOBeaconRegion extends PIORegion {

    private String beaconId;
    private String beaconName;
    private String beaconTag;
    private String beaconProximity;
    /**
     * UUID, major and minor are kept as strings, so no format or range check is made here.
     */
    private String iBeaconUUID;
    private String iBeaconMajor;
    private String iBeaconMinor;
    private String eddyStoneID1;
    private String eddyStoneID2;

    public String getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(@NonNull String beaconId) {
        this.beaconId = beaconId;
    }

    public String getBeaconName() {
        return beaconName;
    }

    public void setBeaconName(@NonNull String beaconName) {
        this.beaconName = beaconName;
    }

    public String getBeaconTag() {
        return beaconTag;
    }

    /**
     * Unlike the ID and name setters, tag and proximity carry no nullness annotation.
     */
    public void setBeaconTag(String beaconTag) {
        this.beaconTag = beaconTag;
    }

    public String getBeaconProximity() {
        return beaconProximity;
    }

    public void setBeaconProximity(String beaconProximity) {
        this.beaconProximity = beaconProximity;
    }

    public String getiBeaconUUID() {
        return iBeaconUUID;
    }

    public void setiBeaconUUID(String iBeaconUUID) {
        this.iBeaconUUID = iBeaconUUID;
    }

    public String getiBeaconMajor() {
        return iBeaconMajor;
    }

    public void setiBeaconMajor(String iBeaconMajor) {
        this.iBeaconMajor = iBeaconMajor;
    }

    public String getiBeaconMinor() {
        return iBeaconMinor;
    }

    public void setiBeaconMinor(String iBeaconMinor) {
        this.iBeaconMinor = iBeaconMinor;
    }

    public String getEddyStoneID1() {
        return eddyStoneID1;
    }

    public void setEddyStoneID1(String eddyStoneID1) {
        this.eddyStoneID1 = eddyStoneID1;
    }

    public String getEddyStoneID2() {
        return eddyStoneID2;
    }

    public void setEddyStoneID2(String eddyStoneID2) {
        this.eddyStoneID2 = eddyStoneID2;
    }

}
