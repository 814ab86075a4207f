package com.belbevik.currenseek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belbevik.currenseek.custom.CustomActivity;
import com.belbevik.currenseek.model.Booking;
import com.belbevik.currenseek.model.Notification;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Job 16: pushes delivered through OneSignal's entry to the handlers the Application registered,
 * received (stored, the booking updated, the open list refreshed) and opened (navigation by type).
 */
public class PushTest extends IsolatedTestBase {

    @Test
    public void receivedPushesUpdateTheOpenBookingList() throws Exception {
        standAt(SEED_LAT, SEED_LNG);
        Activity home = launch().get();
        logIn(home);
        String guid = bookPendingApproval(PreferenceData.getUserMemberId(home));
        ActivityController<MyBookings> bookings = myBookings(home, guid);
        ListView list = bookings.get().findViewById(R.id.bookings_list);
        assertEquals(home.getString(R.string.awaiting_action), text(row(list, guid), R.id.current_status));

        OneSignal.deliver(push("BA", "bookingGuid", guid, "status", "booked", "bookingCode", "APPR01",
                "lastUpdatedOn", "2030-01-01T10:00:00+0800", "description", "Approved", "reason", ""), false);
        OneSignal.deliver(push("BM", "bookingGuid", guid, "messageGuid", UUID.randomUUID().toString(),
                "message", "Your cash is ready", "isExchanger", "true", "createdOn", "2030-01-01T10:05:00+0800",
                "exchangerName", "Bintang Money Changer"), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.pending_collection), text(row(list, guid), R.id.current_status));
        assertEquals("1 messages", text(row(list, guid), R.id.msg_count));

        // A new collection time changes the stored booking, which the open list shows.
        OneSignal.deliver(push("UBCT", "bookingGuid", guid, "collectionTime", "2030-01-02T10:00:00+0800",
                "title", "New time", "description", "Collect tomorrow", "reason", ""), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.awaiting_user), text(row(list, guid), R.id.current_status));
        assertEquals(3, Notification.getUnreadNotifications());
        bookings.pause().stop();
    }

    @Test
    public void openedPushesOpenTheDeclinedBookingAndTheOffer() throws Exception {
        standAt(SEED_LAT, SEED_LNG);
        Activity home = launch().get();
        logIn(home);
        String guid = bookPendingApproval(PreferenceData.getUserMemberId(home));
        myBookings(home, guid).pause().stop(); // the booking is kept; the app leaves the screen

        // A declined booking opens My bookings with the decline dialog.
        JSONObject declined = push("BA", "bookingGuid", guid, "status", "rejected", "bookingCode", "",
                "lastUpdatedOn", "2030-01-01T10:00:00+0800", "description", "Declined", "reason", "Out of USD");
        OneSignal.deliver(declined, false);
        OneSignal.deliver(declined, true);
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(MyBookings.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("request_declined", false));
        assertEquals(guid, next.getStringExtra("booking_guid"));
        assertEquals("Out of USD", next.getStringExtra("reason"));
        assertEquals(0, Notification.getUnreadNotifications());

        // An offer opens the home screen, which shows it.
        String offerGuid = UUID.randomUUID().toString();
        JSONObject offer = push("OP", "offerGuid", offerGuid, "title", "Weekend USD deal", "description", "Better rates",
                "link", "partner.appvendor.example/deals", "offerImageUrl", "", "validity", "2099-01-01T00:00:00+0800");
        OneSignal.deliver(offer, false);
        OneSignal.deliver(offer, true);
        next = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, next).setup();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals("Weekend USD deal", ((TextView) shown.findViewById(R.id.offer_title)).getText().toString());
        assertEquals(0, Notification.getUnreadOffers());
    }

    /** Logged out, an opened push marks its notice read and opens the home screen, whatever its type. */
    @Test
    public void openedPushWhenLoggedOutOpensHome() throws Exception {
        standAt(SEED_LAT, SEED_LNG);
        launch();
        JSONObject moved = push("UBCT", "bookingGuid", UUID.randomUUID().toString(), "collectionTime",
                "2030-01-01T10:00:00+0800", "title", "New time", "description", "Collect by 10:00", "reason", "");
        OneSignal.deliver(moved, false);
        assertEquals(1, Notification.getUnreadNotifications());
        OneSignal.deliver(moved, true);
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, Notification.getUnreadNotifications());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A booking of the member at the replacement, over the branch's approval limit so that it waits
     * for the exchanger (made on the service's side, as the exchanger's pushes are).
     */
    private static String bookPendingApproval(String memberId) throws Exception {
        JSONObject order = new JSONObject().put("rate", 4.40).put("fromAmount", 3500).put("toAmount", 15400)
                .put("fromCurrency", "USD").put("toCurrency", "MYR").put("memberId", memberId).put("branchId", 1)
                .put("collectionBy", System.currentTimeMillis() / 1000 + 86400).put("duration", 24);
        HttpURLConnection post = (HttpURLConnection) new URL(System.getProperty("currenseek.base_url") + "/order/").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = post.getOutputStream()) {
            out.write(order.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("guid");
    }

    /** Opens My bookings from the menu and waits until it lists the booking. */
    private static ActivityController<MyBookings> myBookings(Activity home, String guid) {
        shadowOf(home).clickMenuItem(CustomActivity.MENU_MY_BOOKINGS);
        ActivityController<MyBookings> bookings = Robolectric.buildActivity(MyBookings.class,
                shadowOf(home).getNextStartedActivity()).setup();
        ListView list = bookings.get().findViewById(R.id.bookings_list);
        waitUntil(() -> row(list, guid) != null);
        return bookings;
    }

    /** The row of the booking in My bookings, or null. */
    private static View row(ListView list, String guid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (guid.equals(((Booking) list.getAdapter().getItem(i)).bookingGuid)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }

    private static String text(View row, int viewId) {
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }
}
