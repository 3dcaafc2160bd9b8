package com.evdenor.manager;

/**
 * Callback interface for the Rich Messages
 */
public interface PIOMCRichContentListener {

    /**
     * Returns the success response.
     * @param messageId the message id of the rich message
     * @param description the html of the rich message
     */
    void onSuccess(final String messageId, final String description );

    /**
     * Returns the failure response.
     * @param messageId the message id of the rich message
     * @param error the corresponding error
     */
    void onFailure(final String messageId, final PIOMCMessageError error);

}
