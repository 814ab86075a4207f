/*
 * Robolectric tests that take a booking from an exchange point's details screen through phone
 * registration, the one-time code and the booking's page, then on to my bookings and the
 * request-declined dialog. Each test checks both the local Booking record and the status the
 * service reports for the same guid. Most tests call outletWithRate first, which logs in and sets
 * the shared home field. They then click book_now and walk the screens in order through register,
 * enterNumber and verify. bookElsewhere reads home, so a test must set home before it books
 * through the client.
 */
package com.belbevik.currenseek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.belbevik.currenseek.custom.CustomActivity;
import com.belbevik.currenseek.model.Booking;

import java.util.HashSet;
import java.util.Locale;

import de.greenrobot.event.EventBus;

import webservice.WebService;

/**
 * Booking a rate from an exchange point's details (rate check, manual approval,
 * phone number and one-time code), the booking's page, my bookings and the request-declined dialog.
 */
public class BookingTest extends AppTestBase {

    /**
     * Home screen of the running test, set by outletWithRate or directly by a test; bookElsewhere
     * and open use it, so it must be assigned before either runs.
     */
    private MainActivity home;

    /**
     * A first booking with an unverified phone goes through the code screen, which shows the
     * number typed, and a correct code lands on the booking's page with the phone marked verified.
     */
    @Test
    public void bookWithOtp() throws Exception {
        OutletDetails details = outletWithRate(100);
        details.findViewById(R.id.book_now).performClick();
        OTP otp = enterNumber(register(details));
        assertEquals("123456789", text(otp, R.id.phone_number));

        // A wrong code is refused; a resent code is the one that counts.
        type(otp, R.id.otp, WebService.lastOtp().equals("0000") ? "1111" : "0000");
        // The code typed above is whichever of two values differs from the last code issued, so
        // the entry is wrong whatever was sent.
        otp.findViewById(R.id.ok_button).performClick();
        assertToast(otp, R.string.invalid_otp);
        // The stored last code is cleared before the resend, so the wait below only passes once a
        // fresh code exists, not on the stale one.
        System.clearProperty(WebService.LAST_OTP);
        otp.findViewById(R.id.resend_otp).performClick();
        waitUntil(() -> WebService.lastOtp() != null);
        BookingConfirmation page = verify(otp);

        assertTrue(PreferenceData.getPrefPhoneVerified(page));
        Booking booking = Booking.getByUUID(BookingConfirmation.booking_guid);
        assertEquals(Booking.BOOKED, booking.status);
        assertEquals(booking.bookingCode, text(page, R.id.booking_code));
        // 100 USD at 4.38 gives 438.00 MYR; both amounts are shown with two decimals.
        assertEquals("100.00", text(page, R.id.from_cur_amt));
        assertEquals("438.00", text(page, R.id.to_cur_amt));
        assertEquals(page.getString(R.string.confirmed_booking_pay_on_collection), text(page, R.id.status_lbl));
        assertEquals("booked", statusOnService(booking.bookingGuid));
    }

    /**
     * With a verified phone, country code and number already in preferences, book_now shows a
     * dialog with the stored number, and same_btn leads straight to the booking's page without the
     * code screens.
     */
    @Test
    public void bookingPageActionsAndMyBookings() throws Exception {
        PreferenceData.setPrefPhoneVerified(RuntimeEnvironment.getApplication(), true);
        PreferenceData.setPrefCountryCode(RuntimeEnvironment.getApplication(), "+60");
        PreferenceData.setPrefPhoneNumber(RuntimeEnvironment.getApplication(), "123456789");
        OutletDetails details = outletWithRate(200);
        details.findViewById(R.id.book_now).performClick();
        // Both checks are needed: another dialog can be the latest one before the number dialog
        // appears, and findViewById on it returns null.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.same_btn) != null);
        assertEquals("123456789", text(ShadowDialog.getLatestDialog(), R.id.phone_number));
        ShadowDialog.getLatestDialog().findViewById(R.id.same_btn).performClick();
        BookingConfirmation page = next(details, BookingConfirmation.class);
        String guid = BookingConfirmation.booking_guid;
        assertEquals("200.00", text(page, R.id.from_cur_amt));
        assertEquals("876.00", text(page, R.id.to_cur_amt));
        // 200 × 4.38 = 876.00 MYR, while the rate itself is shown with four decimals.
        assertEquals("4.3800", text(page, R.id.rate));
        assertFalse(text(page, R.id.validity_time).isEmpty());

        // Refresh asks the replacement again.
        page.findViewById(R.id.refresh).performClick();
        // The progress dialog is taken right after the click, so the wait ends when this refresh
        // is done and not on a later dialog; the amount must then be unchanged.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
        assertEquals("200.00", text(page, R.id.from_cur_amt));

        // Messages, directions and call.
        page.findViewById(R.id.view_messages).performClick();
        Intent messages = shadowOf(page).getNextStartedActivity();
        assertEquals(AddAlertMessage.class.getName(), messages.getComponent().getClassName());
        assertEquals(guid, messages.getStringExtra("booking_guid"));
        page.findViewById(R.id.get_direction).performClick();
        // The directions intent carries the outlet's latitude and longitude with six decimals
        // each, joined by a comma.
        assertEquals("http://maps.google.com/maps?daddr=3.158200,101.711900", shadowOf(page).getNextStartedActivity().getDataString());
        // CALL_PHONE is granted before the click so that the positive button of the confirmation
        // alert goes on to place the call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        page.findViewById(R.id.call_outlet).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array keeps the intent the lambda pulls, because getNextStartedActivity
        // removes each intent it returns and a second call would miss it.
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(page).getNextStartedActivity()) != null);
        Intent call = started[0];
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+60 3-2382 0002", call.getDataString());

        // A failed payment shows in the transaction list; a row opens its details.
        push("PF", "bookingGuid", guid, "transactionId", "TX-" + guid, "bankName", "Maybank", "transactionTime", now(),
                "title", "Payment", "description", "Declined by the bank");
        // After the PF push the list holds two rows, and position 1 is the failed payment opened
        // below.
        assertEquals(View.VISIBLE, page.findViewById(R.id.transaction_details_blk).getVisibility());
        ListView transactions = (ListView) page.findViewById(R.id.transaction_history);
        assertEquals(2, transactions.getAdapter().getCount());
        transactions.performItemClick(null, 1, 1);
        Dialog transaction = ShadowDialog.getLatestDialog();
        assertEquals("TX-" + guid, text(transaction, R.id.transaction_id));
        assertEquals(page.getString(R.string.payment_failed), text(transaction, R.id.transaction_status));
        assertEquals("Declined by the bank", text(transaction, R.id.transaction_reason));
        transaction.dismiss();

        // Cancel: "Other" needs a reason; the booking is cancelled on the replacement and here.
        page.findViewById(R.id.cancel_booking).performClick();
        // The same cancel dialog is used twice: with Other checked and no text the confirm only
        // raises a toast, and after a reason is typed it goes through.
        Dialog cancel = ShadowDialog.getLatestDialog();
        ((RadioButton) cancel.findViewById(R.id.reason_other)).setChecked(true);
        cancel.findViewById(R.id.confirm_button).performClick();
        assertToast(page, R.string.type_a_reason);
        ((EditText) cancel.findViewById(R.id.cancel_reason)).setText("Travel postponed");
        cancel.findViewById(R.id.confirm_button).performClick();
        waitUntil(() -> !cancel.isShowing());
        assertEquals(Booking.CANCELLED, Booking.getByUUID(guid).status);
        assertEquals(page.getString(R.string.cancelled_booking), text(page, R.id.status_lbl));
        assertEquals("cancelled", statusOnService(guid));

        // My bookings: the local booking at once, then the replacement's merged in by guid.
        String other = bookElsewhere();
        // The local cancelled booking is listed at once, but the one booked through the client
        // only shows after the service's list arrives, hence the wait for other.
        MyBookings bookings = open(home, CustomActivity.MENU_MY_BOOKINGS, MyBookings.class);
        ListView list = (ListView) bookings.findViewById(R.id.bookings_list);
        assertTrue(guids(list).contains(guid));
        waitUntil(() -> guids(list).contains(other));
        // A list whose size equals the size of its guid set holds no guid twice, so the merge by
        // guid added no duplicate.
        assertEquals(guids(list).size(), new HashSet<>(guids(list)).size());
        assertEquals(page.getString(R.string.cancelled), text(row(list, guids(list).indexOf(guid)), R.id.current_status));

        // The request-declined dialog from the extras: no closes it, yes searches again.
        Intent declined = new Intent(home, MyBookings.class).putExtra("request_declined", true)
                .putExtra("booking_guid", guid).putExtra("reason", "no stock");
        // The same intent is started twice: the first run checks that no closes the dialog, the
        // second that yes starts a search.
        start(MyBookings.class, declined);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(page.getString(R.string.request_declined, "no stock"), text(dialog, R.id.declined_reason));
        dialog.findViewById(R.id.no_btn).performClick();
        assertFalse(dialog.isShowing());
        start(MyBookings.class, declined);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        // The search is started from home with the declined booking's currency and amount, USD and
        // 200.0 here; the delta of 0 requires the exact amount.
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(OutletsActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("USD", search.getStringExtra("FROM_CUR"));
        assertEquals(200.0, search.getDoubleExtra("HAVE_AMOUNT", 0), 0);
    }

    /**
     * The search sees 4.30, so the details show 100 × 4.30 = MYR 430.00. book_now then meets the
     * current 4.38, shows a Rate changed dialog instead of moving on, and updates the shown amount
     * to MYR 438.00.
     */
    @Test
    public void changedRateIsShownBeforeBooking() throws Exception {
        // The search finds KLCC at 4.30; its exchanger then puts it back at 4.38.
        giveRate("2", "USD>MYR", 4.30);
        OutletDetails details;
        // The finally puts exchange point 2 back at 4.38 even if opening the details fails, so
        // later tests see the usual rate.
        try {
            details = outletWithRate(100);
        } finally {
            giveRate("2", "USD>MYR", 4.38);
        }
        assertEquals("MYR 430.00", text(details, R.id.to_cur_buy));
        // The dialog showing before the click is kept so the wait can tell when a new one has
        // appeared.
        Dialog before = ShadowDialog.getLatestDialog();
        details.findViewById(R.id.book_now).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != before);
        assertTrue(shadowOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()).innerText().contains("Rate changed"));
        // No screen was started, so the booking did not go on at the old rate.
        assertNull(shadowOf(details).getNextStartedActivity());
        assertEquals("MYR 438.00", text(details, R.id.to_cur_buy));

        // At the rate now shown, booking goes on.
        details.findViewById(R.id.book_now).performClick();
        next(details, RegisterPhone.class);
    }

    /**
     * For 3500 USD book_now first shows a dialog whose ok_button must be pressed. The booking then
     * ends pending approval, with the booking code block hidden and the service reporting
     * pending_approval.
     */
    @Test
    public void amountOverTheApprovalLimitWaitsForApproval() throws Exception {
        OutletDetails details = outletWithRate(3500);
        details.findViewById(R.id.book_now).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        BookingConfirmation page = verify(enterNumber(register(details)));

        assertEquals(page.getString(R.string.pending_approval), text(page, R.id.status_lbl));
        assertEquals(View.GONE, page.findViewById(R.id.bookingcode_block).getVisibility());
        assertEquals(Booking.AWAITING_ACTION, Booking.getByUUID(BookingConfirmation.booking_guid).status);
        assertEquals("pending_approval", statusOnService(BookingConfirmation.booking_guid));
    }

    /**
     * book_now offline only shows a dialog. Back online but logged out, it shows the login dialog,
     * and once login has stored a member id it opens the phone screen.
     */
    @Test
    public void bookButtonWorksAfterGoingOnlineAndLoggingIn() throws Exception {
        home = home(SEED_LAT, SEED_LNG);
        OutletDetails details = detailsWithRate(home, "KLCC Suria Exchange", 100);
        ConnectivityManager manager = (ConnectivityManager) details.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so that it can be restored after the offline click; setting
        // it to null is what makes the device offline.
        NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        details.findViewById(R.id.book_now).performClick();
        shadowOf(manager).setActiveNetworkInfo(network);
        Dialog offline = ShadowDialog.getLatestDialog();
        details.findViewById(R.id.book_now).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        // A login dialog different from the offline one proves that the second click opened a new
        // dialog.
        assertTrue(login != offline && login.findViewById(R.id.img_login_facebook) != null);
        login.findViewById(R.id.img_login_facebook).performClick();
        waitUntil(() -> PreferenceData.getUserMemberId(details) != null);
        details.findViewById(R.id.book_now).performClick();
        next(details, RegisterPhone.class);
    }

    @Test
    public void refusedNumberCanBeCorrected() throws Exception {
        OutletDetails details = outletWithRate(100);
        details.findViewById(R.id.book_now).performClick();
        RegisterPhone register = register(details);
        // Six characters but three digits: the replacement refuses the number.
        type(register, R.id.phone_number, "(12) 3");
        register.findViewById(R.id.ok_button).performClick();
        assertToast(register, R.string.error_message);
        // After the refusal the ok button is enabled again, so enterNumber can send a corrected
        // number on the same screen.
        assertTrue(register.findViewById(R.id.ok_button).isEnabled());
        enterNumber(register);
    }

    /**
     * PhoneVerified without a data extra just finishes on ok. With a booking in data that the
     * service refuses, it shows the error toast and stays open with ok enabled.
     */
    @Test
    public void phoneVerifiedWithoutABookingClosesAndARefusedBookingCanBeRetried() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PhoneVerified verified = start(PhoneVerified.class, new Intent(app, PhoneVerified.class));
        verified.findViewById(R.id.ok_button).performClick();
        assertTrue(verified.isFinishing());

        // A booking that the replacement refuses: Mid Valley Forex takes no bookings.
        JSONObject point = new JSONObject().put("branch", new JSONObject().put("id", 4));
        // The data is built like a search result: 100 USD to 439 MYR at 4.39, with collection
        // 3600000 ms, one hour, from now.
        JSONObject data = new JSONObject().put("rate", 4.39).put("finalRate", 4.39).put("scale", 1).put("exchangePoint", point)
                .put("distance", 5.0).put("iHave", true).put("fromAmount", 100).put("toAmount", 439).put("fromCurrency", "USD")
                .put("toCurrency", "MYR").put("branchId", 4).put("collectionDateTime", System.currentTimeMillis() + 3600000L)
                .put("duration", 60);
        verified = start(PhoneVerified.class, new Intent(app, PhoneVerified.class).putExtra("data", data.toString())
                .putExtra("from_alert", false));
        verified.findViewById(R.id.ok_button).performClick();
        assertToast(verified, R.string.error_message);
        assertTrue(verified.findViewById(R.id.ok_button).isEnabled());
        assertFalse(verified.isFinishing());
    }

    @Test
    public void myBookingsPagesAndRefreshesWithoutDuplicates() throws Exception {
        // 26 bookings are made through the client, oldest first. The list first holds 25, and
        // selecting position 24 loads the next page. The newest booking stays at index 0 and the
        // oldest follows the first page at index 25.
        home = loggedInHome();
        String first = bookElsewhere();
        String newest = null;
        // first plus i = 1 to 25 makes 26 bookings, one more than the first page shows.
        for (int i = 1; i < 26; i++) {
            newest = bookElsewhere();
        }
        MyBookings bookings = open(home, CustomActivity.MENU_MY_BOOKINGS, MyBookings.class);
        ListView list = (ListView) bookings.findViewById(R.id.bookings_list);
        waitUntil(() -> list.getAdapter().getCount() == 25);

        // The list's end asks for the next page, whose older bookings follow the first page's.
        list.setSelection(24);
        waitUntil(() -> list.getAdapter().getCount() > 25);
        assertEquals(newest, guids(list).get(0));
        assertEquals(25, guids(list).indexOf(first));

        // A refresh shows the first page again, with a booking made and one cancelled meanwhile.
        String cancelled = newest;
        // newest is reassigned in the loop and so cannot be captured; the lambda uses the copy in
        // cancelled instead.
        assertTrue(ask(c -> c.cancelBooking(home, "Plans changed", cancelled)).getBoolean("success"));
        String added = bookElsewhere();
        bookings.findViewById(R.id.refresh).performClick();
        waitUntil(() -> guids(list).contains(added));
        assertEquals(guids(list).size(), new HashSet<>(guids(list)).size());
        // The refresh also carries the cancellation made on the service into the local record.
        assertEquals(Booking.CANCELLED, Booking.getByUUID(cancelled).status);
    }

    /**
     * The booking's page is reopened where a comma is the decimal sign, and the directions must
     * still use dots. A payment push from another thread must reach the transaction list. Once
     * destroyed, the page must be off the event bus.
     */
    @Test
    public void bookingPageInACommaLocaleWithPaymentsOffTheUiThreadAndClosed() throws Exception {
        book(loggedInHome());
        // The default locale is saved so that the finally restores it and later tests do not run
        // with GERMANY.
        Locale locale = Locale.getDefault();
        ActivityController<BookingConfirmation> page;
        try {
            // The booking's page again (the app's extras are still held) where a comma is the decimal sign.
            Locale.setDefault(Locale.GERMANY);
            page = Robolectric.buildActivity(BookingConfirmation.class).setup();
            page.get().findViewById(R.id.get_direction).performClick();
            assertEquals("http://maps.google.com/maps?daddr=3.158200,101.711900",
                    shadowOf(page.get()).getNextStartedActivity().getDataString());
        } finally {
            Locale.setDefault(locale);
        }

        // A payment event that arrives on another thread while the transaction list is drawn.
        String guid = bookingGuid();
        // Runnable cannot throw checked exceptions, so push's exceptions are wrapped; join makes
        // sure the push was sent before the list is laid out.
        Thread delivery = new Thread(() -> {
            try {
                push("PF", "bookingGuid", guid, "transactionId", "TX-" + guid, "bankName", "Maybank",
                        "transactionTime", now(), "title", "Payment", "description", "Declined by the bank");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        delivery.start();
        delivery.join();
        ListView transactions = (ListView) page.get().findViewById(R.id.transaction_history);
        // Laying the list out at 480 × 800 makes it draw its rows while the pushed event is being
        // applied.
        transactions.layout(0, 0, 480, 800);
        waitUntil(() -> transactions.getAdapter().getCount() == 2);

        // Closed, the page is off the event bus.
        page.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(page.get()));
    }

    /**
     * A payment cancelled directly on the service shows in my bookings as payment_cancelled. The
     * booking's page, started with a null intent, then lists two transactions.
     */
    @Test
    public void myBookingsTakesAPaymentMadeOnAnotherDevice() throws Exception {
        home = loggedInHome();
        book(home);
        String guid = bookingGuid();
        callService("POST", "/order/payment/cancel/" + guid,
                new JSONObject().put("transactionId", "TX-" + guid).put("reason", "Changed my mind").toString());
        MyBookings bookings = open(home, CustomActivity.MENU_MY_BOOKINGS, MyBookings.class);
        ListView list = (ListView) bookings.findViewById(R.id.bookings_list);
        // The row is found by the guid's index each time, since rows can shift while the service's
        // list is merged in.
        waitUntil(() -> text(row(list, guids(list).indexOf(guid)), R.id.current_status).equals(bookings.getString(R.string.payment_cancelled)));

        // The booking's page again lists the payment.
        BookingConfirmation page = start(BookingConfirmation.class, null);
        assertEquals(2, ((ListView) page.findViewById(R.id.transaction_history)).getAdapter().getCount());
    }

    /** Books on the replacement through the app's client, as another device of the member would. */
    private String bookElsewhere() throws Exception {
        // Books 100 USD to 438 MYR at 4.38 at branch 2, collected one hour from now, and returns
        // the new booking's guid.
        return ask(c -> c.bookRate(home, 4.38, 100, 438, "USD", "MYR", 2, System.currentTimeMillis() + 3600000L, 60)).getString("guid");
    }

    /**
     * Logs in at the seed place and opens the nearest exchange point's details with its rate, as a
     * long press on its row of a search for the amount held opens them.
     */
    private OutletDetails outletWithRate(double amount) throws Exception {
        home = loggedInHome();
        return detailsWithRate(home, "KLCC Suria Exchange", amount);
    }

    /** The phone screen that the details' booking opens, with the Malaysian code typed without its "+". */
    private static RegisterPhone register(OutletDetails details) {
        // The caller must already have clicked book_now on details, since the phone screen is
        // taken as the next screen details started.
        RegisterPhone register = next(details, RegisterPhone.class);
        type(register, R.id.pincode, "60");
        return register;
    }
}
