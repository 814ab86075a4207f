// Stand-in for OneSignal's OSNotificationPayload (not served by any registry): the content of a push.
package com.onesignal;

import org.json.JSONObject;

/**
 * The data of a push that the app reads.
 */
public class OSNotificationPayload {

    /**
     * The push's custom key/value data, or null when it has none.
     */
    public JSONObject additionalData;
}
