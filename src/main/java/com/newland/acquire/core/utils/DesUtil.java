package com.newland.acquire.core.utils;

import com.ixmeria.crypto.DesUtils;
import com.ixmeria.util.BytesUtils;

/**
 * The DES steps of DukptMacUtils, ECB without padding. A cipher failure gives null.
 */
public class DesUtil {

    /**
     * Single DES encryption with an 8-byte key.
     */
    public static byte[] encryptDes(byte[] key, byte[] data) {
        return DesUtils.softDes(key, data);
    }

    /**
     * Single DES decryption with an 8-byte key.
     */
    public static byte[] decryptDes(byte[] key, byte[] data) {
        return DesUtils.softUndes(key, data);
    }

    /**
     * Triple DES encryption of hex data with a 16-byte hex key; the result is upper-case hex.
     */
    public static String encrype3DES(String key, String data) {
        return BytesUtils.bcdToString(DesUtils.softDes(BytesUtils.hexToBytes(key), BytesUtils.hexToBytes(data)));
    }
}
