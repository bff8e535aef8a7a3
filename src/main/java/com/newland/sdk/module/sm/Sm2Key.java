package com.newland.sdk.module.sm;

/**
 * Sm2 key information
 */
public class Sm2Key {
    /**
     * The arrays are exposed directly; every holder shares and can modify them.
     */
    public byte[] eccprikey;
    public byte[] eccpubKey;
}
