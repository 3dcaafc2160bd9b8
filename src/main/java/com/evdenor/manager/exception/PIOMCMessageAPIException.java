/*
 * Checked exception with only message and message-plus-cause constructors; it adds no fields or
 * behavior.
 */
package com.evdenor.manager.exception;

public class PIOMCMessageAPIException extends Exception {

    public PIOMCMessageAPIException(String str) {

        super(str);
    }

    public PIOMCMessageAPIException(String str, Throwable t) {

        super(str, t);
    }
}
