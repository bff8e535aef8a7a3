/*
 * Logs timings in milliseconds: log prints the current time under "Tag" plus the tag. consume
 * prints the time since the last start or consume call, then resets the shared mark.
 */
package com.newland.acquire.core.utils;

import android.util.Log;

public class TimeTest {

    private static long last = 0;

    public static void log(int tag) {
        Log.e("Tag" + tag,"" + System.currentTimeMillis());
    }

    public static void start() {
        last = System.currentTimeMillis();
    }

    public static void consume(Object tag) {
        long now = System.currentTimeMillis();
        Log.e("Tag" + tag,"耗时:" + (now - last));
        last = now;
    }

}
