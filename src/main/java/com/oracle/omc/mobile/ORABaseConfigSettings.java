/*
 * Defines every configuration setting the data collector knows: its key, display name, type name,
 * whether it is required, default text, validator and parser. Each constant keeps a per-module map
 * of raw string values, seeded at construction with the default under a shared fallback key.
 * Writes go through setValue, which stores a value only after its validator accepts it. Reads go
 * through the typed getters, which fall back to the default when the module has no entry and then
 * convert the raw text with the constant's parser. The static sModuleId is shared by all constants
 * and records the module most recently passed to a setter or getter.
 */
package com.oracle.omc.mobile;

import android.text.TextUtils;

import com.oracle.omc.mobile.contracts.ORAConfigSettings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List of available configuration settings.
 * <p>
 * Edit this list to change available configuration parameters and default
 * values.
 */
enum ORABaseConfigSettings implements ORAConfigSettings {

    /**
     * Accepts only the words true or false in any letter case, so "TRUE" passes and "1" or "yes"
     * fail; the value must not be null.
     */
    ENABLED("ora_dc_enabled", "Enabled", Boolean.class.getSimpleName(), false, "true", new ORAConfigValidator() {
        public boolean isValid(String value, boolean debugModeEnabled) {
            return (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"));
        }
    }, new ORAConfigParserConverter()),

    /**
     * The only constant marked required, and its empty default never passes its own validator, so
     * a real value has to be supplied.
     */
    ACCOUNT_GUID("ora_dc_account_guid", "AccountGUID", String.class.getSimpleName(), true, "",
            new ORAConfigValidator() {
                public boolean isValid(String value, boolean debugModeEnabled) {
                    String guidRegexPattern = "^[0-9a-z]{10}$";
                    // Lowercasing with a fixed English locale keeps case handling the same on
                    // every device locale; "AB12cd34EF" becomes "ab12cd34ef" and matches, while
                    // nine or eleven characters, or any punctuation, fail.
                    return Pattern.matches(guidRegexPattern, value.toLowerCase(Locale.ENGLISH));
                }
            }, new ORAConfigParserConverter()),

    MAX_PERSISTED_EVENTS("ora_dc_event_table_size_maximum", "Max Persisted Events",
            Integer.class.getSimpleName(), false, "5000", new ORAConfigValidator(), new ORAConfigParserConverter()),

    SEND_INTERVAL_MILLIS("ora_dc_send_interval_millis", "Send Interval In Milliseconds",
            Integer.class.getSimpleName(), false, "60000",
            new ORAConfigValidator() {
                public boolean isValid(String value, boolean debugModeEnabled) {
                    try {
                        int interval = Integer.parseInt(value);
                        // Zero and negative intervals are rejected, so "0" fails and "60000"
                        // passes; text that is not an int, including values above
                        // Integer.MAX_VALUE, fails through the caught NumberFormatException.
                        return interval > 0;
                    } catch (NumberFormatException ex) {
                        return false;
                    }

                }
            }, new ORAConfigParserConverter()),

    AUTO_SEND_THRESHOLD_PERCENT("ora_dc_auto_send_threshold_percent", "Autosend Threshold %",
            Double.class.getSimpleName(), false, "80",
            new ORAConfigValidator() {
                public boolean isValid(String value, boolean debugModeEnabled) {
                    try {
                        // Double.parseDouble ignores surrounding whitespace, so without this check
                        // " 80" would pass; any space at all makes the value invalid.
                        if (value.contains(" ")) return false;
                        double percentage = Double.parseDouble(value);
                        // Both ends are inclusive, so "0" and "100" pass and "100.5" fails.
                        return (percentage >= 0.0 && percentage <= 100.0);
                    } catch (NumberFormatException ex) {
                        return false;
                    }

                }
            }, new ORAConfigParserConverter() {
        public double parseDouble(String value) {
            // Stored as a percentage but returned as a fraction: the default "80" is returned as
            // 0.8.
            return Double.parseDouble(value) / 100;
        }
    }),

    EVENTS_PER_SEND("ora_dc_event_send_maximum", "Events Per Send", Integer.class.getSimpleName(), false, "250",
            new ORAConfigValidator() {
                public boolean isValid(String value, boolean debugModeEnabled) {
                    try {
                        int maxEventsPerRequest = Integer.parseInt(value);
                        // Allowed range is 1 to 250 inclusive, so the default 250 is also the
                        // largest accepted value.
                        return ((0 < maxEventsPerRequest) && (250 >= maxEventsPerRequest));
                    } catch (NumberFormatException ex) {
                        return false;
                    }
                }
            }, new ORAConfigParserConverter()),

    COLLECTION_URL_BASE("ora_dc_collection_url_base", "Collection URL Base", String.class.getSimpleName(), false,
            "https://dc.oracleinfinity.io/v3", new ORAConfigValidator() {
        public boolean isValid(String value, boolean debugModeEnabled) {
            try {
                URL url = new URL(value);
                return (url.getProtocol().toLowerCase(Locale.ENGLISH).startsWith("http") && url.getPath().startsWith("/v"));
            } catch (MalformedURLException ex) {
                return false;
            }
        }
    }, new ORAConfigParserConverter() {
        public String parseString(String value) {
            // Callers always get a trailing slash whether or not the stored value has one:
            // ".../v3" is returned as ".../v3/".
            return value.endsWith("/") ? value : value + "/";
        }
    }),

    DEBUG("ora_dc_debug", "Debug", Boolean.class.getSimpleName(), false, "true",
            new ORAConfigValidator() {
                public boolean isValid(String value, boolean debugModeEnabled) {
                    return (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"));
                }
            }, new ORAConfigParserConverter()),

    HTTP_CONNECT_TIMEOUT_MILLIS("ora_dc_http_connect_timeout_millis", "HTTP Connect Timeout In Milliseconds",
            String.class.getSimpleName(), false, "10000",
            new ORAConfigValidator() {
                public boolean isValid(String value, boolean debugModeEnabled) {
                    try {
                        int httpConnectTimeout = Integer.parseInt(value);
                        // Must be a positive int even though the type name given for this constant
                        // is String.
                        return (0 < httpConnectTimeout);
                    } catch (NumberFormatException ex) {
                        return false;
                    }
                }
            }, new ORAConfigParserConverter()),

    HTTP_READ_TIMEOUT_MILLIS("ora_dc_http_read_timeout_millis", "HTTP Read Timeout In Milliseconds",
            Integer.class.getSimpleName(), false, "30000",
            new ORAConfigValidator() {
                public boolean isValid(String value, boolean debugModeEnabled) {
                    try {
                        int httpReadTimeout = Integer.parseInt(value);
                        return (0 < httpReadTimeout);
                    } catch (NumberFormatException ex) {
                        return false;
                    }
                }
            }, new ORAConfigParserConverter()),

    // Battery Config settings
    BATTERY_CHECK_MILLIS("ora_dc_battery_check_millis", "Battery Check in Milliseconds",
            Integer.class.getSimpleName(), false, "300000", new ORAConfigValidator() {
        public boolean isValid(String value, boolean debugModeEnabled) {
            try {
                int checkPeriod = Integer.parseInt(value);
                return (checkPeriod > 0);
            } catch (NumberFormatException ex) {
                return false;
            }
        }
    }, new ORAConfigParserConverter()),

    BATTERY_MIN_CHG_PERCENT("ora_dc_battery_min_charge_percent", "Battery Min Charge %",
            Integer.class.getSimpleName(), false, "20", new ORAConfigValidator() {
        public boolean isValid(String value, boolean debugModeEnabled) {
            try {
                int batteryPercent = Integer.parseInt(value);
                return (batteryPercent >= 0 && batteryPercent <= 100);
            } catch (NumberFormatException ex) {
                return false;
            }
        }
    }, new ORAConfigParserConverter()),

    // Referrer Config settings
    REFERRER_CHECK_TIMEOUT_MILLIS("ora_dc_referrer_check_timeout_millis",
            "Referrer Check Timeout In Milliseconds", Integer.class.getSimpleName(), false, "5000",
            new ORAConfigValidator() {
                public boolean isValid(String value, boolean debugModeEnabled) {
                    try {
                        int referrerCheckTimeout = Integer.parseInt(value);
                        // Unlike the other time settings, zero is accepted here; only negative or
                        // non-numeric text fails.
                        return (referrerCheckTimeout >= 0);
                    } catch (NumberFormatException ex) {
                        return false;
                    }
                }
            }, new ORAConfigParserConverter()),

    MAX_SESSION_MILLIS("ora_dc_max_session_millis", "Max Session In Milliseconds", Integer.class.getSimpleName(),
            false, "28800000", new ORAConfigValidator() {
        public boolean isValid(String value, boolean debugModeEnabled) {
            try {
                int maxSessionMillis = Integer.parseInt(value);
                // The default of 28800000 fits easily in an int, and any positive int is accepted.
                return (0 < maxSessionMillis);
            } catch (NumberFormatException ex) {
                return false;
            }
        }
    }, new ORAConfigParserConverter()),

    SESSION_TIMEOUT_MILLIS("ora_dc_session_timeout_millis", "Session Timeout In Milliseconds",
            Integer.class.getSimpleName(), false, "1800000", new ORAConfigValidator() {
        public boolean isValid(String value, boolean debugModeEnabled) {
            try {
                int millis = Integer.parseInt(value);
                return millis > 0;
            } catch (NumberFormatException ex) {
                return false;
            }
        }
    }, new ORAConfigParserConverter()),

    ONLY_SEND_OVER_WIFI("ora_dc_only_send_over_wifi", "Only Send Over Wifi", Boolean.class.getSimpleName(),
            false, "false",
            new ORAConfigValidator() {
                public boolean isValid(String value, boolean debugModeEnabled) {
                    return (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"));
                }
            }, new ORAConfigParserConverter()),

    REPORT_LOCATION_ENABLED("ora_dc_report_location_enabled", "Send GPS", Boolean.class.getSimpleName(),
            false, "false",
            new ORAConfigValidator() {
                public boolean isValid(String value, boolean debugModeEnabled) {
                    return (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"));
                }
            }, new ORAConfigParserConverter()),

    APP_NAME("ora_dc_app_name", "App Class Name", String.class.getSimpleName(), false, "",
            new ORAConfigValidator() {
                public boolean isValid(String value, boolean debugModeEnabled) {
                    // TextUtils.isEmpty also covers null, and the trim check rejects text made
                    // only of spaces. The empty default therefore fails its own validator, so
                    // setDefault leaves any earlier value in place.
                    return !(TextUtils.isEmpty(value) || value.trim().isEmpty());
                }
            }, new ORAConfigParserConverter() {
        public String parseString(String value) {
            // Surrounding spaces are removed only when the value is read; the stored text keeps
            // them.
            return value.trim();
        }
    }),

    APP_VERSION("ora_dc_app_version", "App Version", String.class.getSimpleName(), false, "",
            new ORAConfigValidator() {
                public boolean isValid(String value, boolean debugModeEnabled) {
                    return !(TextUtils.isEmpty(value) || value.trim().isEmpty());
                }
            }, new ORAConfigParserConverter() {
        public String parseString(String value) {
            return value.trim();
        }
    }),

    MASK_IP_ENABLED("ora_dc_mask_ip_enabled", "Mask IP Addr", Boolean.class.getSimpleName(), false, "false", new ORAConfigValidator() {
        public boolean isValid(String value, boolean debugModeEnabled) {
            return (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"));
        }
    }, new ORAConfigParserConverter()),

    EXTRA_PARAMS("ora_dc_extra_params", "Extra Params", Map.class.getSimpleName(), false, "", new ORAConfigValidator() {
        public boolean isValid(String value, boolean debugModeEnabled) {
            try {
                JSONObject jsonObject = new JSONObject(value);
                // The value must parse as a JSON object with at least one key, so "{}" and the
                // empty default both fail.
                return jsonObject.length() != 0;
            } catch (JSONException ex) {
                ORALog.d("JSONException: " + ex, debugModeEnabled);
                return false;
            }
        }
    }, new ORAConfigParserConverter() {
        // Returns null when the text is not a JSON object; this includes the empty default, which
        // has no valid value to fall back to.
        public Map parseMap(String value, boolean debugModeEnabled) {
            Map extraParams = null;
            try {
                extraParams = ORAUtils.jsonToMap(new JSONObject(value));
            } catch (JSONException ex) {
                ORALog.d("JSONException: " + ex, debugModeEnabled);
            }
            return extraParams;
        }
    }),

    SEND_UNIQUE_ID_ENABLED("ora_dc_send_unique_id_enabled", "Send Unique ID Enabled", Boolean.class.
            getSimpleName(), false, "true", new ORAConfigValidator() {
        public boolean isValid(String value, boolean debugModeEnabled) {
            return (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"));
        }
    }, new ORAConfigParserConverter());

    /**
     * Key in mValueMap that holds the default value; it is used whenever a module has no entry of
     * its own.
     */
    private static final String DEFAULT_MODULE_ID = "DefaultModuleId";
    private final String mHumanReadableString;
    private final String mDefaultValue;
    private final String mConfigType;
    private final ORAConfigParserConverter mParser;
    private final String mKey;
    private final boolean mRequired;
    /**
     * One-based position of the constant in declaration order, so ENABLED has id 1 and the next
     * constant has id 2.
     */
    final int id;
    private ORAConfigValidator mValidator;
    /**
     * Raw, unparsed values keyed by module id. Each constant has its own map, and it only changes
     * inside synchronized methods.
     */
    private Map<String, String> mValueMap = new HashMap<String, String>();
    /**
     * Static, so one slot is shared by every constant; it holds the module id from the latest
     * setter or getter call on any setting and is read by validate.
     */
    private static String sModuleId;

    ORABaseConfigSettings(String key, String humanReadableString, String configType, boolean required,
                          String defaultValue, ORAConfigValidator validator,
                          ORAConfigParserConverter parser) {
        this.mConfigType = configType;
        this.mHumanReadableString = humanReadableString;
        this.mDefaultValue = defaultValue;
        this.mValidator = validator;
        this.mRequired = required;
        this.mParser = parser;
        mKey = key;
        // Seeding the default here means every getter has a fallback before any module stores a
        // value.
        mValueMap.put(DEFAULT_MODULE_ID, defaultValue);
        this.id = ordinal() + 1;
    }

    public synchronized boolean setValue(String value, String moduleId) {
        // The debug flag is read from DEBUG for the same module, so it only affects logging inside
        // validators such as the one for EXTRA_PARAMS. An invalid value is dropped and leaves the
        // earlier value in place.
        boolean validValue = mValidator.isValid(value, DEBUG.getBoolValue(moduleId));
        if (validValue) {
            mValueMap.put(moduleId, value);
        }
        // The module id is recorded even when the value is rejected.
        sModuleId = moduleId;
        return validValue;
    }

    public synchronized void setDefault(String moduleId) {
        // Goes through validation like any other value, so defaults that fail their own validator
        // (ACCOUNT_GUID, APP_NAME, APP_VERSION, EXTRA_PARAMS) are not stored for the module.
        this.setValue(mDefaultValue, moduleId);
        sModuleId = moduleId;
    }

    public boolean isRequired() {
        return mRequired;
    }

    /**
     * Returns the raw text without running the parser, so COLLECTION_URL_BASE comes back without
     * its added slash and AUTO_SEND_THRESHOLD_PERCENT stays "80".
     */
    public synchronized String getValue(String moduleId) {
        String value = mValueMap.get(moduleId);
        // When the module has no entry, the default is returned before sModuleId is updated, so
        // this path does not change the shared module id.
        if (null == value) return mValueMap.get(DEFAULT_MODULE_ID);
        sModuleId = moduleId;
        return mValueMap.get(moduleId);
    }

    public String getKey() {
        return mKey;
    }

    /**
     * This method takes no module id, so the debug flag it uses comes from whichever module last
     * touched any setting through sModuleId. It does not store the value.
     */
    public boolean validate(String value) {
        return mValidator.isValid(value, DEBUG.getBoolValue(sModuleId));
    }

    synchronized public int getIntValue(String moduleId) {
        String value = mValueMap.get(moduleId);
        sModuleId = moduleId;
        // The raw value is parsed on every call; nothing parsed is cached.
        if (null == value) return mParser.parseInt(mValueMap.get(DEFAULT_MODULE_ID));
        return mParser.parseInt(mValueMap.get(moduleId));
    }

    synchronized public boolean getBoolValue(String moduleId) {
        String value = mValueMap.get(moduleId);
        sModuleId = moduleId;
        if (null == value) return mParser.parseBool(mValueMap.get(DEFAULT_MODULE_ID));
        return mParser.parseBool(mValueMap.get(moduleId));
    }

    synchronized public String getStringValue(String moduleId) {
        String value = mValueMap.get(moduleId);
        sModuleId = moduleId;
        if (null == value) return mParser.parseString(mValueMap.get(DEFAULT_MODULE_ID));
        return mParser.parseString(mValueMap.get(moduleId));
    }

    synchronized public double getDoubleValue(String moduleId) {
        String value = mValueMap.get(moduleId);
        sModuleId = moduleId;
        if (null == value) return mParser.parseDouble(mValueMap.get(DEFAULT_MODULE_ID));
        return mParser.parseDouble(mValueMap.get(moduleId));
    }

    synchronized public Map getMapValue(String moduleId) {
        String value = mValueMap.get(moduleId);
        sModuleId = moduleId;
        // Reading DEBUG here also overwrites the shared sModuleId, but with the same module id.
        boolean debugModeEnabled = DEBUG.getBoolValue(moduleId);
        if (null == value) return mParser.parseMap(mValueMap.get(DEFAULT_MODULE_ID), debugModeEnabled);
        return mParser.parseMap(mValueMap.get(moduleId), debugModeEnabled);
    }

    public String getHumanReadableString() {
        return mHumanReadableString;
    }

    public String getConfigType() {
        return mConfigType;
    }

    /**
     * A linear search over all constants by exact, case-sensitive key; returns null for an unknown
     * key.
     */
    public static ORABaseConfigSettings get(String key) {
        for (ORABaseConfigSettings setting : ORABaseConfigSettings.values()) {
            if (setting.getKey().equals(key)) {
                return setting;
            }
        }
        return null;
    }
}
