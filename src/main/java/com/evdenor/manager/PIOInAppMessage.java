/*
 * Holds one in-app message's fields as plain mutable properties: an engagement ID, start and
 * expiry timestamps kept as unparsed strings, an action Uri and the event type it responds to; no
 * setter checks its input.
 */
package com.evdenor.manager;

import android.net.Uri;

public class PIOInAppMessage {
    private String engagementID;
    private String iamStartTS;
    private String iamExpiryTS;
    /**
     * Left null unless a setter is called with a value.
     */
    private Uri iamActionUri;
	private String iamEventType;
	
    public String getEngagementID() {
		return engagementID;
	}

	public void setEngagementID(String engagementID) {
		this.engagementID = engagementID;
	}

	public String getIamStartTS() {
		return iamStartTS;
	}

	public void setIamStartTS(String iamStartTS) {
		this.iamStartTS = iamStartTS;
	}

	public String getIamExpiryTS() {
		return iamExpiryTS;
	}

	public void setIamExpiryTS(String iamExpiryTS) {
		this.iamExpiryTS = iamExpiryTS;
	}

	public Uri getIamActionUri() {
		return iamActionUri;
	}

	public void setIamActionUri(Uri iamActionUri) {
		this.iamActionUri = iamActionUri;
	}

    public String getIamEventType() {
        return iamEventType;
    }

    public void setIamEventType(String iamEventType) {
        this.iamEventType = iamEventType;
    }
}
