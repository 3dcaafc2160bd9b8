package com.evdenor.manager.exception;

/**
 * A preference that is not declared, or a value of another type than the one declared.
 */
public class ValidationException extends Exception {

    public ValidationException(String s) {

        super(s);
    }
}
