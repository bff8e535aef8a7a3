// Stand-in for the SP pinpad driver's working-key record: the working keys (hex, as the host sent
// them, under their master key) kept for one master key index, by the driver's key names.
package com.newland.sdk.me.module.externalPininput;

import java.util.Properties;

public class WorkingKeyRecord {
    final Properties values = new Properties();

    public void setIndex(String index) {
        set("INDEX", index);
    }

    public String getPinKey() {
        return values.getProperty("PIN");
    }

    public void setPinKey(String key) {
        set("PIN", key);
    }

    public String getPinSm4Key() {
        return values.getProperty("PIN_SM4");
    }

    public void setPinSm4Key(String key) {
        set("PIN_SM4", key);
    }

    public String getTrackKey() {
        return values.getProperty("TRACK");
    }

    public void setTrackKey(String key) {
        set("TRACK", key);
    }

    public String getTrackSm4Key() {
        return values.getProperty("TRACK_SM4");
    }

    public void setTrackSm4Key(String key) {
        set("TRACK_SM4", key);
    }

    public String getDataKey() {
        return values.getProperty("DATAENCRY");
    }

    public void setDataKey(String key) {
        set("DATAENCRY", key);
    }

    public String getDataSm4Key() {
        return values.getProperty("DATAENCRY_SM4");
    }

    public void setDataSm4Key(String key) {
        set("DATAENCRY_SM4", key);
    }

    public void setMacKey(String key) {
        set("MAC", key);
    }

    public void setMacSm4Key(String key) {
        set("MAC_SM4", key);
    }

    private void set(String name, String value) {
        if (value == null) {
            values.remove(name);
        } else {
            values.setProperty(name, value);
        }
    }
}
