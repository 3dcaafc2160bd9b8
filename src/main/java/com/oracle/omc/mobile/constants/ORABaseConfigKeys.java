package com.oracle.omc.mobile.constants;

/**
 * A list of well-known configuration keys.
 */
@SuppressWarnings("JavaDoc")
public final class ORABaseConfigKeys {
    /**
     * The boolean enabled indicator for data collection.
     */
    public static final String ENABLED = "ora_dc_enabled";

    /**
     * The account guid used for data collection.
     */
    public static final String ACCOUNT_GUID = "ora_dc_account_guid";

    /**
     * This setting controls whether a unique visitor ID is tracked.
     */
    public static final String SEND_UNIQUE_ID_ENABLED = "ora_dc_send_unique_id_enabled";

    /**
     * The maximum number of events to retain.
     */
    public static final String MAX_PERSISTED_EVENTS = "ora_dc_event_table_size_maximum";

    /**
     * The interval in milliseconds between sending events to the collection
     * server.
     */
    public static final String SEND_INTERVAL_MILLIS = "ora_dc_send_interval_millis";

    /**
     * The percentage of the maximum number of persisted events before
     * events will be sent.
     */
    public static final String AUTO_SEND_THRESHOLD_PERCENT
            = "ora_dc_auto_send_threshold_percent";

    /**
     * The number of events to send at a time.
     */
    public static final String EVENTS_PER_SEND = "ora_dc_event_send_maximum";

    /**
     * The base collection URL used to build the full collection URL.
     */
    public static final String COLLECTION_URL_BASE = "ora_dc_collection_url_base";

    /**
     * The flag indicating whether debugging is enabled.
     */
    public static final String DEBUG = "ora_dc_debug";

    /**
     * The HTTP connect timeout in milliseconds.
     */
    public static final String HTTP_CONNECT_TIMEOUT_MILLIS =
            "ora_dc_http_connect_timeout_millis";

    /**
     * The HTTP read timeout in milliseconds.
     */
    public static final String HTTP_READ_TIMEOUT_MILLIS =
            "ora_dc_http_read_timeout_millis";

    /**
     * The number of milliseconds between checking the device battery charge.
     */
    public static final String BATTERY_CHECK_MILLIS =
            "ora_dc_battery_check_millis";

    /**
     * The minimum battery charge percentage that must exist on the device
     * to allow data collection to proceed.
     */
    public static final String BATTERY_MIN_CHG_PERCENT =
            "ora_dc_battery_min_charge_percent";

    /**
     * The number of milliseconds to wait for referrer data.
     */
    public static final String REFERRER_CHECK_TIMEOUT_MILLIS =
            "ora_dc_referrer_check_timeout_millis";

    /**
     * The maximum session length in milliseconds.
     */
    public static final String MAX_SESSION_MILLIS =
            "ora_dc_max_session_millis";

    /**
     * The session timeout in milliseconds.
     */
    public static final String SESSION_TIMEOUT_MILLIS =
            "ora_dc_session_timeout_millis";

    /**
     * The application name.
     */
    public static final String APP_NAME = "ora_dc_app_name";

    /**
     * The application version.
     */
    public static final String APP_VERSION =
            "ora_dc_app_version";

    /**
     * Flag which, if true, will only send data via WIFI.
     */
    public static final String ONLY_SEND_OVER_WIFI =
            "ora_dc_only_send_over_wifi";

    /**
     * Flag which, if true, will report the location (if available).
     */
    public static final String REPORT_LOCATION_ENABLED =
            "ora_dc_report_location_enabled";

    /**
     * If true the IP address part of collected events will be masked.
     */
    public static final String MASK_IP_ENABLED =
            "ora_dc_mask_ip_enabled";

    /**
     * Any additional information to associate with collected events.
     */
    public static final String EXTRA_PARAMS =
            "ora_dc_extra_params";

    /**
     * Holds only constants; the throw blocks instances even when the private constructor is
     * reached through reflection.
     */
    private ORABaseConfigKeys() {
        throw new UnsupportedOperationException();
    }
}
