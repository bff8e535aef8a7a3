package com.newland.acquire.core.params;

import android.content.Context;
import android.content.SharedPreferences;

import com.newland.acquire.core.BaseApplication;

import java.util.Map;

/**
 * The app's persistent parameters, kept as text: numbers as digit strings, flags as "1"/"0".
 * Keys are the ones in ParamsConst.
 */
public class ParamsUtils {
    private static final String PREFS_NAME = "params";

    private static SharedPreferences prefs() {
        return BaseApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return getString(key, null);
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static int getInt(String key) {
        return getInt(key, 0);
    }

    /**
     * A missing value, or one that is not a number, gives def.
     */
    public static int getInt(String key, int def) {
        try {
            return Integer.parseInt(prefs().getString(key, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean def) {
        String value = prefs().getString(key, null);
        return value == null ? def : "1".equals(value);
    }

    /**
     * @return whether the value was stored
     */
    public static boolean setString(String key, String value) {
        return prefs().edit().putString(key, value).commit();
    }

    public static boolean setBoolean(String key, boolean value) {
        return setString(key, value ? "1" : "0");
    }

    public static boolean save(Map<String, String> params) {
        SharedPreferences.Editor editor = prefs().edit();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        return editor.commit();
    }
}
