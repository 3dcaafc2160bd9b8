package com.evdenor.manager;

/**
 * Tells the app the result of configuring the library.
 */
public interface PIOConfigurationListener {
    /**
     * @param exception null when the library is configured, else the reason it is not
     */
    void onSDKConfigured(Exception exception);
}
