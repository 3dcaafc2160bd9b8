package com.oracle.omc.mobile.contracts;

import java.util.Map;

/**
 * Class that performs operations on individual config values from ORASessionConfiguration
 */
public interface ORAConfigSettings {

    /**
     * Method that sets configuration setting value. This will also validate the config value for errors
     * as well as distribute the config if the corresponding setting was set to be remotely configurable.
     *
     * @param configPrefKey           name of the preference to be set
     * @param value                   settings value to be set in the preference
     */
    public boolean setValue(String configPrefKey,String value);

    /**
     * Validate config and throw a Runtime exception if there are errors
     *
     * @param configPrefKey
     * @return true if validation has passed, false if validation on a long value has failed
     */
    public boolean validate(String configPrefKey);

    /**
     * Method that sets the default configuration setting value for the current configuration field
     * @param configPrefKey
     */
    public void setDefault(String configPrefKey);

    /**
     * Method that checks if a configuration value is required in shared preferences and there isn't any configuration result
     * from a remote location either.
     *
     * @return true if value hasn't been set in shared preferences
     */
    public boolean isRequired();

    /**
     * Fetch value from shared preferences for the configuration provided. If fetched value is null, the
     * default configuration values will be fetched
     *
     * @param configPrefKey preference key
     * @return Value of the preference
     */
    public String getValue(String configPrefKey);

    /**
     * Convert fetched config value to int
     *
     * @param configPrefKey
     * @return converted int value from fetched configuration value
     */
    public int getIntValue(String configPrefKey);


    /**
     * Convert fetched config value to boolean
     *
     * @param configPrefKey
     * @return converted boolean value from fetched configuration value
     */
    public boolean getBoolValue(String configPrefKey);

    /**
     * Convert fetched config value to String
     *
     * @param configPrefKey
     * @return converted String value from fetched configuration value
     */
    public String getStringValue(String configPrefKey);

    /**
     * Convert fetched config value to double
     *
     * @param configPrefKey
     * @return converted double value from fetched configuration value
     */
    public double getDoubleValue(String configPrefKey);


    /**
     * Convert fetched config value to Map. It will exhibit a max/min config range
     *
     * @param   configPrefKey
     * @return  Map with two keys, Long.MIN_VALUE and Long.MAX_VALUE as keys and their respective config values
     */
    public Map getMapValue(String configPrefKey);

    /**
     * contract to return a human readable value of the expected config. This is used to report errors when
     * an invalid config value was attempted to be set
     */
    public String getHumanReadableString();

    /**
     * Unlike the per-key methods above, these two take no key argument. They describe the single
     * configuration field an implementation represents, and getHumanReadableString is used
     * alongside them when reporting a rejected value.
     */
    public String getConfigType();

    /**
     * This is the preference key the field is addressed by. It is the same kind of string the
     * configPrefKey parameters above take.
     */
    public String getKey();
}
