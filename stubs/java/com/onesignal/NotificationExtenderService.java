// Stand-in for OneSignal's NotificationExtenderService (not served by any registry): the app service,
// declared in the manifest, that sees each received push first.
package com.onesignal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * OneSignal.deliver hands each received push to the subclass that the app's manifest declares,
 * before the NotificationReceivedHandler.
 */
public abstract class NotificationExtenderService extends Service {

    /**
     * @return true when the subclass has handled the push itself, so that it is neither shown nor
     * handed to the NotificationReceivedHandler; false to let OneSignal go on with it
     */
    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult result);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
