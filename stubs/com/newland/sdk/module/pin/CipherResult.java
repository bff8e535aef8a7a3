// Stand-in for the device SDK's cipher result: the data, and a second value that the callers
// leave null.
package com.newland.sdk.module.pin;

public class CipherResult {
    private final byte[] data;
    private final byte[] extData;

    public CipherResult(byte[] data, byte[] extData) {
        this.data = data;
        this.extData = extData;
    }

    public byte[] getData() {
        return data;
    }
}
