/*
 * Lists the failures passed to the message and rich-content listeners, each with a fixed message
 * and a description set separately.
 */
package com.evdenor.manager;

public enum PIOMCMessageError {

    /*
     * error messages for callback
     */
    ERROR_EMPTY_RESPONSE("Empty Response Payload"),
    ERROR_INVALID_PAYLOAD("Invalid Response Payload"),
    ERROR_INVALID_URL("Invalid Url"),
    ERROR_INVALID_RESPONSE_STATUS("Invalid Server Response"),
    ERROR_MAX_RETRY_COUNT_REACHED("Request timeout due to max no. of retries reached.");

    private String errorMessage;
    private String errorDescription;

    PIOMCMessageError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    /**
     * Each constant is one shared instance, so a description set here is seen by every holder of
     * that constant until it is set again.
     */
    protected void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

}
