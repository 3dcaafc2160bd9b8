package com.oracle.omc.mobile.exceptions;

/**
 * This exception is thrown when events could not be sent to the server for some reason and must be persisted
 */
public class ORAEventSendException extends Exception {
    /**
     * Every message of this exception starts with this tag, so its log lines can be found by it.
     */
    public static final String ORA_EVENT_SEND_EXCEPTION_TAG = "[Oracle Event Sending Exception] ";
    public ORAEventSendException(String message) {
        super(ORA_EVENT_SEND_EXCEPTION_TAG + message);
    }

    /**
     * Only e.getMessage() is carried over. A null message produces the tag followed by the text
     * "null".
     */
    public ORAEventSendException(Exception e) {
        super(ORA_EVENT_SEND_EXCEPTION_TAG + e.getMessage());
    }
}
