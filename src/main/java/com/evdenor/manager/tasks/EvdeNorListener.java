package com.evdenor.manager.tasks;

/**
 * It exposes callback methods for properly to happen when SDK APIs has performed an action.
 *
 */
public interface EvdeNorListener {

    /**
     * A callback when the Push IO API task is completed successfully.
     */
    void onEvdeNorSuccess();

    /**
     * A callback for Push IO API task when a task/operation fails.
     *
     * @param message Error/Failure message.
     */
    void onEvdeNorError(String message);
}
