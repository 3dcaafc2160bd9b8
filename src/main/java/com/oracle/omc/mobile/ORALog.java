/*
 * Thin static wrappers around android.util.Log that tag every message "ORA", with one group each
 * for the debug, error, info and verbose levels. Each level has overloads with and without a
 * Throwable. The overloads taking debugModeEnabled write only when that flag is true; the rest
 * always write. Callers in the shown code pass the module's DEBUG setting as that flag.
 */
package com.oracle.omc.mobile;

import android.util.Log;

class ORALog {

    private static final String LOG_TAG = "ORA";

    // Prevents instantiating this utility class
    private ORALog() { throw new UnsupportedOperationException(); }

    /**
     * Writes whatever any module's debug setting is.
     */
    static void d(final String msg) {
        Log.d(LOG_TAG, msg);
    }
    /**
     * Writes at debug level only when debugModeEnabled is true.
     */
    static void d(final String msg, boolean debugModeEnabled) {
        if (debugModeEnabled) {
            Log.d(LOG_TAG, msg);
        }
    }

    static void d(final String msg, final Throwable throwable) {
        Log.d(LOG_TAG, msg, throwable);
    }
    static void d(final String msg, final Throwable throwable, boolean debugModeEnabled) {
        if (debugModeEnabled) {
            Log.d(LOG_TAG, msg, throwable);
        }
    }

    static void e(final String msg) {
        Log.e(LOG_TAG, msg);
    }
    static void e(final String msg, boolean debugModeEnabled) {
        if (debugModeEnabled) {
            Log.e(LOG_TAG, msg);
        }
    }

    static void e(final String msg, final Throwable throwable) {
        Log.e(LOG_TAG, msg, throwable);
    }
    static void e(final String msg, final Throwable throwable, boolean debugModeEnabled) {
        if (debugModeEnabled) {
            Log.e(LOG_TAG, msg, throwable);
        }
    }

    static void i(final String msg) {
        Log.i(LOG_TAG, msg);
    }

    static void i(final String msg, boolean debugModeEnabled) {
        if (debugModeEnabled) {
            Log.i(LOG_TAG, msg);
        }
    }

    static void i(final String msg, final Throwable throwable) {
        Log.i(LOG_TAG, msg, throwable);
    }

    static void i(final String msg, final Throwable throwable, boolean debugModeEnabled) {
        if (debugModeEnabled) {
            Log.i(LOG_TAG, msg, throwable);
        }
    }

    static void v(final String msg) {
        Log.v(LOG_TAG, msg);
    }
    static void v(final String msg, boolean debugModeEnabled) {
        if (debugModeEnabled) {
            Log.v(LOG_TAG, msg);
        }
    }

    static void v(final String msg, final Throwable throwable) {
        Log.v(LOG_TAG, msg, throwable);
    }
    static void v(final String msg, final Throwable throwable, boolean debugModeEnabled) {
        if (debugModeEnabled) {
            Log.v(LOG_TAG, msg, throwable);
        }
    }

}
