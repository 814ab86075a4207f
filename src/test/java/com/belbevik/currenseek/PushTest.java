/*
 * Tests the handling of each type of push message, end to end against the service replacement.
 * push(...) hands a payload to the app as received and returns it, and OneSignal.deliver(payload,
 * true) hands it over as opened. Received pushes are checked through the stored Booking, Payment
 * and Notification records and through the rows of an open My bookings list. Opened pushes are
 * checked through the intents the app starts, read off Robolectric's queue for the application.
 * Each getNextStartedActivity call takes one intent off that queue, so every intent a step starts
 * must be taken before a later step checks for the next one.
 */
package com.belbevik.currenseek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.belbevik.currenseek.custom.CustomActivity;
import com.belbevik.currenseek.model.Alert;
import com.belbevik.currenseek.model.Booking;
import com.belbevik.currenseek.model.Notification;
import com.belbevik.currenseek.model.Payment;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.UUID;

/**
 * Pushes delivered through OneSignal's entry to the handlers the Application registered,
 * received (stored, the booking updated, the open list refreshed) and opened (navigation by type).
 */
public class PushTest extends AppTestBase {

    @Test
    public void receivedPushesUpdateTheOpenBookingList() throws Exception {
        Activity home = loggedInHome();
        // The booking is made on the service side, so My bookings has to fetch it before its row
        // can be read.
        String guid = bookPendingApproval(PreferenceData.getUserMemberId(home));
        ActivityController<MyBookings> bookings = myBookings(home, guid);
        ListView list = bookings.get().findViewById(R.id.bookings_list);
        // Before any push, the new booking is waiting for the exchanger.
        assertEquals(home.getString(R.string.awaiting_action), text(list, guid, R.id.current_status));

        // The approval and the exchanger's message both arrive while My bookings is still open,
        // not yet paused.
        push("BA", "bookingGuid", guid, "status", "booked", "bookingCode", "APPR01",
                "lastUpdatedOn", "2030-01-01T10:00:00+0800", "description", "Approved", "reason", "");
        push("BM", "bookingGuid", guid, "messageGuid", UUID.randomUUID().toString(),
                "message", "Your cash is ready", "isExchanger", "true", "createdOn", "2030-01-01T10:05:00+0800",
                "exchangerName", "Bintang Money Changer");
        // The list refresh is posted to the main looper, and idling it runs that work before the
        // rows are read; without this the rows would still show the old texts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.pending_collection), text(list, guid, R.id.current_status));
        // The count comes from the single BM push delivered above.
        assertEquals("1 messages", text(list, guid, R.id.msg_count));

        // A new collection time changes the stored booking, which the open list shows.
        push("UBCT", "bookingGuid", guid, "collectionTime", "2030-01-02T10:00:00+0800",
                "title", "New time", "description", "Collect tomorrow", "reason", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.awaiting_user), text(list, guid, R.id.current_status));
        // There is one unread notice for each of the three received pushes: BA, BM and UBCT.
        assertEquals(3, Notification.getUnreadNotifications());
        bookings.pause().stop();
    }

    @Test
    public void openedPushesOpenTheDeclinedBookingAndTheOffer() throws Exception {
        Activity home = loggedInHome();
        String guid = bookPendingApproval(PreferenceData.getUserMemberId(home));
        myBookings(home, guid).pause().stop(); // the booking is kept; the app leaves the screen

        // A declined booking opens My bookings with the decline dialog.
        OneSignal.deliver(push("BA", "bookingGuid", guid, "status", "rejected", "bookingCode", "",
                "lastUpdatedOn", "2030-01-01T10:00:00+0800", "description", "Declined", "reason", "Out of USD"), true);
        // Opening the push starts the next screen from the application, so its intent is read from
        // the application's queue and not from an activity.
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(MyBookings.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("request_declined", false));
        assertEquals(guid, next.getStringExtra("booking_guid"));
        assertEquals("Out of USD", next.getStringExtra("reason"));
        // Opening the push marked its notice read, so no notice is left unread.
        assertEquals(0, Notification.getUnreadNotifications());

        // An offer opens the home screen, which shows it.
        String offerGuid = UUID.randomUUID().toString();
        OneSignal.deliver(push("OP", "offerGuid", offerGuid, "title", "Weekend USD deal", "description", "Better rates",
                "link", "partner.appvendor.example/deals", "offerImageUrl", "", "validity", "2099-01-01T00:00:00+0800"), true);
        // This takes the offer's intent, because the declined booking's intent was already taken
        // above.
        next = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The offer dialog is checked only after MainActivity has been started with that intent.
        start(MainActivity.class, next);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals("Weekend USD deal", text(shown, R.id.offer_title));
        // Opening the offer push leaves no offer unread.
        assertEquals(0, Notification.getUnreadOffers());
    }

    /** An opened rate-alert push, and its notice tapped, search as the alert's "get it now" does. */
    @Test
    public void openedRateAlertSearchesAsGetItNow() throws Exception {
        Activity home = loggedInHome();
        Alert alert = new Alert(); // 300 GBP wanted for MYR, stored as AddAlert stores it
        alert.alertGuid = UUID.randomUUID().toString();
        alert.name = "Edinburgh festival";
        alert.iHave = false;
        alert.amount = 300.0;
        alert.rate = 5.6;
        alert.fromCurrency = "MYR";
        alert.toCurrency = "GBP";
        alert.deadline = new Date();
        alert.latitude = (float) SEED_LAT;
        alert.longitude = (float) SEED_LNG;
        alert.distance = 1000.0;
        alert.save();
        Activity tracker = open(home, CustomActivity.MENU_RATE_ALERTS, RateTracker.class);
        // The intent from the alert's own get-it-now button becomes the reference that the opened
        // push must match.
        row(tracker.findViewById(R.id.rateTrackerList), 0).findViewById(R.id.get_it_now).performClick();
        Intent getItNow = shadowOf(app()).getNextStartedActivity();
        // This confirms that the reference carries the stored MYR side, so the comparisons below
        // are not between two missing extras.
        assertEquals("MYR", getItNow.getStringExtra("FROM_CUR"));

        // The push carries only the alert's guid, so the search must be built from the stored
        // alert.
        OneSignal.deliver(push("RA", "alertGuid", alert.alertGuid, "description", "GBP at your rate"), true);
        assertSameSearch(getItNow, shadowOf(app()).getNextStartedActivity());
        Activity notices = open(home, CustomActivity.MENU_NOTIFICATIONS, Notifications.class);
        ListView list = notices.findViewById(R.id.notifications_list);
        // The first row is the notice that the RA push kept, and tapping it must repeat the same
        // search.
        list.performItemClick(row(list, 0), 0, 0);
        assertSameSearch(getItNow, shadowOf(app()).getNextStartedActivity());
    }

    /**
     * Compares the target screen, the currency pair and the wanted amount; other extras such as
     * distance and place are not compared.
     */
    private static void assertSameSearch(Intent expected, Intent actual) {
        assertEquals(OutletsActivity.class.getName(), actual.getComponent().getClassName());
        assertEquals(expected.getStringExtra("FROM_CUR"), actual.getStringExtra("FROM_CUR"));
        assertEquals(expected.getStringExtra("TO_CUR"), actual.getStringExtra("TO_CUR"));
        // Both sides default to 0 and the delta is 0, so the amounts must match exactly.
        assertEquals(expected.getDoubleExtra("WANT_AMOUNT", 0), actual.getDoubleExtra("WANT_AMOUNT", 0), 0);
    }

    /** Logged out, an opened push marks its notice read and opens the home screen, whatever its type. */
    @Test
    public void openedPushWhenLoggedOutOpensHome() throws Exception {
        // Starts the launcher at the seed location without logging in.
        home(SEED_LAT, SEED_LNG);
        JSONObject moved = push("UBCT", "bookingGuid", UUID.randomUUID().toString(), "collectionTime",
                "2030-01-01T10:00:00+0800", "title", "New time", "description", "Collect by 10:00", "reason", "");
        // Calling push alone already stores the notice as unread, before it is opened.
        assertEquals(1, Notification.getUnreadNotifications());
        OneSignal.deliver(moved, true);
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Even for a booking push, the logged-out path opens home and marks the notice read.
        assertEquals(0, Notification.getUnreadNotifications());
    }

    /**
     * Pushes about a booking or an alert that this device doesn't store change and open nothing
     * (the bookings come from the service when next listed); a payment request with an unreadable
     * amount leaves the booking as it was.
     */
    @Test
    public void pushesForBookingsNotOnThisDeviceAreLeftToTheService() throws Exception {
        Activity home = loggedInHome();
        String guid = bookPendingApproval(PreferenceData.getUserMemberId(home));
        myBookings(home, guid).pause().stop();
        // An empty fromAmount cannot be read as a number.
        push("PR", "bookingGuid", guid, "fromAmount", "", "toAmount", "15400", "title", "Pay", "description", "Pay now");
        assertEquals(Booking.AWAITING_ACTION, Booking.getByUUID(guid).status);
        // 3500 is the fromAmount of the order that bookPendingApproval placed, and it is
        // unchanged.
        assertEquals(3500, Booking.getByUUID(guid).fromAmount, 0);
        // The booking's chat, opened from its message push and left.
        OneSignal.deliver(push("BM", "bookingGuid", guid, "messageGuid", UUID.randomUUID().toString(), "message", "Hello",
                "isExchanger", true, "createdOn", now(), "exchangerName", "Bintang"), true);
        // Builds the chat from the intent that the opened BM push started, then closes it. This
        // also takes that intent off the queue, so the null check further down sees only what the
        // later pushes start.
        Robolectric.buildActivity(AddAlertMessage.class, shadowOf(app()).getNextStartedActivity()).setup().pause().stop().destroy();

        // other is a booking guid the device never stored, and transaction is a payment id it
        // never saw.
        String other = UUID.randomUUID().toString(), transaction = UUID.randomUUID().toString();
        push("PR", "bookingGuid", other, "fromAmount", "100", "toAmount", "440", "title", "Pay", "description", "Pay now");
        // Sends payment pushes of three types, all for the same transaction of the unknown
        // booking.
        for (String type : new String[] {"PI", "PF", "PS"}) {
            push(type, "bookingGuid", other, "transactionId", transaction, "bankName", "Maybank",
                    "transactionTime", now(), "title", "Payment", "description", "Payment " + type);
        }
        push("BA", "bookingGuid", other, "status", "booked", "bookingCode", "APPR02", "lastUpdatedOn", now(),
                "description", "Approved", "reason", "");
        push("RA", "alertGuid", UUID.randomUUID().toString(), "description", "GBP at your rate");
        // None of the pushes about the unknown booking created a local booking or payment.
        assertNull(Booking.getByUUID(other));
        assertNull(Payment.getPaymentByTransactionId(transaction));
        assertEquals(6, Notification.getUnreadNotifications());

        OneSignal.deliver(push("PS", "bookingGuid", other, "transactionId", transaction, "bankName", "Maybank",
                "transactionTime", now(), "title", "Payment", "description", "Paid"), true);
        OneSignal.deliver(push("BM", "bookingGuid", other, "messageGuid", UUID.randomUUID().toString(), "message", "Hi",
                "isExchanger", true, "createdOn", now(), "exchangerName", "Bintang"), true);
        // Opened PS and BM pushes for the unknown booking start no screen.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(1, Notification.getUnreadNotifications());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A booking of the member at the replacement, over the branch's approval limit so that it waits
     * for the exchanger (made on the service's side, as the exchanger's pushes are).
     */
    private static String bookPendingApproval(String memberId) throws Exception {
        // 3500 USD at 4.40 gives the 15400 MYR. collectionBy is the current time in Unix seconds
        // plus 86400, which is one day ahead.
        JSONObject order = new JSONObject().put("rate", 4.40).put("fromAmount", 3500).put("toAmount", 15400)
                .put("fromCurrency", "USD").put("toCurrency", "MYR").put("memberId", memberId).put("branchId", 1)
                .put("collectionBy", System.currentTimeMillis() / 1000 + 86400).put("duration", 24);
        // callService returns the raw response body, and the new booking's guid is read from it.
        return new JSONObject(callService("POST", "/order/", order.toString())).getString("guid");
    }

    /** Opens My bookings from the menu and waits until it lists the booking. */
    private static ActivityController<MyBookings> myBookings(Activity home, String guid) {
        shadowOf(home).clickMenuItem(CustomActivity.MENU_MY_BOOKINGS);
        // The activity is built from the intent the menu click started, so MyBookings gets the
        // same extras it would get in the app.
        ActivityController<MyBookings> bookings = Robolectric.buildActivity(MyBookings.class,
                shadowOf(home).getNextStartedActivity()).setup();
        ListView list = bookings.get().findViewById(R.id.bookings_list);
        // The list loads from the service after setup, so the wait is for this guid rather than
        // for a fixed row count.
        waitUntil(() -> guids(list).contains(guid));
        // Returns the controller so that callers can pause and stop the screen when they are done
        // with it.
        return bookings;
    }

    /** A text of the booking's row in My bookings. */
    private static String text(ListView list, String guid, int viewId) {
        // Finds the row by the booking's position among the listed guids, so other bookings in the
        // list don't change which row is read.
        return text(row(list, guids(list).indexOf(guid)), viewId);
    }
}
