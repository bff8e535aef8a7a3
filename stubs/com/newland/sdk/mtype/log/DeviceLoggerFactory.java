// Stand-in for the device SDK's logger factory.
package com.newland.sdk.mtype.log;

public class DeviceLoggerFactory {
    public static DeviceLogger getLogger(String tag) {
        return new DeviceLogger(tag);
    }

    /** Turns the debug lines of every logger on or off. */
    public static void setDebugMode(boolean debug) {
        DeviceLogger.debugMode = debug;
    }
}
