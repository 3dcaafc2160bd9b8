/*
 * Callback pair through which a request manager reports a finished request's result.
 */
package com.evdenor.manager;

interface PIORequestCompletionListener {
    void onSuccess(PIOInternalResponse response);
    void onFailure(PIOInternalResponse response);
}
