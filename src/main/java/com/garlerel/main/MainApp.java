/*
 * Creates a private SharedPreferences store named after the package when the process starts,
 * shares it through a static getter, and then starts analytics.
 */
package com.garlerel.main;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.garlerel.main.analytics.Analytics;

public class MainApp extends Application {

    private static final String packageName = MainApp.class.getPackage().getName();
    /**
     * Null until onCreate runs, which happens before any activity or service of the app is
     * created.
     */
    private static SharedPreferences prefs;

    public static SharedPreferences getPrefs() {
        return prefs;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        prefs = this.getSharedPreferences(packageName, Context.MODE_PRIVATE);

        Analytics.init(this);
    }
}
