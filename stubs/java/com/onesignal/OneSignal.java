// Stand-in for the OneSignal push SDK (not served by any registry). Not a push service: it keeps the
// handlers that the app registers, hands out locally generated ids, and delivers pushes that come
// in through its one entry, OneSignal.deliver(additionalData, opened).
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * OneSignal.startInit(context).setNotificationOpenedHandler(h).setNotificationReceivedHandler(h).init()
 * registers the handlers; OneSignal.deliver(data, opened) hands them a push.
 */
public final class OneSignal {

    private static final String TAG = "OneSignal";
    private static final String PREFERENCES = "onesignal";

    /**
     * Called when the user taps a push.
     */
    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    /**
     * Called when a push arrives.
     */
    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    /**
     * Called with this device's ids once they are known.
     */
    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    private static Context context;
    private static NotificationOpenedHandler openedHandler;
    private static NotificationReceivedHandler receivedHandler;
    private static final List<IdsAvailableHandler> waitingForIds = new ArrayList<>();

    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    /**
     * Collects the handlers; init() registers them.
     */
    public static class Builder {
        private final Context context;
        private NotificationOpenedHandler openedHandler;
        private NotificationReceivedHandler receivedHandler;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            receivedHandler = handler;
            return this;
        }

        /**
         * Registers the handlers (replacing those of an earlier init) and answers any
         * idsAvailable call made before it.
         */
        public void init() {
            List<IdsAvailableHandler> waiting;
            synchronized (OneSignal.class) {
                OneSignal.context = context.getApplicationContext();
                OneSignal.openedHandler = openedHandler;
                OneSignal.receivedHandler = receivedHandler;
                waiting = new ArrayList<>(waitingForIds);
                waitingForIds.clear();
            }
            Log.i(TAG, "init: opened handler " + openedHandler + ", received handler " + receivedHandler);
            for (IdsAvailableHandler handler : waiting) {
                idsAvailable(handler);
            }
        }
    }

    /**
     * Hands the handler this install's user id and registration id: random UUIDs generated on
     * first use and kept in the app's preferences. Before init, the call waits for init.
     */
    public static void idsAvailable(IdsAvailableHandler handler) {
        Context appContext;
        synchronized (OneSignal.class) {
            if (context == null) {
                waitingForIds.add(handler);
                return;
            }
            appContext = context;
        }
        SharedPreferences preferences = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String userId = preferences.getString("user_id", null);
        String registrationId = preferences.getString("registration_id", null);
        if (userId == null || registrationId == null) {
            userId = UUID.randomUUID().toString();
            registrationId = UUID.randomUUID().toString();
            preferences.edit().putString("user_id", userId).putString("registration_id", registrationId).apply();
        }
        handler.idsAvailable(userId, registrationId);
    }

    /**
     * The entry through which a push reaches the app, on the calling thread.
     * A received push (opened false) goes first to the NotificationExtenderService subclass that
     * the app's manifest declares, then, unless that returns true, to the NotificationReceivedHandler.
     * An opened push (opened true: the user tapped it) goes to the NotificationOpenedHandler with
     * action type Opened. Before init the push is dropped.
     *
     * @param additionalData the push's custom data (may be null)
     * @param opened         false for a push that arrives, true for a tap on it
     */
    public static void deliver(JSONObject additionalData, boolean opened) {
        Context appContext;
        NotificationOpenedHandler opener;
        NotificationReceivedHandler receiver;
        synchronized (OneSignal.class) {
            appContext = context;
            opener = openedHandler;
            receiver = receivedHandler;
        }
        if (appContext == null) {
            Log.w(TAG, "deliver before init, push dropped: " + additionalData);
            return;
        }
        OSNotificationPayload payload = new OSNotificationPayload();
        payload.additionalData = additionalData;
        OSNotification notification = new OSNotification();
        notification.payload = payload;
        if (opened) {
            OSNotificationOpenResult result = new OSNotificationOpenResult();
            result.notification = notification;
            result.action = new OSNotificationAction();
            result.action.type = OSNotificationAction.ActionType.Opened;
            if (opener != null) {
                opener.notificationOpened(result);
            }
            return;
        }
        NotificationExtenderService extender = extender(appContext);
        if (extender != null) {
            OSNotificationReceivedResult result = new OSNotificationReceivedResult();
            result.payload = payload;
            if (extender.onNotificationProcessing(result)) {
                return;
            }
        }
        if (receiver != null) {
            receiver.notificationReceived(notification);
        }
    }

    /**
     * A new instance of the NotificationExtenderService subclass declared in the manifest, or null.
     */
    private static NotificationExtenderService extender(Context context) {
        ServiceInfo[] services;
        try {
            services = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        for (ServiceInfo service : services == null ? new ServiceInfo[0] : services) {
            try {
                Class<?> type = Class.forName(service.name, true, context.getClassLoader());
                if (NotificationExtenderService.class.isAssignableFrom(type)) {
                    return (NotificationExtenderService) type.getDeclaredConstructor().newInstance();
                }
            } catch (ReflectiveOperationException e) {
                Log.w(TAG, "cannot load service " + service.name, e);
            }
        }
        return null;
    }
}
