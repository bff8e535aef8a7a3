package com.newland.acquire.core.utils;

import android.os.Build;

/**
 * Tells whether the app runs on a Newland POS, whose security module can take the keys.
 */
public class NewlandPos {

    public static boolean isNewland() {
        return "newland".equalsIgnoreCase(Build.MANUFACTURER) || "newland".equalsIgnoreCase(Build.BRAND);
    }
}
