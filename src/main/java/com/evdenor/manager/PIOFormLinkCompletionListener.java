/*
 * Callback pair reporting a form link fetch result with its event type.
 */
package com.evdenor.manager;

interface PIOFormLinkCompletionListener {

    void onSuccess(PIOInternalResponse response, String eventType);

    void onFailure(PIOInternalResponse response, String eventType);
}
