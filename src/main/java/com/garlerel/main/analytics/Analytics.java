/*
 * Thin static wrapper around FlurryAgent so the rest of the app reports events and errors without
 * calling the library directly. MainApp calls init in onCreate, before any activity or service
 * logs; init also turns on event logging, location reporting and capture of uncaught exceptions.
 */
package com.garlerel.main.analytics;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;

public class Analytics {

    private static String apiKey = "YOUR_FLURRY_API_KEY";

    public static void init(Context context) {

        // Enable Flurry in release
        Log.d(Analytics.class.getSimpleName(), "Release Mode: Analytics Enabled");
        FlurryAgent.setLogEvents(true);
        FlurryAgent.setReportLocation(true);
        FlurryAgent.setCaptureUncaughtExceptions(true);
        FlurryAgent.init(context, apiKey);
    }

    public static void logEvent(String eventId) {
        FlurryAgent.logEvent(eventId);
    }

    public static void logError(String errorId, String message, Throwable throwable) {
        FlurryAgent.onError(errorId, message, throwable);
    }

}
