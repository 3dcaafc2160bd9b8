package com.oracle.omc.mobile;

import android.content.Context;

/**
 * Deletes data left by earlier storage formats: the event directory and the old shared preferences
 * files.
 */
@SuppressWarnings("JavaDoc")
class ORATaskSdkReset extends ORATask {
    private final Context mContext;

    /**
     * Shared preferences files of previous storage formats
     */
    private static final String[] previousSharedPrefs = new String[]{
            "ORACLE_STATE_VARIABLES", "ORACLE_SETTINGS",
            "OraclePrefFile", "OracleConfig", "OracleMeta"};

    ORATaskSdkReset(final Context context, final String moduleId) {
        mModuleId = moduleId;
        mContext = context;
    }

    /**
     * Deletes the local event files and the shared preferences files of
     * previous storage formats.
     */
    @Override
    protected Void runTask() {
        final String oracleDirName = "ORAEvents";
        final boolean debugModeEnabled = ORABaseConfigSettings.DEBUG.getBoolValue(mModuleId);

        // Delete all local event files
        try {
            // Each deletion has its own try so a failure in one still lets the other run; getDir
            // creates the directory if it is missing.
            ORAUtils.rmDir(mContext.getDir(oracleDirName, Context.MODE_PRIVATE));
        } catch (final RuntimeException ex) {
            ORALog.e("RuntimeException while deleting previous event files: " + ex,
                    debugModeEnabled);
        }

        // Reset all previous shared preferences files
        try {
            ORAUtils.deleteSharedPreferences(mContext, previousSharedPrefs);
        } catch (final RuntimeException ex) {
            ORALog.e("RuntimeException while deleting previous shared preferences: " + ex,
                    debugModeEnabled);
        }

        return null;
    }

    @Override
    protected ORADebugHook.ORADebugEventType getTaskType() {
        return ORADebugHook.ORADebugEventType.RESET;
    }
}
