package com.ixmeria.util;

import android.util.Log;

/**
 * Logging over android.util.Log, off until configPrint(true). The tag is the calling class's
 * simple name, after the custom prefix when one is set ("platform:Sale").
 */
public class LoggerUtils {
    private static boolean print;
    private static String tagPrefix = "";

    public static void configPrint(boolean enable) {
        print = enable;
    }

    public static void setCustomTagPrefix(String prefix) {
        tagPrefix = prefix == null ? "" : prefix;
    }

    public static void d(String msg) {
        if (print) {
            Log.d(tag(), String.valueOf(msg));
        }
    }

    public static void i(String msg) {
        if (print) {
            Log.i(tag(), String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        if (print) {
            Log.e(tag(), String.valueOf(msg));
        }
    }

    private static String tag() {
        String name = new Throwable().getStackTrace()[2].getClassName();
        name = name.substring(name.lastIndexOf('.') + 1);
        return tagPrefix.isEmpty() ? name : tagPrefix + ":" + name;
    }
}
