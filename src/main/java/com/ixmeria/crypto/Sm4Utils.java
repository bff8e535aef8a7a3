package com.ixmeria.crypto;

import org.bouncycastle.crypto.engines.SM4Engine;

/**
 * SM4 with a 16-byte key in ECB mode without padding: the data must be whole 16-byte blocks. A
 * key or data that does not fit gives null.
 */
public class Sm4Utils {

    public static byte[] encrypt(byte[] key, byte[] data) {
        return DesUtils.ecb(new SM4Engine(), true, key, data);
    }

    public static byte[] decrypt(byte[] key, byte[] data) {
        return DesUtils.ecb(new SM4Engine(), false, key, data);
    }
}
