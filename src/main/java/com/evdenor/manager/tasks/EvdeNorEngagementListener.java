package com.evdenor.manager.tasks;

/**
 * Interface definition for callbacks to be invoked when engagement status occurs.
 */
public interface EvdeNorEngagementListener {

    /**
     * A callback when engagement completes successfully.
     */
    void onEngagementSuccess();

    /**
     * A callback for engagement failure.
     *
     * @param message Error/Failure message.
     */
    void onEngagementError(String message);
}
