/*
 * Final subclass of EvdeNorAction adding four string properties: start and expiry timestamps, an
 * action URI and an event type. Each has a plain getter and setter with no validation, and the
 * timestamps stay unparsed strings.
 */
package com.evdenor.manager.iam;

public final class EvdeNorEventAction extends EvdeNorAction {

    public String getStartTS() {
        return mStartTS;
    }

    public void setStartTS(String startTS) {
        this.mStartTS = startTS;
    }

    public String getExpiryTS() {
        return mExpiryTS;
    }

    public void setExpiryTS(String expiryTS) {
        this.mExpiryTS = expiryTS;
    }

    public String getActionUri() {
        return mActionUri;
    }

    public void setActionUri(String actionUri) {
        this.mActionUri = actionUri;
    }

    public String getEventType() {

        return mEventType;
    }

    public void setEventType(String eventType) {

        this.mEventType = eventType;
    }

    private String mStartTS;
    private String mExpiryTS;
    private String mActionUri;
    private String mEventType;
}
