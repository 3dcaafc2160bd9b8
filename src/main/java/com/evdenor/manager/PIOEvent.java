/*
 * Plain value object for one tracked event that can be passed through a Parcel or Java
 * serialization. getJson wraps it as a batch document: a global object with the send time and the
 * device client id, plus an events array holding this single event, whose extra query string
 * becomes an attributes object.
 */
package com.evdenor.manager;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PIOEvent implements Parcelable, Serializable {

    private String eventID;
    private String eventName;
    private String extra;
    private String sessionID;
    private String timestamp;

    public PIOEvent() {

    }

    /**
     * Fields must be read in the same order writeToParcel writes them.
     */
    protected PIOEvent(Parcel in) {
        eventID = in.readString();
        eventName = in.readString();
        extra = in.readString();
        sessionID = in.readString();
        timestamp = in.readString();
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<PIOEvent> CREATOR = new Creator<PIOEvent>() {
        @Override
        public PIOEvent createFromParcel(Parcel in) {
            return new PIOEvent(in);
        }

        @Override
        public PIOEvent[] newArray(int size) {
            return new PIOEvent[size];
        }
    };

    public String getEventID() {
        return eventID;
    }

    public void setEventID(String eventID) {
        this.eventID = eventID;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must stay in step with the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventID);
        dest.writeString(eventName);
        dest.writeString(extra);
        dest.writeString(sessionID);
        dest.writeString(timestamp);
    }

    // Compact description for logging
    @Override
    public String toString() {
        return "PIOE " + eventID + " | " + eventName + " | " + extra + " | " + sessionID + " | " + timestamp;
    }

    /**
     * sent_at is the time of this call, while the event's own timestamp comes from the field; null
     * fields are left out because JSONObject.put with a null value removes the key, and a
     * JSONException yields null.
     */
    public String getJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject globalMap = new JSONObject();
            globalMap.put("sent_at", PIOCommonUtils.getCurrentDateStr("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"));
            globalMap.put("client_id", PIODeviceProfiler.INSTANCE.getUUID());

            JSONArray expandedEvents = new JSONArray();
            JSONObject event = new JSONObject();
            event.put("type", getEventName());
            event.put("id", getEventID());
            event.put("timestamp", getTimestamp());
            event.put("session_id", getSessionID());

            String extra = getExtra();
            PIOLogger.v("PIOE cJFE extra: "+ extra);
            if (!TextUtils.isEmpty(extra)) {
                // Attributes appear only for a non-empty extra, each query parameter becoming one
                // string property.
                JSONObject attributes = new JSONObject(PIOCommonUtils.urlQueryStringToMap(extra));
                event.put("attributes", attributes);
            }
            expandedEvents.put(event);

            jsonObject.put("global", globalMap);
            jsonObject.put("events", expandedEvents);

            PIOLogger.v("PIOE cJFE "+ jsonObject.toString());
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

}
