package com.oracle.omc.mobile.exceptions;

/**
 * This exception is thrown when encountered exceptions concerning network calls to send data to server
 */
public class ORAEventSendDataException extends Exception {
    /**
     * Every message of this exception starts with this tag, so its log lines can be found by it.
     */
    public static final String ORA_EVENT_SEND_DATA_EXCEPTION_TAG = "[Oracle Event Sending Data Exception] ";
    public ORAEventSendDataException(String message) {
        super(ORA_EVENT_SEND_DATA_EXCEPTION_TAG + message);
    }

    /**
     * Only e.getMessage() is carried over. A null message produces the tag followed by the text
     * "null".
     */
    public ORAEventSendDataException(Exception e) {
        super(ORA_EVENT_SEND_DATA_EXCEPTION_TAG + e.getMessage());
    }
}
