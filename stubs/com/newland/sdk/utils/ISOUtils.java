// Stand-in for the device SDK's hex helpers.
package com.newland.sdk.utils;

import com.newland.sdk.mtype.util.InnerUtils;

public class ISOUtils {
    public static String hexString(byte[] data) {
        return InnerUtils.hexString(data);
    }

    public static byte[] hex2byte(String hex) {
        return InnerUtils.hex2byte(hex);
    }
}
