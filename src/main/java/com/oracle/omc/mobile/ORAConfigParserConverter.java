/*
 * Converts setting values held as strings into ints, booleans, doubles, plain strings or maps,
 * with one method per target type.
 */
package com.oracle.omc.mobile;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ORAConfigParserConverter
{
    int parseInt(String value)
    {
        return Integer.parseInt(value);
    }

    boolean parseBool(String value)
    {
        // Any text other than "true", ignoring case, gives false rather than an error, and so does
        // null.
        return Boolean.parseBoolean(value);
    }

    double parseDouble(String value)
    {
        return Double.parseDouble(value);
    }

    String parseString(String value)
    {
        return value;
    }

    /**
     * Returns null when the text does not parse as a JSON object; the JSONException is caught and
     * logged, not rethrown.
     */
    Map parseMap(String value, boolean debugModeEnabled)
    {
        Map<String, Object> extraParams = null;
        try
        {
            extraParams = ORAUtils.jsonToMap(new JSONObject(value));
        }
        catch (JSONException e)
        {
            ORALog.d("JSONException: " + e, debugModeEnabled);
        }
        return extraParams;
    }
}
