package com.oracle.omc.mobile.exceptions;

/**
 * This is a wrapper class to contain and categorize all the runtime exceptions that can happen in the SDK
 */
public class ORARuntimeException extends RuntimeException {
    /**
     * Prefixed to every message so SDK runtime failures are recognisable in logs.
     */
    public static final String ORA_RUNTIME_EXCEPTION_TAG = "[Oracle Runtime Exception] ";

    public ORARuntimeException(String errorString) {
        super(ORA_RUNTIME_EXCEPTION_TAG + errorString);
    }
}
