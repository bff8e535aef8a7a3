package com.ixmeria.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Text checks and hex text conversion.
 */
public class StringUtils {

    /**
     * True for null and for text of blanks only.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * True for null and "" only.
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * True when the text has at least one character and all are 0 to 9.
     */
    public static boolean isDigital(String str) {
        return str != null && str.matches("[0-9]+");
    }

    /**
     * Hex text to the UTF-8 text it encodes, for example "3132" gives "12".
     */
    public static String hexToStr(String hex) throws UnsupportedEncodingException {
        return new String(BytesUtils.hexToBytes(hex), "UTF-8");
    }

    /**
     * Text to the upper-case hex of its UTF-8 bytes, for example "12" gives "3132".
     */
    public static String strToHex(String str) {
        return BytesUtils.bcdToString(str.getBytes(StandardCharsets.UTF_8));
    }
}
