/*
 * Checked exception that carries only a message string.
 */
package com.newland.acquire.core.exception;

public class NetException extends Exception{
    public NetException(String message) {
        super(message);
    }
}
