package com.newland.acquire.core;

import android.app.Application;
import android.content.Context;

/**
 * Application base of the transaction host. The instance is kept as soon as the base context is
 * attached, so parameters and resources can be read before onCreate runs.
 */
public class BaseApplication extends Application {

    private static BaseApplication instance;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
    }
}
