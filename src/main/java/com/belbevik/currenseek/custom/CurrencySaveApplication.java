package com.belbevik.currenseek.custom;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.belbevik.currenseek.notification.NotificationOpenedHandler;
import com.belbevik.currenseek.notification.NotificationReceivedHandler;
import com.belbevik.currenseek.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.onesignal.OneSignal;

import java.util.Timer;
import java.util.TimerTask;

import twitter4j.Twitter;
import twitter4j.auth.RequestToken;

/**
 * The application. It sets up the database, the push handlers and the image loader, tracks whether
 * an activity is in view, and keeps the Twitter instance and request token of a share sign-in
 * between the dialog and TwitterPostActivity.
 */
public class CurrencySaveApplication extends Application {

    /**
     * A stop that is not followed by a start within this time means the app went to the
     * background; a move between screens starts the next activity well within it.
     */
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    private static volatile boolean activityVisible;

    /**
     * True when the app came back from the background. Read by the base activities in onStart,
     * before stopActivityTransitionTimer clears it.
     */
    public volatile boolean wasInBackground;

    private Timer activityTransitionTimer;
    private TimerTask activityTransitionTimerTask;
    private Twitter twitter;
    private RequestToken requestToken;

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);

        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new NotificationOpenedHandler(this))
                .setNotificationReceivedHandler(new NotificationReceivedHandler(this))
                .init();
        // The ids go with the user profile and with every request that sends a deviceId.
        Util.createOneSignalRegistrationId(this);

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * Called when an activity stops. If no activity is in view when the timer fires, the app is
     * in the background.
     */
    public void startActivityTransitionTimer() {
        stopTimer();
        activityTransitionTimer = new Timer(true);
        activityTransitionTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (!activityVisible) {
                    wasInBackground = true;
                }
            }
        };
        activityTransitionTimer.schedule(activityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Called when an activity starts: cancels a pending timer and clears wasInBackground.
     */
    public void stopActivityTransitionTimer() {
        stopTimer();
        wasInBackground = false;
    }

    private void stopTimer() {
        if (activityTransitionTimerTask != null) {
            activityTransitionTimerTask.cancel();
            activityTransitionTimerTask = null;
        }
        if (activityTransitionTimer != null) {
            activityTransitionTimer.cancel();
            activityTransitionTimer = null;
        }
    }

    public Twitter getTwitter() {
        return twitter;
    }

    public void setTwitter(Twitter twitter) {
        this.twitter = twitter;
    }

    public RequestToken getRequestToken() {
        return requestToken;
    }

    public void setRequestToken(RequestToken requestToken) {
        this.requestToken = requestToken;
    }
}
