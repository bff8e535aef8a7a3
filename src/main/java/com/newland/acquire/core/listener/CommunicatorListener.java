/*
 * Callback interface for received socket data, errors, close, and outgoing data.
 */
package com.newland.acquire.core.listener;

public interface CommunicatorListener {

    void accept(byte[] socketData);

    void exception(Throwable e);

    void close();

    void send(byte[] sendData);
}
