// Stand-in for the device's native library access. This device has no secure processor to check
// an offline PIN, so NDK_SecVerifyPIN always fails.
package com.newland.ndk;

import com.newland.ndk.structs.ST_SEC_RSA_KEY;

public class NdkApiManager {
    /** Error code of a call this stand-in cannot carry out. */
    public static final int NDK_ERR_NOT_SUPPORT = -1;
    private static final NdkApiManager INSTANCE = new NdkApiManager();
    private final SecN secN = new SecN();

    public static NdkApiManager getNdkApiManager() {
        return INSTANCE;
    }

    public SecN getSecN() {
        return secN;
    }

    /** The security calls. */
    public static class SecN {
        public int NDK_SecVerifyPIN(byte keyIndex, byte algorithm, int keyLen, byte[] encryptedKey, byte[] pan,
                                    int pinBlockLen, byte[] pinBlock, ST_SEC_RSA_KEY rsaKey, byte[] out, byte type) {
            return NDK_ERR_NOT_SUPPORT;
        }
    }
}
