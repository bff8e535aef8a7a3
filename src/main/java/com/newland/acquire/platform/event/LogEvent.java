package com.newland.acquire.platform.event;

/**
 * Posted sticky with each line for the main screen's log.
 */
public class LogEvent {

    private final String message;

    public LogEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
