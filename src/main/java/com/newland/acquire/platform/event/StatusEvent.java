/*
 * An immutable event holding one boolean, set once in the constructor and only read afterwards.
 */
package com.newland.acquire.platform.event;

public class StatusEvent {

    private final boolean status;

    public StatusEvent(boolean status) {
        this.status = status;
    }

    public boolean isStatus() {
        return status;
    }
}
