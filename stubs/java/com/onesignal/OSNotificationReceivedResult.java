// Stand-in for OneSignal's OSNotificationReceivedResult (not served by any registry): a push given to
// the app's NotificationExtenderService before it is shown.
package com.onesignal;

/**
 * A received push as the NotificationExtenderService sees it.
 */
public class OSNotificationReceivedResult {

    public OSNotificationPayload payload;
}
