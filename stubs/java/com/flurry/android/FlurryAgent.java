// Stand-in for the Flurry analytics SDK (not served by any registry): an analytics service is not
// rebuilt; each call only logs what it is given.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Logs sessions, events and errors under the tag "FlurryAgent".
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context) {
        Log.i(TAG, "session started: " + context.getClass().getName());
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "session started: " + context.getClass().getName() + " (key " + apiKey + ")");
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session ended: " + context.getClass().getName());
    }

    public static void logEvent(String eventName) {
        Log.i(TAG, "event: " + eventName);
    }

    public static void logEvent(String eventName, java.util.Map<String, String> parameters) {
        Log.i(TAG, "event: " + eventName + " " + parameters);
    }

    public static void onError(String errorId, String message, Throwable error) {
        Log.e(TAG, "error " + errorId + ": " + message, error);
    }
}
