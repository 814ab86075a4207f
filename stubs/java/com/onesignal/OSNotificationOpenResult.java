// Stand-in for OneSignal's OSNotificationOpenResult (not served by any registry): a tapped push.
package com.onesignal;

/**
 * Handed to OneSignal.NotificationOpenedHandler: the push and the action taken on it.
 */
public class OSNotificationOpenResult {

    public OSNotification notification;
    public OSNotificationAction action;
}
