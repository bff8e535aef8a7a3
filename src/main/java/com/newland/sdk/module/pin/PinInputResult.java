/*
 * Mutable holder pairing a PIN block with its KSN. The constructor and setters store the given
 * array references as they are, and the getters return those same arrays without copying.
 */
package com.newland.sdk.module.pin;

/**
 * PIN输入结果,包含PIN密文和KSN
 *
 */
public class PinInputResult {
    private byte[] pinblock;
    private byte[] KSN;

    public PinInputResult(byte[] pinblock, byte[] kSN) {
        super();
        this.pinblock = pinblock;
        KSN = kSN;
    }

    public byte[] getKSN() {
        return KSN;
    }

    public byte[] getPinblock() {
        return pinblock;
    }

    public void setKSN(byte[] kSN) {
        KSN = kSN;
    }

    public void setPinblock(byte[] pinblock) {
        this.pinblock = pinblock;
    }
}
