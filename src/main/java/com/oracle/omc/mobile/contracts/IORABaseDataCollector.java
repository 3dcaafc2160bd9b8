package com.oracle.omc.mobile.contracts;

import android.app.Activity;

import java.util.concurrent.Future;

/**
 * Common API across AA and OE
 */
public interface IORABaseDataCollector {

    /**
     * Transmit locally aggregated(if applicable) data to the server asynchronously. This method will not
     * transmit all data in persistent store and send it over in one go. Data being sent over depends on the configuration
     */
    public void transmitEvents();

    /**
     * Triggers the send of all the events in the database
     */
    public void transmitAllEvents();

    /**
     * Pause event transmission. This will not stop the service or stop data collection.
     * This will merely prevent the data from being sent up to the server
     */
    public void pauseEventTransmission();

    /**
     * Resume event transmission. This will not stop the service or stop data collection.
     * This will merely allow the queued data to be sent up to the server again
     */
    public void resumeEventTransmission();

    /**
     * Method to check whether data is being collected (not being paused)
     */
    public boolean isRunning();

    /**
     * This method will return the count of all AA and OE events that will be sent to the server in the next batch.
     * Calling this will block the thread until result is obtained
     */
    public int getEventsCount();

    /**
     * Sets one configuration value under the given key. The boolean result and persistValue have
     * no documented contract here, so implementations decide what they mean.
     */
    public boolean setConfigSetting(String configSettingKey, String configSettingValue, boolean persistValue);

    /**
     * Reads a value by the same key strings that setConfigSetting accepts.
     */
    public String getConfigValue(String configSettingKey);

    /**
     * Stream the session to append to the URL provided asynchronously and wait for the result
     *
     * @param url  to append the session parameters. The string could already contain a query string with additional params
     * @return A future that must be invoked to get the value of the device id and session id
     */
    public Future<String> appendSessionParamsToUrlAsync(String url);


    /**
     * Fetches the session info (device id and session id) and appends to the URL provided synchronously and wait for the result
     *
     * @param url  to append the session parameters. The string could already contain a query string with additional params
     */
    public String appendSessionParamsToUrl(String url);

    /**
     * Sets contextual information for the current AA client. Will be used during telemetry requests.
     * This will be purely used for additional data being captured in Oracle Communications Data Cloud
     *
     * @param activity  Activity the current user flow is in.
     */
    public void setSessionInfo(Activity activity);
}
