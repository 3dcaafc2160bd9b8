/*
 * Checked exception offering a message constructor and a message-plus-cause constructor, with
 * nothing else added.
 */
package com.evdenor.manager.exception;

public class PIOMCMessageException extends Exception {

    public PIOMCMessageException(String s) {

        super(s);
    }

    public PIOMCMessageException(String s, Throwable t) {

        super(s, t);
    }
}
