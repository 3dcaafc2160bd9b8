/*
 * Pairs each configure failure with its fixed message text from EvdeNorConstants, and
 * getDescription returns that text.
 */
package com.evdenor.manager;

/**
 * Why a configure call failed; the description goes to the app's PIOConfigurationListener.
 */
enum PIOConfigurationFailureReason {
    /**
     * The declaration order sets each constant's ordinal, so reordering the constants changes what
     * ordinal() returns.
     */
    CONTEXT_NULL(EvdeNorConstants.CONFIG_ERROR_REASON_CONTEXT_NULL),
    MISSING_CONFIG_FILENAME(EvdeNorConstants.CONFIG_ERROR_REASON_MISSING_FILENAME),
    FILE_UNREADABLE(EvdeNorConstants.CONFIG_ERROR_REASON_FILE_UNREADABLE),
    INVALID_APIKEY(EvdeNorConstants.CONFIG_ERROR_REASON_INVALID_APIKEY),
    INVALID_ACCOUNT_TOKEN(EvdeNorConstants.CONFIG_ERROR_REASON_INVALID_ACCOUNT_TOKEN);

    private final String mDescription;

    PIOConfigurationFailureReason(String description) {
        mDescription = description;
    }

    String getDescription() {
        return mDescription;
    }
}
