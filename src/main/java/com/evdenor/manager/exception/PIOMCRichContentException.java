/*
 * Checked exception that only passes a message, and optionally a cause, to Exception.
 */
package com.evdenor.manager.exception;

public class PIOMCRichContentException extends Exception {

    public PIOMCRichContentException(String s) {

        super(s);
    }

    public PIOMCRichContentException(String s, Throwable t) {

        super(s, t);
    }
}
