package com.evdenor.manager;

/**
 * Receives the server's answer to a region event request.
 */
interface PIORegionRequestCompletionListener {
    void onRegionRequestComplete(PIOInternalResponse response, String regionId, PIORegionEventType regionEventType, PIORegionException error);
}
