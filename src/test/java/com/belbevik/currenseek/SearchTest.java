/*
 * Drives the home list and OutletsActivity search results against points seeded near SEED_LAT and
 * SEED_LNG and a few other places: list rows, map markers, the spread bar, sort toggles, place
 * search, alerts, and booking taps that lead to WebViewActivityAds. Most searches go through
 * results(), which opens home at a place, logs in if asked, searches with an amount and the want
 * flag, and waits until getExchangePoints is non-null. Screens hand data on through the
 * IntentDataHolder singleton, so extras and booking links are read from it right after each tap.
 * Static state the tests change (the default Locale, Picasso's singleton, a point's name on the
 * service) is restored in finally blocks.
 */
package com.belbevik.currenseek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.belbevik.currenseek.util.CurrencyListAdapter;
import com.belbevik.currenseek.util.IntentDataHolder;
import com.belbevik.currenseek.util.Util;
import com.google.android.gms.maps.GoogleMap;
import com.squareup.picasso.Cache;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The home list and its tap, and a search from the home form with its map markers,
 * list rows, spread bar, sorting, best-rate toggle, place search, alert and booking taps.
 */
public class SearchTest extends AppTestBase {

    /** Bukit Bintang in the places data: only Bintang Money Changer lies within 1 km of it. */
    private static final double BUKIT_BINTANG_LAT = 3.1510;

    @Test
    public void homeListTapOpensOutletDetails() throws Exception {
        Activity home = home(SEED_LAT, SEED_LNG);
        ListView list = (ListView) home.findViewById(R.id.main_list_view);

        // position() finds a row by its point's name, so these checks do not depend on the list's
        // order.
        View chowKit = row(list, position(list, "Chow Kit Exchange"));
        assertEquals("0.77 km", text(chowKit, R.id.distance));
        // Chow Kit has no image, so its row keeps the no_image placeholder.
        assertEquals(R.drawable.no_image, shadowOf(((ImageView) chowKit.findViewById(R.id.outlet_image)).getDrawable()).getCreatedFromResId());

        int bintang = position(list, "Bintang Money Changer");
        list.performItemClick(row(list, bintang), bintang, bintang);
        // The tapped exchange reaches OutletDetails through IntentDataHolder as a JSON string
        // under EXCHANGE, here branch 1 buying USD, with is_withRate false for a tap from the home
        // list.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(OutletDetails.class.getName(), next.getComponent().getClassName());
        IntentDataHolder holder = IntentDataHolder.getInstance();
        JSONObject exchange = new JSONObject((String) holder.getExtra("EXCHANGE"));
        assertEquals(1, exchange.getJSONObject("branch").getInt("id"));
        assertEquals("USD", exchange.getJSONObject("from").getString("shortCode"));
        assertEquals(false, holder.getExtra("is_withRate"));
    }

    @Test
    public void searchShowsMarkersRowsAndSpreadThenSortsAndKeepsBestMarker() throws Exception {
        // I want 500 USD for MYR: the results are MYR > USD rates, totals are the MYR to pay.
        OutletsActivity results = results(SEED_LAT, SEED_LNG, "500", true, false);
        // The advert dialog is the shown dialog holding an ad_image view; the results are read
        // only after it has closed.
        Dialog ad = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.ad_image) != null)
                .findFirst().get();
        waitUntil(() -> !ad.isShowing());

        assertEquals("3 results found", text(results, R.id.lbl_results_cnt));
        GoogleMap map = map(results);
        // Three results give four markers: each point's and one more, kept at index 0, which is
        // why marker lookups start at 1.
        assertEquals(1 + 3, map.getMarkers().size());
        ListView list = (ListView) results.findViewById(R.id.list);
        View klcc = row(list, position(list, "KLCC Suria Exchange"));
        assertEquals("MYR", text(klcc, R.id.currency));
        // In want mode the total is the amount divided by the MYR > USD rate: a rate of 0.22 would
        // give 500 / 0.22 = 2272.73 MYR to pay.
        assertEquals(String.format("%.2f", 500 / rate(results, "KLCC Suria Exchange")), text(klcc, R.id.outlet_rate));
        assertEquals("Collect by 23:59", text(klcc, R.id.collect_by));
        assertTrue(text(klcc, R.id.last_update).endsWith(" ago"));
        assertEquals(View.VISIBLE, klcc.findViewById(R.id.allow_booking).getVisibility());
        List<Double> totals = totals(list);
        double best = totals.stream().min(Double::compare).get(), worst = totals.stream().max(Double::compare).get();
        // lbl_min shows the worst total and tgl_max the best; lbl_avg is the spread 1 - best /
        // worst in percent, so best 2200 and worst 2300 give "4.3 %".
        assertEquals(String.format("MYR %.2f", worst), text(results, R.id.lbl_min));
        assertEquals(String.format("MYR %.2f", best), text(results, R.id.tgl_max));
        assertEquals(String.format("%.1f %%", (1 - best / worst) * 100), text(results, R.id.lbl_avg));

        // Best rate first (least to pay) from the home form; then newest rate, nearest, and rate again.
        assertEquals(best, totals.get(0), 0.001);
        // The search arrives sorted by rate, so the three totals rise from the least to pay.
        assertTrue(totals.get(0) <= totals.get(1) && totals.get(1) <= totals.get(2));
        // Sorting by date puts the newest first: no lastUpdated is after the one before it.
        results.findViewById(R.id.toggleDate).performClick();
        for (int i = 1; i < 3; i++) {
            assertFalse(Util.parseDate(branch(results, i).getString("lastUpdated"))
                    .after(Util.parseDate(branch(results, i - 1).getString("lastUpdated"))));
        }
        results.findViewById(R.id.toggleDistance).performClick();
        for (int i = 1; i < 3; i++) {
            assertTrue(branch(results, i - 1).getDouble("distance") <= branch(results, i).getDouble("distance"));
        }
        // Back to sorting by rate, the totals return in their first order.
        results.findViewById(R.id.toggleRate).performClick();
        assertEquals(totals, totals(list));

        // tgl_max leaves only the best point's marker beside the extra one; its latitude matches
        // the point whose row shows the best total.
        results.findViewById(R.id.tgl_max).performClick();
        assertEquals(1 + 1, map.getMarkers().size());
        JSONObject bestPoint = branch(results, totals(list).indexOf(best));
        assertEquals(bestPoint.getDouble("latitude"), map.getMarkers().get(1).getPosition().latitude, 1e-9);
    }

    @Test
    public void placeSearchAndMyLocationRecentreAndSearchAgain() throws Exception {
        OutletsActivity results = results(SEED_LAT, SEED_LNG, "500", false, false);
        AutoCompleteTextView searchText = (AutoCompleteTextView) results.findViewById(R.id.searchText);
        searchText.setText("Bukit");
        waitUntil(() -> searchText.getAdapter().getCount() > 0);
        // The first suggestion is picked as the drop-down list hands it on.
        ListView dropDown = new ListView(results);
        dropDown.setAdapter(searchText.getAdapter());
        searchText.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        // Picking the place searches again around it, where only Bintang Money Changer is within
        // reach.
        waitUntil(() -> results.getExchangePoints().size() == 1);

        assertEquals(BUKIT_BINTANG_LAT, results.getSelectedLocation().getLatitude(), 1e-9);
        assertEquals("Bintang Money Changer", results.getExchangePoints().get(0).getJSONObject("branch").getString("name"));
        assertEquals(1 + 1, map(results).getMarkers().size());
        assertEquals("1 results found", text(results, R.id.lbl_results_cnt));
        // The spread bar holds the new place's totals alone.
        String total = String.format("MYR %.2f", 500 * rate(results, "Bintang Money Changer"));
        assertEquals(total, text(results, R.id.lbl_min));
        assertEquals(total, text(results, R.id.tgl_max));

        // The radius is now the farthest result's distance; "set alerts" carries it with the
        // search's pair, amount and the new place.
        double radius = results.getExchangePoints().get(0).getJSONObject("branch").getDouble("distance");
        // set_alerts asks for a trip name in a dialog; cont starts AddAlert with the search's
        // values.
        results.findViewById(R.id.set_alerts).performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        ((EditText) alert.findViewById(R.id.trip_name)).setText("KL trip");
        alert.findViewById(R.id.cont).performClick();
        Intent addAlert = shadowOf(results).getNextStartedActivity();
        assertEquals(AddAlert.class.getName(), addAlert.getComponent().getClassName());
        assertEquals("USD", addAlert.getStringExtra("from_curr"));
        assertEquals("MYR", addAlert.getStringExtra("to_curr"));
        assertTrue(addAlert.getBooleanExtra("iHave", false));
        assertEquals(500.0, addAlert.getDoubleExtra("amount", 0), 0);
        // The alert distance is in metres while the point's distance is in kilometres: 0.77 km
        // becomes 770.0.
        assertEquals(radius * 1000, addAlert.getDoubleExtra("distance", 0), 1e-9);
        assertEquals(BUKIT_BINTANG_LAT, ((Location) addAlert.getParcelableExtra("location")).getLatitude(), 1e-9);

        // My location (the device at KLCC) brings the point within that radius of it.
        map(results).clickMyLocationButton();
        // The device stands at KLCC, so the search around it returns KLCC Suria Exchange alone.
        waitUntil(() -> results.getExchangePoints().size() == 1 && "KLCC Suria Exchange".equals(
                results.getExchangePoints().get(0).optJSONObject("branch").optString("name")));
        assertEquals(1 + 1, map(results).getMarkers().size());

        // Pressed again after the device moved, it centres on where the device is now.
        standAt(BUKIT_BINTANG_LAT, 101.7135);
        map(results).clickMyLocationButton();
        // The press moves the selected location at once, without waiting for a search reply.
        assertEquals(BUKIT_BINTANG_LAT, results.getSelectedLocation().getLatitude(), 1e-9);
    }

    @Test
    public void bookingTapAsksLoginWhenLoggedOut() throws Exception {
        OutletsActivity results = results(SEED_LAT, SEED_LNG, "500", false, false);
        ListView list = (ListView) results.findViewById(R.id.list);
        // Logged out, both a row tap and a marker tap show the login prompt instead of booking.
        list.performItemClick(row(list, 0), 0, 0);
        assertLoginBookingDialog(results);
        GoogleMap map = map(results);
        map.clickMarker(map.getMarkers().get(1));
        assertLoginBookingDialog(results);
        // No screen was started by either tap.
        assertNull(shadowOf(results).getNextStartedActivity());
    }

    @Test
    public void bookingTapOpensBookingPageWithRateAndCollectionTime() throws Exception {
        OutletsActivity results = results(SEED_LAT, SEED_LNG, "500", false, true);
        ListView list = (ListView) results.findViewById(R.id.list);
        int klcc = position(list, "KLCC Suria Exchange");
        double rate = rate(results, "KLCC Suria Exchange");
        list.performItemClick(row(list, klcc), klcc, klcc);
        // cBy is today's date with the collect-by time 23:59 the row shows; in the format, tAmt is
        // 500 times the rate, the rate has four decimals, and the name and address are
        // percent-encoded, the percent signs doubled for String.format.
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        assertEquals(String.format("https://partner.example/booking/booking/conf?fCur=USD&fAmt=500.0&tCur=MYR&tAmt=%s&cBy=%s 23:59"
                + "&rate=%.4f&branchId=2&iHave=true&bName=KLCC%%20Suria%%20Exchange&bAdd=Lot%%20C12%%2C%%20Suria%%20KLCC%%20Jalan%%20Ampang",
                500 * rate, today, rate), bookingLink(results));
        GoogleMap map = map(results);
        // Tapping another point's marker gives a link for branch 1.
        map.clickMarker(map.getMarkers().get(2));
        assertTrue(bookingLink(results).contains("&branchId=1&"));

        // 5000 USD at Bintang Money Changer: its 1000 USD tier (4.42 for 30 minutes) applies, and
        // an amount over the approval limit still opens the page, where the approval is asked.
        results = results(SEED_LAT, SEED_LNG, "5000", false, true);
        list = (ListView) results.findViewById(R.id.list);
        int bintang = position(list, "Bintang Money Changer");
        assertEquals("22100.00", text(row(list, bintang), R.id.outlet_rate));
        long now = System.currentTimeMillis();
        list.performItemClick(row(list, bintang), bintang, bintang);
        String link = bookingLink(results);
        assertTrue(link, link.contains("tAmt=22100.0&") && link.contains("&rate=4.4200&branchId=1&"));
        // The collect-by value lies between "cBy=" and the next "&".
        String collectBy = link.replaceAll(".*cBy=([^&]*)&.*", "$1");
        long deadline = new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(collectBy).getTime();
        // The deadline is at most thirty minutes after the tap; the minute of slack below covers a
        // time written without seconds.
        assertTrue(collectBy, deadline > now - 60000 && deadline <= now + 30 * 60000);
    }

    @Test
    public void bookingTapToastsWhyItCannotBook() throws Exception {
        // An amount of 20 is refused with the limit toast and no booking page.
        OutletsActivity results = results(SEED_LAT, SEED_LNG, "20", false, true);
        ListView list = (ListView) results.findViewById(R.id.list);
        list.performItemClick(row(list, 0), 0, 0);
        assertToast(results, R.string.limit);

        // Mid Valley Forex takes no bookings today.
        results = results(3.1176, 101.6775, "500", false, true);
        list = (ListView) results.findViewById(R.id.list);
        View row = row(list, 0);
        // A point closed today says so in its row, hides allow_booking, and its tap only toasts
        // booking_closed.
        assertEquals(results.getString(R.string.closed_now), text(row, R.id.collect_by));
        assertEquals(View.GONE, row.findViewById(R.id.allow_booking).getVisibility());
        list.performItemClick(row, 0, 0);
        assertToast(results, R.string.booking_closed);
        assertNull(shadowOf(results).getNextStartedActivity());

        // The Johor Bahru point is open but is no booking partner.
        results = results(1.4927, 103.7414, "500", false, true);
        list = (ListView) results.findViewById(R.id.list);
        // An open point that takes no bookings toasts no_bookings and starts nothing.
        list.performItemClick(row(list, 0), 0, 0);
        assertToast(results, R.string.no_bookings);
        assertNull(shadowOf(results).getNextStartedActivity());
    }

    @Test
    public void bookingLinkEncodesNameAndAddressAndKeepsDecimalPointsInACommaLocale() throws Exception {
        // The owner of KLCC Suria Exchange renames it; I have 2000 MYR to get USD.
        callService("PUT", "/branch/2", new JSONObject().put("name", "KLCC Suria Exchange & Travel #2").toString());
        Locale locale = Locale.getDefault();
        try {
            MainActivity home = home(SEED_LAT, SEED_LNG);
            logIn(home);
            ((Spinner) home.findViewById(R.id.spinner_from)).setSelection(CurrencyListAdapter.currencies.indexOf("MYR"));
            ((Spinner) home.findViewById(R.id.spinner_to)).setSelection(CurrencyListAdapter.currencies.indexOf("USD"));
            // MYR to USD in have mode: 2000 MYR are exchanged for USD.
            OutletsActivity results = search(home, "2000", false);
            waitUntil(() -> results.getExchangePoints() != null);
            ListView list = (ListView) results.findViewById(R.id.list);
            int klcc = position(list, "KLCC Suria Exchange & Travel #2");
            // The expected rate is formatted with Locale.US before the default turns German, so it
            // keeps a decimal point.
            String rate = String.format(Locale.US, "%.4f", rate(results, "KLCC Suria Exchange & Travel #2"));

            Locale.setDefault(Locale.GERMANY);
            list.performItemClick(row(list, klcc), klcc, klcc);
            Uri link = Uri.parse(bookingLink(results));
            GoogleMap map = map(results);
            // The marker taken is the one at 1 + the row's position, which the test pairs with the
            // same point.
            map.clickMarker(map.getMarkers().get(1 + klcc));
            // getQueryParameter decodes each value, so getting the whole name back shows "&" and
            // "#" did not split the query; fAmt and rate must keep points under the German
            // default.
            for (Uri booking : new Uri[]{link, Uri.parse(bookingLink(results))}) {
                assertEquals("KLCC Suria Exchange & Travel #2", booking.getQueryParameter("bName"));
                assertEquals("Lot C12, Suria KLCC Jalan Ampang", booking.getQueryParameter("bAdd"));
                assertEquals("2000.0", booking.getQueryParameter("fAmt"));
                assertEquals(rate, booking.getQueryParameter("rate"));
            }
        } finally {
            Locale.setDefault(locale);
            callService("PUT", "/branch/2", new JSONObject().put("name", "KLCC Suria Exchange").toString());
        }
    }

    @Test
    public void earlierResultsKeepTheirAmountAfterAnotherSearch() throws Exception {
        // I have 500 USD; then, from the home screen, I want 500 USD; back on the first results.
        MainActivity home = home(SEED_LAT, SEED_LNG);
        // Two searches from the same home: first have mode, then want mode.
        OutletsActivity have = search(home, "500", false);
        waitUntil(() -> have.getExchangePoints() != null);
        OutletsActivity want = search(home, "500", true);
        waitUntil(() -> want.getExchangePoints() != null);
        ListView list = (ListView) have.findViewById(R.id.list);
        View klcc = row(list, position(list, "KLCC Suria Exchange"));
        assertEquals("MYR", text(klcc, R.id.currency));
        // The first results screen still shows MYR totals of 500 times the rate, not the want-mode
        // division.
        assertEquals(String.format("%.2f", 500 * rate(have, "KLCC Suria Exchange")), text(klcc, R.id.outlet_rate));
    }

    @Test
    public void recycledRowOfAPointWithoutImageKeepsThePlaceholder() throws Exception {
        // Earlier tests made the app's Picasso; this test's has no memory cache, so that every load
        // of an image is delivered, in order.
        Field picasso = Picasso.class.getDeclaredField("singleton");
        // Picasso's singleton field is cleared by reflection, since setSingletonInstance refuses
        // to replace an existing instance.
        picasso.setAccessible(true);
        Object appPicasso = picasso.get(null);
        picasso.set(null, null);
        Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication()).memoryCache(Cache.NONE).build());
        try {
            MainActivity home = home(SEED_LAT, SEED_LNG);
            assertPlaceholderKept((ListView) home.findViewById(R.id.main_list_view));
            OutletsActivity results = search(home, "500", false);
            waitUntil(() -> results.getExchangePoints() != null);
            assertPlaceholderKept((ListView) results.findViewById(R.id.list));
        } finally {
            // The app's own Picasso is put back for the tests that follow.
            picasso.set(null, appPicasso);
        }
    }

    /** Binds Bintang's row (its image loading), rebinds it to Chow Kit's (no image), then waits for Bintang's image in another row. */
    private static void assertPlaceholderKept(ListView list) {
        int bintang = position(list, "Bintang Money Changer"), chowKit = position(list, "Chow Kit Exchange");
        // Bintang's row is passed as the reused view for Chow Kit's position, so the view bound
        // first to a point with an image is rebound to one without.
        View recycled = list.getAdapter().getView(chowKit, row(list, bintang), list);
        ImageView loaded = (ImageView) row(list, bintang).findViewById(R.id.outlet_image);
        // Picasso delivers its loads in batches, after a delay on the host's clock.
        waitUntil(() -> {
            // Each poll advances the main looper by 250 ms, letting Picasso's delayed batch reach
            // the views.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return loaded.getDrawable() != null;
        });
        ImageView image = (ImageView) recycled.findViewById(R.id.outlet_image);
        // Once Bintang's image has arrived elsewhere, the reused view still shows no_image: the
        // earlier load did not land on it.
        assertEquals(R.drawable.no_image, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    /** Where the device's language writes decimal commas, the home list and a search still find the points. */
    @Test
    public void searchFindsPointsWhereTheLanguageWritesDecimalCommas() throws Exception {
        Locale given = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // All three seeded points are found, as in the default locale.
            assertEquals(3, results(SEED_LAT, SEED_LNG, "500", false, false).getExchangePoints().size());
        } finally {
            Locale.setDefault(given);
        }
    }

    private static void assertLoginBookingDialog(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.login_required_for_booking), text(dialog, R.id.login_required_text));
        // Dismissing the prompt lets the next tap's dialog be checked as the latest one.
        dialog.dismiss();
    }

    private static String bookingLink(Activity results) {
        // getNextStartedActivity removes the intent it returns, so each call needs a fresh tap
        // before it.
        Intent next = shadowOf(results).getNextStartedActivity();
        assertEquals(WebViewActivityAds.class.getName(), next.getComponent().getClassName());
        return (String) IntentDataHolder.getInstance().getExtra("link");
    }

    /** Searches from the home form at a place (logged in if asked) and waits for the results screen's answer. */
    private static OutletsActivity results(double lat, double lng, String amount, boolean want, boolean loggedIn) throws Exception {
        MainActivity home = home(lat, lng);
        // Logging in only when not logged in already, since the logged-in status is kept in
        // preferences across screens.
        if (loggedIn && !PreferenceData.getUserLoggedInStatus(home)) {
            logIn(home);
        }
        OutletsActivity results = search(home, amount, want);
        waitUntil(() -> results.getExchangePoints() != null);
        return results;
    }

    /** The rate (to per 1 from) of a point of the results, as the replacement gave it. */
    private static double rate(OutletsActivity results, String name) throws Exception {
        for (JSONObject point : results.getExchangePoints()) {
            if (point.getJSONObject("branch").getString("name").equals(name)) {
                return point.getDouble("rate");
            }
        }
        // A name missing from the results fails the test rather than yielding a rate.
        throw new AssertionError(name + " not found");
    }

    private static List<Double> totals(ListView list) {
        List<Double> totals = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Totals are parsed from each row's text, which these tests expect to use a decimal
            // point.
            totals.add(Double.parseDouble(text(row(list, i), R.id.outlet_rate)));
        }
        return totals;
    }

    private static JSONObject branch(OutletsActivity results, int position) throws Exception {
        // The sort checks read points in getExchangePoints order, taking it as the order the list
        // shows.
        return results.getExchangePoints().get(position).getJSONObject("branch");
    }
}
