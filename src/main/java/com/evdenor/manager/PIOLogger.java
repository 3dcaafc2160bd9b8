package com.evdenor.manager;

import android.util.Log;

/**
 * Manager for library logs
 */
public final class PIOLogger {

    // default settings
    private static int LOGGING_LEVEL = Log.INFO;
    private static boolean IS_ENABLED = true;

    private PIOLogger() {}

    /**
     * Set this to false to disable library logs
     * @param isEnabled whether library logs are written
     */
    public static void setLoggingEnabled(final boolean isEnabled) {
        IS_ENABLED = isEnabled;
    }

    /**
     * Set minimum logging level
     * @param loggingLevel Log.VERBOSE | Log.DEBUG | Log.INFO | Log.WARN | Log.ERROR
     */
    public static void setLoggingLevel(final int loggingLevel) {
        LOGGING_LEVEL = loggingLevel;
    }

    /**
     * All levels go through println, which writes under the tag "evdenor" only when logging is
     * enabled and the level is at least LOGGING_LEVEL. The INFO default hides v and d.
     */
    public static int v(final Object ... msg)
    { return println(Log.VERBOSE, msg); }

    public static int d(final Object ... msg)
    { return println(Log.DEBUG, msg); }

    public static int i(final Object ... msg)
    { return println(Log.INFO, msg); }

    public static int w(final Object ... msg)
    { return println(Log.WARN, msg); }

    public static int e(final Object ... msg)
    { return println(Log.ERROR, msg); }

    private static int println(final int priority, final Object ... msg) {
        if (IS_ENABLED && LOGGING_LEVEL <= priority) {
            StringBuilder sb = new StringBuilder();

            // Parts are joined with no separator. The method returns 0 when suppressed, otherwise
            // the result of Log.println.
            for (Object obj : msg) {
                sb.append(obj);
            }

            return Log.println(priority, "evdenor", sb.toString());
        }

        return 0;
    }
}
