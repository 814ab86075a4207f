package com.belbevik.currenseek;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import webservice.WebService;

/**
 * Base of the exchange-point tests: opens screens as the app opens them, and destroys them after
 * each test so that none stays registered for the next one's events.
 */
public abstract class OutletTestBase extends AppTestBase {

    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void destroyScreens() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
    }

    /** The home screen at a place, with its list of nearby exchange points loaded. */
    protected MainActivity home(double lat, double lng) throws Exception {
        standAt(lat, lng);
        ActivityController<?> controller = launch();
        screens.add(controller);
        MainActivity home = (MainActivity) controller.get();
        ListView list = (ListView) home.findViewById(R.id.main_list_view);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        return home;
    }

    /** Taps the home list's row of the named exchange point: its details, without a rate. */
    protected OutletDetails details(MainActivity home, String name) throws Exception {
        int row = indexOf(home.getExchangePoints(), name);
        ((ListView) home.findViewById(R.id.main_list_view)).performItemClick(null, row, row);
        return next(home, OutletDetails.class);
    }

    /** The details of the named point with its rate: searched for the amount held, its row long-pressed. */
    protected OutletDetails detailsWithRate(MainActivity home, String name, double amount) throws Exception {
        return next(longPress(next(search(home, amount), OutletsActivity.class), name), OutletDetails.class);
    }

    /** Searches from the home form (its USD for MYR) for the amount held; returns the home screen. */
    static Activity search(Activity home, double amount) {
        ((TextView) home.findViewById(R.id.amount)).setText(String.valueOf(amount));
        home.findViewById(R.id.radio_have).performClick();
        home.findViewById(R.id.search_button).performClick();
        return home;
    }

    /** Long-presses the named point's row of the search results, once they are in; returns the results. */
    static OutletsActivity longPress(OutletsActivity results, String name) throws Exception {
        waitUntil(() -> results.getExchangePoints() != null);
        ListView list = (ListView) results.findViewById(R.id.list);
        int row = indexOf(results.getExchangePoints(), name);
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        return results;
    }

    private static int indexOf(List<JSONObject> points, String name) throws Exception {
        for (int i = 0; i < points.size(); i++) {
            if (points.get(i).getJSONObject("branch").getString("name").equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /** Sets up the screen of the given type that the given one started last. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] intent = new Intent[1];
        waitUntil(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null
                && intent[0].getComponent().getClassName().equals(type.getName()));
        return start(type, intent[0]);
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        screens.add(controller);
        return controller.setup().get();
    }

    /**
     * Takes a photo on a CameraActivity screen as a user does: a tap on its picture, the gallery
     * when offered, and a small JPEG returned as the camera's or the gallery's result.
     */
    protected static File takePhoto(Activity screen) throws Exception {
        return takePhoto(screen, screen.findViewById(R.id.imageSwitcher1));
    }

    protected static File takePhoto(Activity screen, android.view.View picture) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        picture.performClick();
        if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        }
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = output != null ? new File(output.getPath()) : new File(screen.getFilesDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK,
                output != null ? null : new Intent().setData(Uri.fromFile(photo)));
        return photo;
    }

    /** A text of the list's row at the position, as its adapter draws it; null before the row exists. */
    protected static String row(ListView list, int position, int id) {
        if (list.getAdapter().getCount() <= position) {
            return null;
        }
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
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

    protected static void giveRate(String id, String pair, double rate) throws Exception {
        String[] codes = pair.split(">");
        callService("POST", "/branch/" + id + "/rate/from/" + codes[0] + "/to/" + codes[1],
                new JSONObject().put("exchangeRate", rate).toString());
    }

    /** Sends a request to the web-service replacement, as another of its users would; returns the answer. */
    protected static String callService(String method, String path, String json) throws Exception {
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
    }
}
