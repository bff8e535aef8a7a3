/*
 * Checked exception for a rejected field, carrying the response code to return.
 */
package com.newland.acquire.core.exception;

/**
 * 域错误时抛出的异常
 */
public class FieldException extends Exception {
    public String responseCode;

    public FieldException(String responseCode, String message) {
        super(message);
        this.responseCode = responseCode;
    }
}
