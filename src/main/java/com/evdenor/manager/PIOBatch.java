/*
 * Parcelable model of one batch of events queued for sync. It carries the batch ID, the event
 * list, the IDs of its first and last events, a retry count and a send timestamp. Setting the
 * events fills in the start and end IDs from the ends of the list. The parcel constructor reads
 * the fields in the same order that writeToParcel writes them.
 */
package com.evdenor.manager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 *@hide
 * This is the model of the Batch sync object
 */
class PIOBatch implements Parcelable {

    private int batchID;
    private List<PIOEvent> events;
    private String startEventID;
    private String endEventID;
    private int retryCount;
    /**
     * Held as whole seconds: the sync code sets it to System.currentTimeMillis() / 1000, cast to
     * int.
     */
    private int sendTimestamp;

    PIOBatch() {
    }

    int getBatchID() {
        return batchID;
    }

    void setBatchID(int batchID) {
        this.batchID = batchID;
    }

    List<PIOEvent> getEvents() {
        return events;
    }

    void setEvents(List<PIOEvent> events) {
        this.events = events;
        // Start and end IDs come from the ends of the list, e.g. events with IDs a, b, c give
        // start a and end c; a null or empty list leaves both IDs at their previous values.
        if (events != null && !events.isEmpty()) {
            this.startEventID = events.get(0).getEventID();
            this.endEventID = events.get(events.size() - 1).getEventID();
        }
    }

    String getStartEventID() {
        return startEventID;
    }

    void setStartEventID(String startEventID) {
        this.startEventID = startEventID;
    }

    String getEndEventID() {
        return endEventID;
    }

    void setEndEventID(String endEventID) {
        this.endEventID = endEventID;
    }

    int getRetryCount() {
        return retryCount;
    }

    void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    int getSendTimestamp() {
        return sendTimestamp;
    }

    void setSendTimestamp(int sendTimestamp) {
        this.sendTimestamp = sendTimestamp;
    }

    public static final Creator<PIOBatch> CREATOR = new Creator<PIOBatch>() {
        @Override
        public PIOBatch createFromParcel(Parcel in) {
            return new PIOBatch(in);
        }

        @Override
        public PIOBatch[] newArray(int size) {
            return new PIOBatch[size];
        }
    };

    /**
     * Field order here must mirror writeToParcel, or every later value is read from the wrong
     * slot.
     */
    private PIOBatch(Parcel in) {
        batchID = in.readInt();
        events = in.createTypedArrayList(PIOEvent.CREATOR);
        startEventID = in.readString();
        endEventID = in.readString();
        retryCount = in.readInt();
        sendTimestamp = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(batchID);
        dest.writeTypedList(events);
        dest.writeString(startEventID);
        dest.writeString(endEventID);
        dest.writeInt(retryCount);
        dest.writeInt(sendTimestamp);
    }
}
