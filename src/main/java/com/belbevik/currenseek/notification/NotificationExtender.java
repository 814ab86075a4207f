/*
 * OneSignal service invoked when a push arrives. It reads the payload's additional data and its
 * "type" key, then returns false on every path, whether or not data is present.
 */
package com.belbevik.currenseek.notification;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import org.json.JSONObject;


public class NotificationExtender extends NotificationExtenderService {

    public NotificationExtender() {

    }

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult osNotificationReceivedResult) {
        JSONObject data = osNotificationReceivedResult.payload.additionalData;
        if (data == null)
            return false;
        // optString returns null here when "type" is absent.
        String type = data.optString("type", null);
        if (type == null) {
        } else {
            return false;
        }
        return false;
    }
}
