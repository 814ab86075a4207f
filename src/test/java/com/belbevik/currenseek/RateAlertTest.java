package com.belbevik.currenseek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.belbevik.currenseek.custom.CustomActivity;
import com.belbevik.currenseek.model.Alert;
import com.belbevik.currenseek.util.CurrencyListAdapter;
import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Rate alerts, from the home menu, against the web-service replacement: create, list, edit,
 * delete and "get it now"; then the rules that setting an alert rests on.
 */
public class RateAlertTest extends AppTestBase {

    private final TimeZone zone = TimeZone.getDefault();
    private Activity home;

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void createListEditDeleteAndGetItNow() throws Exception {
        // East of UTC, where a deadline sent as local midnight would land on the day before.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kuala_Lumpur"));
        // A touch screen, where a list shows no selection of its own.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        RateTracker tracker = openTracker(true);
        String name = "Trip " + System.nanoTime();
        AddAlert add = openNewAlert(tracker, name);
        type(add, R.id.currencyVal, "100");
        // The live figure: 100 USD at the USD>MYR rate that the replacement quotes.
        waitUntil(() -> text(add, R.id.amount_output).matches("[1-9][0-9]*\\.[0-9]{2}"));
        String figure = text(add, R.id.amount_output);
        pickDeadline(add, 2030, Calendar.MARCH, 5);
        map(add).clickMap(new LatLng(SEED_LAT, SEED_LNG));
        add.findViewById(R.id.set_alert).performClick();

        final ListView list = (ListView) tracker.findViewById(R.id.rateTrackerList);
        waitUntil(() -> list.getCount() > 0 && name.equals(text(row(list, 0), R.id.trip_name)));
        assertTrue(add.isFinishing());
        View row = row(list, 0);
        assertEquals("5 March 2030", text(row, R.id.date));
        assertEquals("3.15790, 101.71230", text(row, R.id.location));
        assertEquals(tracker.getString(R.string.label_have), text(row, R.id.have_or_want));
        assertTrue(((ImageView) row.findViewById(R.id.from_curr_flag)).getDrawable() != null);
        assertEquals("USD", text(row, R.id.from_curr));
        assertEquals("MYR", text(row, R.id.to_curr));
        assertEquals("100.0", text(row, R.id.amt1));
        assertEquals(figure, text(row, R.id.amt2));
        Alert alert = (Alert) list.getItemAtPosition(0);
        String guid = alert.alertGuid;

        // Edit: the stored rate gives the figure; a new amount is saved on the replacement and
        // shown in the list, the deadline kept.
        list.performItemClick(row, 0, 0);
        AddAlert edit = next(tracker, AddAlert.class);
        assertEquals(name, text(edit, R.id.trip_name));
        type(edit, R.id.currencyVal, "200");
        assertEquals(String.format(Locale.US, "%.2f", 200 * alert.rate), text(edit, R.id.amount_output));
        edit.findViewById(R.id.set_alert).performClick();
        waitUntil(() -> "200.0".equals(text(row(list, 0), R.id.amt1)));
        assertEquals("5 March 2030", text(row(list, 0), R.id.date));
        assertEquals(1, countOf(list, guid));
        ListView stored = (ListView) open(home, CustomActivity.MENU_RATE_ALERTS, RateTracker.class).findViewById(R.id.rateTrackerList);
        assertEquals(guid, ((Alert) stored.getItemAtPosition(0)).alertGuid);
        assertEquals("200.0", text(row(stored, 0), R.id.amt1));

        // Get it now: the search of the alert's pair, amount, distance and place, by rate.
        row(list, 0).findViewById(R.id.get_it_now).performClick();
        Intent search = shadowOf(tracker).getNextStartedActivity();
        assertEquals(OutletsActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("USD", search.getStringExtra("FROM_CUR"));
        assertEquals("MYR", search.getStringExtra("TO_CUR"));
        assertEquals(200.0, search.getDoubleExtra("HAVE_AMOUNT", 0), 0);
        assertEquals(1000.0, search.getDoubleExtra("DISTANCE", 0), 0);
        assertTrue(search.getBooleanExtra("sort_by_rate", false));
        Location place = search.getParcelableExtra("SEL_LOC");
        assertEquals(SEED_LAT, place.getLatitude(), 1e-4);
        assertEquals(SEED_LNG, place.getLongitude(), 1e-4);

        // Delete: a long press, then the action mode's delete. An action mode closed unused leaves
        // the row as it was, so the next long press opens it again.
        assertTrue(onReplacement(guid));
        View toolbar = tracker.findViewById(R.id.my_toolbar);
        longPress(list);
        assertEquals(View.GONE, toolbar.getVisibility());
        find(tracker.getWindow().getDecorView(), "Done").performClick();
        waitUntil(() -> toolbar.getVisibility() == View.VISIBLE && list.getChildAt(0).getBackground() == null);
        longPress(list);
        assertEquals(View.GONE, toolbar.getVisibility());
        find(tracker.getWindow().getDecorView(), "Delete").performClick();
        assertEquals(0, countOf(list, guid));
        assertTrue(Alert.getByUUID(guid).deleted);
        waitUntil(() -> !onReplacement(guid));
    }

    @Test
    public void editingAWantAlertKeepsItsPair() throws Exception {
        RateTracker tracker = openTracker(true);
        AddAlert add = openNewAlert(tracker, "Trip " + System.nanoTime());
        add.findViewById(R.id.i_want).performClick();
        type(add, R.id.currencyVal, "100");
        waitUntil(() -> text(add, R.id.amount_output).matches("[1-9][0-9]*\\.[0-9]{2}"));
        pickDeadline(add, 2030, Calendar.MARCH, 5);
        map(add).clickMap(new LatLng(SEED_LAT, SEED_LNG));
        add.findViewById(R.id.set_alert).performClick();
        final ListView list = (ListView) tracker.findViewById(R.id.rateTrackerList);
        waitUntil(() -> list.getCount() > 0);
        // I want 100 USD, paying MYR: stored with the currency paid first, shown wanted first.
        String guid = ((Alert) list.getItemAtPosition(0)).alertGuid;
        assertEquals("MYR", Alert.getByUUID(guid).fromCurrency);
        assertEquals("USD", text(row(list, 0), R.id.from_curr));

        list.performItemClick(row(list, 0), 0, 0);
        AddAlert edit = next(tracker, AddAlert.class);
        edit.findViewById(R.id.set_alert).performClick();
        waitUntil(edit::isFinishing);
        assertEquals("MYR", Alert.getByUUID(guid).fromCurrency);
        assertEquals("USD", Alert.getByUUID(guid).toCurrency);
    }

    @Test
    public void addNeedsATripNameAndALogin() throws Exception {
        RateTracker tracker = openTracker(false);
        tracker.findViewById(R.id.add_alert).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.trip_name)).setText("   ");
        dialog.findViewById(R.id.cont).performClick();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(tracker).getNextStartedActivity());
        assertToast(tracker, R.string.enter_trip_name);

        // Logged out, AddAlert asks for the login first.
        openNewAlert(tracker, "Trip " + System.nanoTime());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.img_login_facebook) != null);
    }

    @Test
    public void setIsRefusedAtTheUnsetPlaceAndAtAZeroFigure() throws Exception {
        RateTracker tracker = openTracker(true);
        // Location access is not granted: a tap on the map still gives the place.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        AddAlert add = openNewAlert(tracker, "Trip " + System.nanoTime());
        type(add, R.id.currencyVal, "100");
        pickDeadline(add, 2030, Calendar.MARCH, 5);
        Dialog before = ShadowDialog.getLatestDialog();
        add.findViewById(R.id.set_alert).performClick();
        Dialog setLocation = ShadowDialog.getLatestDialog();
        assertTrue(setLocation != before && setLocation.isShowing() && !add.isFinishing());
        assertTrue(find(setLocation.getWindow().getDecorView(), "Set a location") != null);

        // A place tapped on the map passes the place check; a figure of 0 is then refused.
        map(add).clickMap(new LatLng(SEED_LAT, SEED_LNG));
        type(add, R.id.currencyVal, "0");
        assertEquals(".00", text(add, R.id.amount_output));
        add.findViewById(R.id.set_alert).performClick();
        assertToast(add, R.string.amount_cannot_be_empty);
        assertTrue(ShadowDialog.getLatestDialog() == setLocation);
        assertFalse(add.isFinishing());
    }

    @Test
    public void aRefusedSetCanBeTriedAgainAndOddInputIsSurvived() throws Exception {
        RateTracker tracker = openTracker(true);
        AddAlert add = openNewAlert(tracker, "Trip " + System.nanoTime());
        // A permission request cut short answers with no results.
        add.onRequestPermissionsResult(5, new String[0], new int[0]);
        // The my-location button before the map has a fix leaves the place as it was.
        LocationManager manager = (LocationManager) add.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getAllProviders()) {
            shadowOf(manager).setLastKnownLocation(provider, null);
        }
        assertFalse(map(add).clickMyLocationButton());

        // A lone "." keeps the amount: a rate that arrives meanwhile gives its figure, and set is refused.
        type(add, R.id.currencyVal, "100");
        waitUntil(() -> text(add, R.id.amount_output).matches("[1-9][0-9]*\\.[0-9]{2}"));
        String have = text(add, R.id.amount_output);
        pickDeadline(add, 2030, Calendar.MARCH, 5);
        map(add).clickMap(new LatLng(SEED_LAT, SEED_LNG));
        type(add, R.id.currencyVal, ".");
        add.findViewById(R.id.i_want).performClick();
        waitUntil(() -> !have.equals(text(add, R.id.amount_output)));
        add.findViewById(R.id.set_alert).performClick();
        assertToast(add, R.string.amount_cannot_be_empty);

        // A currency that the web service does not know is refused; the set is then tried again.
        type(add, R.id.currencyVal, "100");
        Spinner from = (Spinner) add.findViewById(R.id.spinner_from);
        from.setSelection(CurrencyListAdapter.currencies.indexOf("AUD"));
        waitUntil(() -> "AUD".equals(from.getSelectedItem()));
        add.findViewById(R.id.set_alert).performClick();
        assertToast(add, R.string.error_message);
        from.setSelection(CurrencyListAdapter.currencies.indexOf("USD"));
        waitUntil(() -> "USD".equals(from.getSelectedItem()));
        add.findViewById(R.id.set_alert).performClick();
        waitUntil(add::isFinishing);
        assertToast(add, R.string.alert_set_successfully);
    }

    /** Starts the launcher, logs in if asked, and opens the rate alerts from the menu. */
    private RateTracker openTracker(boolean loggedIn) throws Exception {
        home = loggedIn ? loggedInHome() : home(SEED_LAT, SEED_LNG);
        return open(home, CustomActivity.MENU_RATE_ALERTS, RateTracker.class);
    }

    /** The add button, a trip name in the "add_alert" dialog, then the AddAlert that it opens. */
    private static AddAlert openNewAlert(RateTracker tracker, String name) {
        tracker.findViewById(R.id.add_alert).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.trip_name)).setText(name);
        dialog.findViewById(R.id.cont).performClick();
        return next(tracker, AddAlert.class);
    }

    private static void pickDeadline(AddAlert add, int year, int month, int day) {
        add.findViewById(R.id.calendar).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !text(add, R.id.date).isEmpty());
    }

    /** A long press on the list's first row as drawn. */
    private static void longPress(ListView list) {
        waitUntil(() -> list.getChildCount() > 0);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
    }

    private static int countOf(ListView list, String guid) {
        int n = 0;
        for (int i = 0; i < list.getCount(); i++) {
            if (guid.equals(((Alert) list.getItemAtPosition(i)).alertGuid)) {
                n++;
            }
        }
        return n;
    }

    /** The first view in the tree that shows the text or is described by it, or null. */
    private static View find(View view, String label) {
        if (label.contentEquals(view instanceof TextView ? ((TextView) view).getText() : "")
                || label.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Whether the replacement holds the alert: editing an unknown one answers 404. */
    private static boolean onReplacement(String guid) {
        return !callService("PUT", "/alert/edit/" + guid, "{}").contains("no such alert");
    }
}
