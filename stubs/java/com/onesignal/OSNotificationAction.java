// Stand-in for OneSignal's OSNotificationAction (not served by any registry): what the user did with a push.
package com.onesignal;

/**
 * The user's action on a shown push.
 */
public class OSNotificationAction {

    public enum ActionType {
        /**
         * The notification itself was tapped.
         */
        Opened
    }

    public ActionType type;
}
