// Stand-in for the device SDK's byte helpers: hex text and big-endian integers.
package com.newland.sdk.mtype.util;

public class InnerUtils {
    public static String hexString(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] hex2byte(String hex) {
        if (hex == null) {
            return null;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    public static byte[] intToBytes(int value, int len, boolean bigEndian) {
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            out[bigEndian ? len - 1 - i : i] = (byte) (value >> (8 * i));
        }
        return out;
    }

    public static int bytesToInt(byte[] data, int offset, int len, boolean bigEndian) {
        int value = 0;
        for (int i = 0; i < len; i++) {
            value = value << 8 | data[offset + (bigEndian ? i : len - 1 - i)] & 0xFF;
        }
        return value;
    }
}
