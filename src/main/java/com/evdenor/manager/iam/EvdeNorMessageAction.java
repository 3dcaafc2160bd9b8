package com.evdenor.manager.iam;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URL;

/**
 * An in-app message to show: its view type, its HTML content or the URL of its page, and the
 * event that triggered it. Parcelable, so it travels to the message view activity as an extra.
 */
public class EvdeNorMessageAction extends EvdeNorAction implements Parcelable {

    private EvdeNorMessageViewType mViewType;
    private String mContent;
    private URL mUrl;
    private String mEventType;

    public EvdeNorMessageAction() {
    }

    /**
     * Reads in the order writeToParcel writes: view type, content, url, event type.
     */
    private EvdeNorMessageAction(Parcel in) {
        String viewType = in.readString();
        mViewType = viewType == null ? null : EvdeNorMessageViewType.valueOf(viewType);
        mContent = in.readString();
        mUrl = (URL) in.readSerializable();
        mEventType = in.readString();
    }

    public EvdeNorMessageViewType getViewType() {
        return mViewType;
    }

    public void setViewType(EvdeNorMessageViewType viewType) {
        this.mViewType = viewType;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        this.mContent = content;
    }

    public URL getUrl() {
        return mUrl;
    }

    public void setUrl(URL url) {
        this.mUrl = url;
    }

    public String getEventType() {
        return mEventType;
    }

    public void setEventType(String eventType) {
        this.mEventType = eventType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mViewType == null ? null : mViewType.name());
        dest.writeString(mContent);
        dest.writeSerializable(mUrl);
        dest.writeString(mEventType);
    }

    public static final Creator<EvdeNorMessageAction> CREATOR = new Creator<EvdeNorMessageAction>() {
        @Override
        public EvdeNorMessageAction createFromParcel(Parcel in) {
            return new EvdeNorMessageAction(in);
        }

        @Override
        public EvdeNorMessageAction[] newArray(int size) {
            return new EvdeNorMessageAction[size];
        }
    };

    @Override
    public String toString() {
        return "{" +
                "viewType=" + mViewType +
                ", content='" + mContent + '\'' +
                ", url=" + mUrl +
                ", eventType='" + mEventType + '\'' +
                '}';
    }
}
