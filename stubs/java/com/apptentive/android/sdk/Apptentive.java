// Stand-in for the Apptentive feedback SDK (not served by any registry): a feedback service is not
// rebuilt; engage only logs the event it is given.
package com.apptentive.android.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Logs engagement events under the tag "Apptentive".
 */
public final class Apptentive {

    private static final String TAG = "Apptentive";

    private Apptentive() {
    }

    public static void engage(Context context, String event) {
        Log.i(TAG, "engage: " + event + " from " + context.getClass().getName());
    }
}
