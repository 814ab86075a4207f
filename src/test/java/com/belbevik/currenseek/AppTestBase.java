package com.belbevik.currenseek;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.app.Dialog;
import android.os.Looper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.belbevik.currenseek.util.Util;
import com.facebook.CallbackManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

import webservice.WebService;

/**
 * Base of the app's tests: the web-service replacement runs for the whole JVM, the device stands at
 * the seed place, and screens are started as the app starts them.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {

    /** The seed place of the replacement's data (KLCC, Kuala Lumpur). */
    protected static final double SEED_LAT = 3.1579, SEED_LNG = 101.7123;

    @BeforeClass
    public static void startWebService() {
        WebService.startIfNeeded();
    }

    /**
     * Takes the screens and dialogs of earlier tests (never destroyed) off the event bus, so that
     * they get none of this test's events.
     */
    @Before
    @SuppressWarnings("unchecked")
    public void unsubscribeEarlierScreens() throws ReflectiveOperationException {
        Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        EventBus bus = EventBus.getDefault();
        for (Object subscriber : new ArrayList<>(((Map<Object, ?>) subscribers.get(bus)).keySet())) {
            if (subscriber instanceof Activity || subscriber instanceof Dialog) {
                bus.unregister(subscriber);
            }
        }
    }

    /** Grants the location permissions and puts the device at the given place. */
    protected static void standAt(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    /** Starts the activity that the manifest names as the launcher, through its launch intent. */
    @SuppressWarnings("unchecked")
    protected static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Logs in with Facebook through the app's login dialog and its stand-in, and waits until the
     * replacement's member id is kept.
     */
    protected static void logIn(Activity activity) {
        Dialog dialog = Util.getLoginDialog(activity, CallbackManager.Factory.create());
        dialog.show();
        dialog.findViewById(R.id.img_login_facebook).performClick();
        waitUntil(() -> PreferenceData.getUserMemberId(activity) != null);
        dialog.dismiss();
    }

    /** Runs the main looper until the condition holds (answers of the replacement arrive on it). */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out");
    }
}
