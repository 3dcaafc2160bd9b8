package com.evdenor.manager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * This object represents the message sent using EvdeNor.
 */
public class PIOMCMessage implements Parcelable {

    /**
     * Setters are package-private, so outside the package these fields can only be read. Nothing
     * here checks them, and any of them may be null.
     */
    private String id, subject, message, iconUrl, messageCenterName, deeplinkUrl, richMessageHtml, richMessageUrl;
    private Date sentTimestamp, expiryTimestamp;

    /**
     * Reads must follow exactly the order used in writeToParcel: eight strings, then two Dates. A
     * new field has to go in the same position in both methods, or every later field reads the
     * wrong value.
     */
    private PIOMCMessage(Parcel in) {
        id = in.readString();
        subject = in.readString();
        message = in.readString();
        iconUrl = in.readString();
        messageCenterName = in.readString();
        deeplinkUrl = in.readString();
        richMessageHtml = in.readString();
        richMessageUrl = in.readString();
        // Dates are carried as Serializable; a null Date is written and read back as null.
        sentTimestamp = (Date) in.readSerializable();
        expiryTimestamp = (Date) in.readSerializable();
    }

    /**
     * Leaves every field null until the package-private setters fill them.
     */
    public PIOMCMessage() {
    }

    /**
     * Get Message ID
     *
     * @return Id of the message
     */
    public String getId() {
        return id;
    }

    /**
     * Set Message ID
     *
     * @param id Id of the message
     */
    void setId(String id) {
        this.id = id;
    }

    /**
     * Get message subject
     *
     * @return The message subject
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Set the message subject
     *
     * @param subject Subject for the message
     */
    void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Get the message body
     *
     * @return Message body
     */
    public String getMessage() {
        return message;
    }

    /**
     * Set the message body
     *
     * @param message Sets the message body
     */
    void setMessage(String message) {
        this.message = message;
    }

    /**
     * Get the icon url
     *
     * @return The icon url
     */
    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Set the icon url
     *
     * @param iconUrl sets the icon url
     */
    void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * Get the message center name
     *
     * @return The message center name
     */
    public String getMessageCenterName() {
        return messageCenterName;
    }

    /**
     * Set the message center name
     *
     * @param messageCenterName Sets the message center name
     */
    void setMessageCenterName(String messageCenterName) {
        this.messageCenterName = messageCenterName;
    }

    /**
     * Get the deeplink url for the message
     *
     * @return Deeplink url
     */
    public String getDeeplinkUrl() {
        return deeplinkUrl;
    }

    /**
     * Set the deeplink url for the message
     *
     * @param deeplinkUrl Sets the deeplink
     */
    void setDeeplinkUrl(String deeplinkUrl) {
        this.deeplinkUrl = deeplinkUrl;
    }

    /**
     * Get the rich message's html
     *
     * @return The rich message's html
     * @deprecated Use getRichMessageUrl() instead.
     */
    @Deprecated
    public String getRichMessageHtml() {
        return richMessageHtml;
    }

    /**
     * Set the rich message's html
     *
     * @param richMessageHtml Sets the html
     */
    void setRichMessageHtml(String richMessageHtml) {
        this.richMessageHtml = richMessageHtml;
    }


    /**
     * Get the rich message URL
     *
     * @return Url associated with the rich messages
     */
    public String getRichMessageUrl() {
        return richMessageUrl;
    }

    /**
     * Set the rich message url
     *
     * @param richMessageUrl Sets the url associated with the rich message
     */
    void setRichMessageUrl(String richMessageUrl) {
        this.richMessageUrl = richMessageUrl;
    }

    /**
     * Get the time at which the message was sent from the dashboard
     *
     * @return Date sent from the dashboard
     */
    public Date getSentTimestamp() {
        return sentTimestamp;
    }

    /**
     * sets the date at which the message was sent from the dashboard
     *
     * @param sentTimestamp Date sent from the dashboard
     */
    void setSentTimestamp(Date sentTimestamp) {
        this.sentTimestamp = sentTimestamp;
    }

    /**
     * Get the date at which the message expires
     *
     * @return Message expiry
     */
    public Date getExpiryTimestamp() {
        return expiryTimestamp;
    }

    /**
     * Set the date at which the message expires
     *
     * @param expiryTimestamp Message expiry date
     */
    void setExpiryTimestamp(Date expiryTimestamp) {
        this.expiryTimestamp = expiryTimestamp;
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no special contents are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(subject);
        dest.writeString(message);
        dest.writeString(iconUrl);
        dest.writeString(messageCenterName);
        dest.writeString(deeplinkUrl);
        dest.writeString(richMessageHtml);
        dest.writeString(richMessageUrl);
        dest.writeSerializable(sentTimestamp);
        dest.writeSerializable(expiryTimestamp);
    }

    /**
     * Required by Parcelable for unparceling. newArray only allocates; its entries start null.
     */
    public static final Creator<PIOMCMessage> CREATOR = new Creator<PIOMCMessage>() {
        @Override
        public PIOMCMessage createFromParcel(Parcel in) {
            return new PIOMCMessage(in);
        }

        @Override
        public PIOMCMessage[] newArray(int size) {
            return new PIOMCMessage[size];
        }
    };

    @Override
    public String toString() {
        // Prints every field, including the full rich HTML, so the output can be long.
        return "{" +
                "id='" + id + '\'' +
                ", subject='" + subject + '\'' +
                ", message='" + message + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", messageCenterName='" + messageCenterName + '\'' +
                ", deeplinkUrl='" + deeplinkUrl + '\'' +
                ", richMessageHtml='" + richMessageHtml + '\'' +
                ", richMessageUrl='" + richMessageUrl + '\'' +
                ", sentTimestamp=" + sentTimestamp +
                ", expiryTimestamp=" + expiryTimestamp +
                '}';
    }
}
