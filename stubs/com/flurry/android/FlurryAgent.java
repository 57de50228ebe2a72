package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics SDK, whose service can't be reached here: it records what the app reports,
 * the key given to init and each event and error, and writes it to the log under the tag "FlurryAgent".
 */
public final class FlurryAgent {

    private static boolean logEvents;
    private static boolean reportLocation;
    private static boolean captureUncaughtExceptions;
    private static String apiKey;

    private FlurryAgent() {
    }

    public static void setLogEvents(boolean enabled) {
        logEvents = enabled;
    }

    public static void setReportLocation(boolean enabled) {
        reportLocation = enabled;
    }

    public static void setCaptureUncaughtExceptions(boolean enabled) {
        captureUncaughtExceptions = enabled;
    }

    /**
     * Only keeps the key and writes a log line; the Flurry SDK also installs crash reporting when
     * setCaptureUncaughtExceptions(true) was called.
     */
    public static void init(Context context, String key) {
        apiKey = key;
        Log.i("FlurryAgent", "init " + context.getPackageName() + " key=" + key + " location=" + reportLocation
                + " uncaughtExceptions=" + captureUncaughtExceptions);
    }

    public static void logEvent(String eventId) {
        if (logEvents) {
            Log.i("FlurryAgent", "event " + eventId + " key=" + apiKey);
        }
    }

    public static void onError(String errorId, String message, Throwable throwable) {
        Log.w("FlurryAgent", "error " + errorId + ": " + message + " key=" + apiKey, throwable);
    }
}
