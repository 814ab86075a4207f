/*
 * Opens an exchange point's details screen with an amount already converted and checks several
 * parts. These are the rate block, the reviews and the booking message, then the call, directions
 * and share actions. detailsWithRate takes a home screen, the point's name and an amount, and
 * returns the opened details activity. The second test adds its own point at freePlace, so that
 * point's details start with no reviews. The call permission is answered by calling
 * onRequestPermissionsResult with the same code 8; only after that does the dial dialog appear.
 */
package com.belbevik.currenseek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * An exchange point's details with its rate, call, directions and share.
 */
public class OutletDetailsTest extends AppTestBase {

    @Test
    public void detailsWithRateShowTheOfferAndLeadToCallDirectionsAndShare() throws Exception {
        // 100 USD lies inside the USD limits, so the book button shows.
        OutletDetails details = detailsWithRate(home(SEED_LAT, SEED_LNG), "Bintang Money Changer", 100);

        assertEquals("Bintang Money Changer", text(details, R.id.lbl_outlet_nm));
        assertEquals("+60 3-2141 0001", text(details, R.id.lbl_outlet_phone));
        assertEquals("Lot 12, Jalan Bukit Bintang, Bukit Bintang, Kuala Lumpur, 55100, Wilayah Persekutuan, Malaysia",
                text(details, R.id.lbl_address));
        assertTrue(text(details, R.id.lbl_outlet_dist).endsWith(" km"));
        // 100 USD held at 4.40 (its discount starts at 1000 USD).
        assertEquals("USD 100", text(details, R.id.from_cur_buy));
        // 100 × 4.40 = 440.00, shown with two decimals; the rate line below shows four.
        assertEquals("MYR 440.00", text(details, R.id.to_cur_buy));
        assertEquals("4.4000", text(details, R.id.conversion_percent));
        assertEquals(details.getString(R.string.lock_this_rate), text(details, R.id.book_now));
        assertTrue(text(details, R.id.validity_time).length() > 0);
        assertEquals(View.VISIBLE, details.findViewById(R.id.offer).getVisibility());
        // The seed's three reviews: two shown, the rest behind "view reviews"; the average rating.
        ListView reviews = (ListView) details.findViewById(R.id.review_list);
        // Reviews and rating load asynchronously, so the test waits for both the view-reviews link
        // and a nonzero average.
        waitUntil(() -> details.findViewById(R.id.viewReviews).getVisibility() == View.VISIBLE
                && ((RatingBar) details.findViewById(R.id.rating_img)).getRating() > 0);
        assertEquals(2, reviews.getAdapter().getCount());

        // Call: the phone permission (set 8) is asked first, then the dial dialog.
        details.findViewById(R.id.call_outlet).performClick();
        assertEquals(8, shadowOf(details).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The permission result is delivered by hand with the same request code, which is what
        // moves the flow on to the dial dialog.
        details.onRequestPermissionsResult(8, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Clears the intent started before the dialog, so that the next read is the call itself.
        shadowOf(details).getNextStartedActivity();
        AlertDialog dial = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Dial Bintang Money Changer at +60 3-2141 0001 ?", shadowOf(dial).getMessage().toString());
        dial.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's handler run before the call intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number goes into the tel: URI exactly as shown, spaces included.
        assertEquals("tel:+60 3-2141 0001", call.getDataString());

        details.findViewById(R.id.get_directions).performClick();
        // The destination coordinates are formatted with six decimals in the daddr query.
        assertEquals("http://maps.google.com/maps?daddr=3.154000,101.714000",
                shadowOf(details).getNextStartedActivity().getDataString());

        details.findViewById(R.id.share_outlet).performClick();
        ShadowActivity.IntentForResult share = shadowOf(details).getNextStartedActivityForResult();
        // Sharing goes through a chooser started for a result with code 123; the actual send
        // intent is its EXTRA_INTENT.
        assertEquals(123, share.requestCode);
        Intent sent = share.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Bintang Money Changer, Lot 12"));
    }

    /** Limits, and a point that takes no bookings: the book button gives way to a message. */
    @Test
    public void amountsOutsideTheLimitsAndPointsWithoutBookingsHideTheBookButton() throws Exception {
        MainActivity home = home(SEED_LAT, SEED_LNG);
        // 20 USD is below the USD minimum of 50.
        OutletDetails small = detailsWithRate(home, "KLCC Suria Exchange", 20);
        assertEquals(View.GONE, small.findViewById(R.id.book_now).getVisibility());
        assertEquals(View.VISIBLE, small.findViewById(R.id.message).getVisibility());
        assertEquals(small.getString(R.string.outside_booking_limits), text(small, R.id.message));
        // Outside the limits the offer block is hidden as well.
        assertEquals(View.GONE, small.findViewById(R.id.offer).getVisibility());

        double[] place = freePlace();
        // The nanoTime suffix keeps the name from matching a point made by an earlier run.
        String name = "No Booking Changer " + System.nanoTime();
        // The new point has only a USD>MYR rate of 4.2.
        newPoint(name, place, "USD>MYR", 4.2);
        OutletDetails details = detailsWithRate(home(place[0], place[1]), name, 100);
        assertEquals(View.GONE, details.findViewById(R.id.book_now).getVisibility());
        assertEquals(details.getString(R.string.no_bookings), text(details, R.id.message));
        // No reviews yet: the "no review" text stays and there is no full list to open.
        waitUntil(() -> details.findViewById(R.id.review_list).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, details.findViewById(R.id.no_review_text).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.viewReviews).getVisibility());
    }
}
