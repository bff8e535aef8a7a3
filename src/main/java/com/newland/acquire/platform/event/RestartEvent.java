/*
 * An empty event with no fields, so only its type carries meaning.
 */
package com.newland.acquire.platform.event;

public class RestartEvent {

    public RestartEvent() {

    }
}
