package com.belbevik.currenseek;

import static org.junit.Assert.assertEquals;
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
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.model.Booking;
import com.belbevik.currenseek.util.IntentDataHolder;
import com.belbevik.currenseek.util.RestClient;
import com.belbevik.currenseek.util.Util;
import com.facebook.CallbackManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.onesignal.OneSignal;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import de.greenrobot.event.EventBus;

import webservice.WebService;

/**
 * Base of the app's tests: the web-service replacement runs for the whole JVM, the device stands at
 * the seed place, and screens are started as the app starts them (and destroyed after each test);
 * below waitUntil, the joins that several tests share.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {

    /** The seed place of the replacement's data (KLCC, Kuala Lumpur). */
    protected static final double SEED_LAT = 3.1579, SEED_LNG = 101.7123;

    /** The screens that this test set up through home, start and next. */
    private static final List<ActivityController<?>> screens = new ArrayList<>();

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

    /** Destroys this test's screens, so that none stays registered for the next one's events. */
    @After
    public void destroyScreens() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).get().isDestroyed()) {
                screens.get(i).pause().stop().destroy();
            }
        }
        screens.clear();
    }

    /** The home screen at a place, through the launcher, once its list of nearby exchange points is in. */
    protected static MainActivity home(double lat, double lng) throws Exception {
        standAt(lat, lng);
        ActivityController<? extends Activity> controller = launch();
        screens.add(controller);
        ListView list = (ListView) controller.get().findViewById(R.id.main_list_view);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        return (MainActivity) controller.get();
    }

    /** The home screen at the seed place, logged in through its login dialog. */
    protected static MainActivity loggedInHome() throws Exception {
        MainActivity home = home(SEED_LAT, SEED_LNG);
        logIn(home);
        return home;
    }

    /** Sets up a screen of the type with the intent. */
    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        screens.add(controller);
        return controller.setup().get();
    }

    /**
     * Waits until the screen starts one of the type (after its adverts) and sets it up. Screens that
     * finished meanwhile are destroyed first, as the system does.
     */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] intent = new Intent[1];
        waitUntil(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null
                && intent[0].getComponent() != null && type.getName().equals(intent[0].getComponent().getClassName()));
        for (ActivityController<?> screen : screens) {
            if (screen.get().isFinishing() && !screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        return start(type, intent[0]);
    }

    /** Picks a menu item of the screen and sets up the screen of the type that it opens. */
    protected static <T extends Activity> T open(Activity home, int menuItem, Class<T> type) {
        shadowOf(home).clickMenuItem(menuItem);
        return next(home, type);
    }

    /** The app menu as it is when opened. */
    protected static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Searches from the home form (its USD for MYR) for the amount held or wanted; returns the results screen. */
    protected static OutletsActivity search(Activity home, String amount, boolean want) {
        type(home, R.id.amount, amount);
        home.findViewById(want ? R.id.radio_want : R.id.radio_have).performClick();
        home.findViewById(R.id.search_button).performClick();
        return next(home, OutletsActivity.class);
    }

    /** Taps the home list's row of the named exchange point: its details, without a rate. */
    protected static OutletDetails details(MainActivity home, String name) {
        ListView list = (ListView) home.findViewById(R.id.main_list_view);
        int row = position(list, name);
        list.performItemClick(null, row, row);
        return next(home, OutletDetails.class);
    }

    /** The details of the named point with its rate: searched for the amount held, its row of the results long-pressed. */
    protected static OutletDetails detailsWithRate(MainActivity home, String name, double amount) {
        OutletsActivity results = search(home, String.valueOf(amount), false);
        waitUntil(() -> results.getExchangePoints() != null);
        ListView list = (ListView) results.findViewById(R.id.list);
        int row = position(list, name);
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        return next(results, OutletDetails.class);
    }

    /** The position of the named exchange point's row in a list of points. */
    protected static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(row(list, i), R.id.outlet_name).equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** The list's row at the position, as its adapter draws it. */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The text of a TextView in the view (below: in a screen's or a dialog's window). */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    protected static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** Types the text into a field of the screen. */
    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Waits until the latest toast shows the string. */
    protected static void assertToast(Context context, int text) {
        String expected = context.getString(text);
        waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The map stand-in of the screen (the search results' map view, else its map fragment), once ready. */
    protected static GoogleMap map(Activity screen) {
        GoogleMap[] map = new GoogleMap[1];
        View view = screen.findViewById(R.id.searchResultMapView);
        if (view instanceof MapView) {
            ((MapView) view).getMapAsync(m -> map[0] = m);
        } else {
            ((SupportMapFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.mapFragment))
                    .getMapAsync(m -> map[0] = m);
        }
        waitUntil(() -> map[0] != null);
        return map[0];
    }

    /**
     * Takes a photo on a CameraActivity screen as a user does: a tap on its picture, the gallery
     * when offered, and a small JPEG returned as the camera's or the gallery's result.
     */
    protected static File takePhoto(Activity screen) throws Exception {
        return takePhoto(screen, screen.findViewById(R.id.imageSwitcher1));
    }

    protected static File takePhoto(Activity screen, View picture) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        picture.performClick();
        if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        }
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = jpeg(output != null ? new File(output.getPath()) : new File(screen.getFilesDir(), "photo.jpg"));
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK,
                output != null ? null : new Intent().setData(Uri.fromFile(photo)));
        return photo;
    }

    /** Writes a small JPEG to the file. */
    protected static File jpeg(File file) throws IOException {
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /**
     * Books 100 of the nearest exchange point's currency through the app: its details opened from
     * a search (a long press on its row), a phone number (the country code kept) and its one-time
     * code; returns the booking's page that the app opens.
     */
    protected static BookingConfirmation book(MainActivity home) {
        OutletDetails details = detailsWithRate(home, "KLCC Suria Exchange", 100);
        details.findViewById(R.id.book_now).performClick();
        return verify(enterNumber(next(details, RegisterPhone.class)));
    }

    /** Types the phone number 123456789 and returns the code screen. */
    protected static OTP enterNumber(RegisterPhone register) {
        type(register, R.id.phone_number, "123456789");
        register.findViewById(R.id.ok_button).performClick();
        return next(register, OTP.class);
    }

    /** Types the replacement's last code; the phone-verified screen then books and shows the booking's page. */
    protected static BookingConfirmation verify(OTP otp) {
        type(otp, R.id.otp, WebService.lastOtp());
        otp.findViewById(R.id.ok_button).performClick();
        PhoneVerified verified = next(otp, PhoneVerified.class);
        verified.findViewById(R.id.ok_button).performClick();
        return next(verified, BookingConfirmation.class);
    }

    /** The guid of the booking whose page the app opened last. */
    protected static String bookingGuid() {
        return (String) IntentDataHolder.getInstance().getExtra("booking_guid");
    }

    /** The guids of the bookings that a list shows, in order. */
    protected static List<String> guids(ListView list) {
        List<String> guids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            guids.add(((Booking) list.getAdapter().getItem(i)).bookingGuid);
        }
        return guids;
    }

    /** Delivers a push of the web service as received: its type, keys and values; returns its data (to be opened). */
    protected static JSONObject push(String type, Object... keysAndValues) throws JSONException {
        JSONObject data = new JSONObject().put("type", type);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        OneSignal.deliver(data, false);
        return data;
    }

    /** Now, as the web service writes dates. */
    protected static String now() {
        return Util.getDate(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ssZ");
    }

    /** Makes a call of the app's own client and waits for the replacement's answer. */
    protected static JSONObject ask(Consumer<RestClient> call) {
        final JSONObject[] answer = new JSONObject[1];
        call.accept(new RestClient("test", new RestClientListener() {
            @Override
            public void onResult(String code, JSONArray response) {
            }

            @Override
            public void onResult(String code, JSONObject response) {
                answer[0] = response;
            }
        }));
        waitUntil(() -> answer[0] != null);
        return answer[0];
    }

    /** The replacement's status word of the booking. */
    protected static String statusOnService(String guid) {
        return ask(c -> c.getBookingDetails(guid)).optString("status");
    }

    /** A place of its own for a test: no other exchange point lies within the home list's radius. */
    protected static double[] freePlace() {
        return new double[]{2.0 + Math.random() * 0.5, 102.0 + Math.random() * 0.5};
    }

    /**
     * Adds an exchange point at a place through the replacement, as its owner would, with the
     * given rates ("USD>MYR", 4.4, ...); returns its id.
     */
    protected static String newPoint(String name, double[] place, Object... pairsAndRates) throws Exception {
        String id = new JSONObject(callService("POST", "/branch/", new JSONObject().put("name", name)
                .put("telephone", "+60 3-1111 2222").put("addressLine1", "1 Jalan Ujian")
                .put("latitude", String.valueOf(place[0])).put("longitude", String.valueOf(place[1])).toString())).getString("id");
        for (int i = 0; i < pairsAndRates.length; i += 2) {
            giveRate(id, (String) pairsAndRates[i], (Double) pairsAndRates[i + 1]);
        }
        return id;
    }

    /** Gives the point a rate for the pair ("USD>MYR") through the replacement, as its owner would. */
    protected static void giveRate(String id, String pair, double rate) throws Exception {
        String[] codes = pair.split(">");
        callService("POST", "/branch/" + id + "/rate/from/" + codes[0] + "/to/" + codes[1],
                new JSONObject().put("exchangeRate", rate).toString());
    }

    /** Runs the action and fails if the app opens a connection on the main thread meanwhile. */
    protected static void offMainThread(Runnable action) {
        ProxySelector given = ProxySelector.getDefault();
        List<URI> onMain = new CopyOnWriteArrayList<URI>();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (Looper.getMainLooper().isCurrentThread()) {
                    onMain.add(uri);
                }
                return given.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                given.connectFailed(uri, address, e);
            }
        });
        try {
            action.run();
        } finally {
            ProxySelector.setDefault(given);
        }
        assertEquals("connections on the main thread", Collections.emptyList(), onMain);
    }

    /** Sends a request to the web-service replacement, as another of its users would; returns the answer. */
    protected static String callService(String method, String path, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(WebService.startIfNeeded() + path).openConnection();
            c.setRequestMethod(method);
            if (json != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
