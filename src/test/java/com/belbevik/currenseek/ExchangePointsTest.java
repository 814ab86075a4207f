package com.belbevik.currenseek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;

import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.belbevik.currenseek.custom.CustomActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/**
 * A new exchange point from the menu, placed at my location or on the map, with a photo,
 * found by a search there once given rates; an exchange point's picture changed.
 */
public class ExchangePointsTest extends AppTestBase {

    @Test
    public void newPointIsSavedWithItsPhotoAndFoundBySearchWithItsRates() throws Exception {
        MainActivity home = home(SEED_LAT, SEED_LNG);
        logIn(home);
        double[] place = freePlace();
        standAt(place[0], place[1]);
        NewOutlet form = open(home, CustomActivity.MENU_NEW_OUTLET, NewOutlet.class);
        GoogleMap map = map(form);
        // My location is marked at once.
        waitUntil(() -> map.getMarkers().size() == 1);
        assertEquals(place[0], map.getMarkers().get(0).getPosition().latitude, 1e-9);

        // A point needs a name.
        form.findViewById(R.id.new_outlet_save).performClick();
        assertNotNull(((EditText) form.findViewById(R.id.new_outlet_name)).getError());
        assertFalse(form.isFinishing());

        // A tap on the map places it there instead.
        double[] spot = {place[0] + 0.002, place[1] - 0.002};
        map.clickMap(new LatLng(spot[0], spot[1]));
        String name = "New Changer " + System.nanoTime();
        type(form, R.id.new_outlet_name, name);
        type(form, R.id.new_addr_line_1, "8 Jalan Baru");
        type(form, R.id.new_outlet_phone, "+60 3-5555 0008");
        takePhoto(form);
        form.findViewById(R.id.new_outlet_save).performClick();
        waitUntil(form::isFinishing);
        assertToast(form, R.string.outlet_details_published);

        // Its owner gives it a rate; a search at its place then finds it with that rate and photo.
        String id = pointId(name);
        giveRate(id, "USD>MYR", 4.47);
        waitUntil(() -> branch(id).optString("image").endsWith(".jpg"));
        MainActivity there = home(spot[0], spot[1]);
        JSONObject found = there.getExchangePoints().get(0);
        assertEquals(name, found.getJSONObject("branch").getString("name"));
        assertEquals(4.47, found.getDouble("rate"), 0);
        assertEquals(spot[0], found.getJSONObject("branch").getDouble("latitude"), 1e-9);
        assertTrue(found.getJSONObject("branch").getString("image").endsWith(".jpg"));
    }

    @Test
    public void aTapPlacesThePointWithoutLocationAccessAndAClosedFormStopsWaitingForAFix() throws Exception {
        MainActivity home = home(SEED_LAT, SEED_LNG);
        logIn(home);
        // No fix known yet: the form waits for one, until it is closed.
        LocationManager manager = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getAllProviders()) {
            shadowOf(manager).setLastKnownLocation(provider, null);
        }
        NewOutlet first = open(home, CustomActivity.MENU_NEW_OUTLET, NewOutlet.class);
        map(first);
        assertTrue(shadowOf(manager).getLocationUpdateListeners().contains(first));
        first.findViewById(R.id.close_btn).performClick();

        // Location access not granted: a tap on the map still places the point.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        NewOutlet form = open(home, CustomActivity.MENU_NEW_OUTLET, NewOutlet.class);
        assertTrue(first.isDestroyed());
        assertFalse(shadowOf(manager).getLocationUpdateListeners().contains(first));
        double[] spot = freePlace();
        map(form).clickMap(new LatLng(spot[0], spot[1]));
        String name = "Tapped Changer " + System.nanoTime();
        type(form, R.id.new_outlet_name, name);
        form.findViewById(R.id.new_outlet_save).performClick();
        waitUntil(form::isFinishing);
        assertEquals(spot[0], branch(pointId(name)).getDouble("latitude"), 1e-9);
    }

    @Test
    public void editOutletUploadsANewPicture() throws Exception {
        double[] place = freePlace();
        String name = "Picture Changer " + System.nanoTime();
        String id = newPoint(name, place, "USD>MYR", 4.3);
        MainActivity home = home(place[0], place[1]);
        OutletDetails details = details(home, name);

        details.findViewById(R.id.edit_outlet).performClick();
        EditOutlet edit = next(details, EditOutlet.class);
        takePhoto(edit, ((ViewGroup) edit.findViewById(android.R.id.content)).getChildAt(0));
        waitUntil(edit::isFinishing);
        assertToast(edit, R.string.image_updated);
        assertTrue(branch(id).getString("image").endsWith(".jpg"));
    }

    /** The replacement's id of the point with that name (ids count up from 1). */
    private static String pointId(String name) throws Exception {
        for (int id = 1; ; id++) {
            JSONObject branch = branch(String.valueOf(id));
            if (!branch.getBoolean("success") || name.equals(branch.getString("name"))) {
                return String.valueOf(id);
            }
        }
    }

    private static JSONObject branch(String id) {
        try {
            return new JSONObject(callService("GET", "/branch/" + id, null));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
