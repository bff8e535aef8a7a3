// Stand-in for the device SDK's logger: writes to the Android log; debug lines only in debug mode.
package com.newland.sdk.mtype.log;

import android.util.Log;

public class DeviceLogger {
    static volatile boolean debugMode = true;
    private final String tag;

    DeviceLogger(String tag) {
        this.tag = tag;
    }

    public void debug(String msg) {
        if (debugMode) {
            Log.d(tag, msg);
        }
    }

    public void info(String msg) {
        Log.i(tag, msg);
    }

    public void error(String msg) {
        Log.e(tag, msg);
    }
}
