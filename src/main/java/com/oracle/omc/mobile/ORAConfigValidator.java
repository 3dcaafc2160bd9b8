/*
 * Checks that a setting string is a whole number greater than zero.
 */
package com.oracle.omc.mobile;

class ORAConfigValidator
{
    boolean isValid(String value, boolean debugModeEnabled)
    {
        try
        {
            int maxValue = Integer.parseInt(value);
            // Zero and negatives give false, and so does non-numeric or out-of-int-range text,
            // through the caught exception.
            return (maxValue > 0);
        }
        catch (NumberFormatException e)
        {
            ORALog.d("NumberFormatException: " + e, debugModeEnabled);
            return false;
        }
    }
}
