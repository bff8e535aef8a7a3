// Stand-in for the device SDK's reader of its settings files: the properties file at the given
// path (the first argument is not used here); a missing file has no values.
package com.newland.sdk.me.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtils {
    private final Properties properties = new Properties();

    private PropertiesUtils(String path) {
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        } catch (IOException e) {
            // no settings file on this device
        }
    }

    public static PropertiesUtils getInstance(String name, String path) {
        return new PropertiesUtils(path);
    }

    public String getValue(String key) {
        return properties.getProperty(key);
    }
}
