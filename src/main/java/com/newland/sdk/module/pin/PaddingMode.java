/*
 * Pairs a padding mode with a key length; both are set once in the constructor and only read back,
 * since there are no setters.
 */
package com.newland.sdk.module.pin;

/**
 * 填充方式
 *
 */
public class PaddingMode {
    public enum Mode {
        NONE, PKCS7, ONE_AND_ZEROS, ZEROS_AND_LEN, ZEROS
    }

    private Mode mode;
    private int keyLen;

    public PaddingMode(Mode mode, int keyLen) {
        super();
        this.mode = mode;
        this.keyLen = keyLen;
    }

    public int getKeyLen() {
        return keyLen;
    }

    public Mode getMode() {
        return mode;
    }
}
