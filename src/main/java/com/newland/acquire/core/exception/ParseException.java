/*
 * Checked exception carrying only a message; distinct from java.text.ParseException.
 */
package com.newland.acquire.core.exception;

public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
