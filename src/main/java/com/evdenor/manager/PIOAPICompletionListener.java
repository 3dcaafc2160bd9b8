package com.evdenor.manager;

/**
 * Receives the result of a request made through PIOAPIConnector.
 */
interface PIOAPICompletionListener {
    void onResponse(PIOInternalResponse response);
}
