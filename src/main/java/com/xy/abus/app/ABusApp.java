/*
 * Keeps the Application in a static field set in onCreate, so code without a Context can reach it;
 * getInstance returns null until then.
 */
package com.xy.abus.app;

import android.app.Application;

import com.xy.abus.BuildConfig;

public class ABusApp extends Application {
    /**
     * Analytics runs while this is false.
     */
    public static boolean debug = BuildConfig.DEBUG;

    private static ABusApp instance;

    public static ABusApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
