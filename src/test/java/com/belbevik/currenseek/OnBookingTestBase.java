package com.belbevik.currenseek;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.util.IntentDataHolder;
import com.belbevik.currenseek.util.RestClient;
import com.belbevik.currenseek.util.Util;
import com.onesignal.OneSignal;

import java.util.function.Consumer;

import webservice.WebService;

/**
 * Base of the tests that work on a booking of the logged-in member, made through the app.
 */
public abstract class OnBookingTestBase extends AppTestBase {

    /** Starts the app at the seed place and logs in through its login dialog. */
    protected static MainActivity loggedInHome() throws Exception {
        standAt(SEED_LAT, SEED_LNG);
        MainActivity home = (MainActivity) launch().get();
        logIn(home);
        return home;
    }

    /**
     * Books 100 of the nearest exchange point's currency through the app: its details opened from
     * a search (a long press on its row), a phone number (the country code kept) and its one-time
     * code; returns the booking's page that the app opens.
     */
    protected static BookingConfirmation book(MainActivity home) throws Exception {
        OutletsActivity results = next(OutletTestBase.search(home, 100), OutletsActivity.class);
        Activity details = next(OutletTestBase.longPress(results, "KLCC Suria Exchange"), OutletDetails.class);
        details.findViewById(R.id.book_now).performClick();
        Activity register = next(details, RegisterPhone.class);
        ((TextView) register.findViewById(R.id.phone_number)).setText("123456789");
        register.findViewById(R.id.ok_button).performClick();
        Activity otp = next(register, OTP.class);
        ((TextView) otp.findViewById(R.id.otp)).setText(WebService.lastOtp());
        otp.findViewById(R.id.ok_button).performClick();
        Activity verified = next(otp, PhoneVerified.class);
        verified.findViewById(R.id.ok_button).performClick();
        return next(verified, BookingConfirmation.class);
    }

    /** The guid of the booking whose page the app opened last. */
    protected static String bookingGuid() {
        return (String) IntentDataHolder.getInstance().getExtra("booking_guid");
    }

    /** The booking's page again, as the user comes back to it (the app's extras are still held). */
    protected static BookingConfirmation reopenBookingPage() {
        return Robolectric.buildActivity(BookingConfirmation.class).setup().get();
    }

    /** Delivers a push of the web service about the booking (the exchanger's side). */
    protected static void push(String type, String guid, Object... keysAndValues) throws Exception {
        JSONObject data = new JSONObject().put("type", type).put("bookingGuid", guid);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        OneSignal.deliver(data, false);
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
    protected static String statusOnService(String guid) throws Exception {
        return ask(c -> c.getBookingDetails(guid)).getString("status");
    }

    /** Waits until the given screen starts one of the given type, and sets that one up. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] intent = new Intent[1];
        waitUntil(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null
                && intent[0].getComponent() != null && type.getName().equals(intent[0].getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent[0]).setup().get();
    }

    /** Now, as the web service writes dates. */
    protected static String now() {
        return Util.getDate(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ssZ");
    }
}
