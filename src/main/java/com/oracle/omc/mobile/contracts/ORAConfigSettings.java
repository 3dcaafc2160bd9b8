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
     * @param value                   settings value to be set in the preference
     * @param moduleId                module the value is set for
     */
    public boolean setValue(String value,String moduleId);

    /**
     * Validate config and throw a Runtime exception if there are errors
     *
     * @param value
     * @return true if validation has passed, false if validation on a long value has failed
     */
    public boolean validate(String value);

    /**
     * Method that sets the default configuration setting value for the current configuration field
     * @param moduleId
     */
    public void setDefault(String moduleId);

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
     * @param moduleId module whose value is fetched
     * @return Value of the preference
     */
    public String getValue(String moduleId);

    /**
     * Convert fetched config value to int
     *
     * @param moduleId
     * @return converted int value from fetched configuration value
     */
    public int getIntValue(String moduleId);


    /**
     * Convert fetched config value to boolean
     *
     * @param moduleId
     * @return converted boolean value from fetched configuration value
     */
    public boolean getBoolValue(String moduleId);

    /**
     * Convert fetched config value to String
     *
     * @param moduleId
     * @return converted String value from fetched configuration value
     */
    public String getStringValue(String moduleId);

    /**
     * Convert fetched config value to double
     *
     * @param moduleId
     * @return converted double value from fetched configuration value
     */
    public double getDoubleValue(String moduleId);


    /**
     * Convert fetched config value to Map. It will exhibit a max/min config range
     *
     * @param   moduleId
     * @return  Map with two keys, Long.MIN_VALUE and Long.MAX_VALUE as keys and their respective config values
     */
    public Map getMapValue(String moduleId);

    /**
     * contract to return a human readable value of the expected config. This is used to report errors when
     * an invalid config value was attempted to be set
     */
    public String getHumanReadableString();

    /**
     * Unlike the per-module methods above, these two take no module argument. They describe the single
     * configuration field an implementation represents, and getHumanReadableString is used
     * alongside them when reporting a rejected value.
     */
    public String getConfigType();

    /**
     * This is the preference key the field is addressed by.
     */
    public String getKey();
}
