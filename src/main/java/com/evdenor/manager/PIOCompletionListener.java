package com.evdenor.manager;

/**
 * Listener to receive the outcome of an action.
 */
public interface PIOCompletionListener {

  /**
   * Used when a request is executed successfully
   */
  void onSuccess(String response);

  /**
   * Used when a request fails to complete successfully
   *
   * @param message response received from the API server
   */
  void onFailure(String message);

}
