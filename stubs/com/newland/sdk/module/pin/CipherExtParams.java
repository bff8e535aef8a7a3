// Stand-in for the device SDK's extra cipher parameters: the CBC initial vector.
package com.newland.sdk.module.pin;

public class CipherExtParams {
    private byte[] cbcInit;

    public byte[] getCbcInit() {
        return cbcInit;
    }

    public void setCbcInit(byte[] cbcInit) {
        this.cbcInit = cbcInit;
    }
}
