// Stand-in for the device SDK's MAC result: the MAC, and a second value that the callers leave
// null.
package com.newland.sdk.module.pin;

public class MacResult {
    private final byte[] mac;
    private final byte[] extData;

    public MacResult(byte[] mac, byte[] extData) {
        this.mac = mac;
        this.extData = extData;
    }

    public byte[] getMac() {
        return mac;
    }
}
