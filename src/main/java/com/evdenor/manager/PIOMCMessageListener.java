package com.evdenor.manager;

import java.util.List;

/**
 * Callback interface for MC messages.
 */
public interface PIOMCMessageListener {

    /**
     * Returns the success response.
     *
     * @param requestId the id of the request
     * @param messages  The array list of messages fetched from server
     */
    void onSuccess(final String requestId, final List<PIOMCMessage> messages);

    /**
     * Returns error response.
     *
     * @param requestId the id of the request
     * @param error The corresponding error
     */
    void onFailure(final String requestId, final PIOMCMessageError error);

}
