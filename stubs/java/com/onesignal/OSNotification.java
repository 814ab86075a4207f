// Stand-in for OneSignal's OSNotification (not served by any registry): a received push.
package com.onesignal;

/**
 * A push handed to OneSignal.NotificationReceivedHandler.
 */
public class OSNotification {

    public OSNotificationPayload payload;
}
