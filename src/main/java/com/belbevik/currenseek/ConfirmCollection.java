/*
 * Shows a booking's codes, currencies, amounts and rate, and lets the customer either confirm the
 * collection or report it as incorrect with a reason, each through a server request. onCreate
 * reads the booking id, and setupView loads the booking, fills the labels and wires the buttons,
 * which disable themselves while a request is pending. On success, onResult marks the booking
 * collected, saves it and posts a BookingCollectionEvent. It then closes the screen, or, for a
 * confirmation, also opens Feedback, sends a tracking event and may offer to delete a linked
 * alert. The static fields active and booking_guid show whether this screen is visible and for
 * which booking.
 */
package com.belbevik.currenseek;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevik.currenseek.custom.BaseActivity;
import com.belbevik.currenseek.custom.CustomDialog;
import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.event.BookingCollectionEvent;
import com.belbevik.currenseek.model.Booking;
import com.belbevik.currenseek.util.RestClient;
import com.belbevik.currenseek.util.Util;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmCollection extends BaseActivity implements RestClientListener {

    private String bookingGuid;
    private Activity context;
    private TextView confirm, incorrect;
    private Booking booking;
    private EditText reason;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_collection);
        context = this;
        Intent i = getIntent();
        Bundle bundle = i.getExtras();
        bookingGuid = bundle.getString("bookingGuid");
        setupView();
    }

    private void setupView() {
        // The booking is loaded once and held in a field, because onResult updates and saves this
        // same object.
        booking = Booking.getByUUID(bookingGuid);
        TextView book_code = (TextView) findViewById(R.id.booking_code);
        TextView header_book_code = (TextView) findViewById(R.id.header_booking_code);
        TextView from_cur = (TextView) findViewById(R.id.from_cur);
        TextView from_cur_amt = (TextView) findViewById(R.id.from_cur_amt);
        TextView to_cur = (TextView) findViewById(R.id.to_cur);
        TextView to_cur_amt = (TextView) findViewById(R.id.to_cur_amt);
        TextView rate = (TextView) findViewById(R.id.rate);
        confirm = (TextView) findViewById(R.id.confirm);
        reason = (EditText) findViewById(R.id.reason);
        incorrect = (TextView) findViewById(R.id.incorrect);
        ImageView close = (ImageView) findViewById(R.id.close);

        book_code.setText(booking.bookingCode);
        header_book_code.setText(booking.bookingCode);
        from_cur.setText(booking.fromCurrency);
        to_cur.setText(booking.toCurrency);
        // The "#.00" pattern always gives two decimals and no leading zero below 1; for example,
        // 1234.5 becomes "1234.50" and 0.5 becomes ".50".
        from_cur_amt.setText(new DecimalFormat("#.00").format(booking.fromAmount));
        to_cur_amt.setText(new DecimalFormat("#.00").format(booking.toAmount));
        // For a MYR source the stored rate is inverted before display; for example, a rate of 0.25
        // shows as "4.00". Any other source shows the stored rate.
        if (booking.fromCurrency.equals("MYR")) {
            rate.setText(new DecimalFormat("#.00").format(1 / booking.rate));
        } else {
            rate.setText(new DecimalFormat("#.00").format(booking.rate));
        }

        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Util.isInternetAvailable(context)) {
                    // The button stays disabled until onResult re-enables it after a failed
                    // answer, which prevents duplicate requests.
                    confirm.setEnabled(false);
                    // Confirmation sends true with an empty reason, while rejection sends false
                    // with the typed reason.
                    new RestClient("confirm_booking", ConfirmCollection.this).authenticateBooking(true, bookingGuid, "", context);
                } else {
                    Util.showMessageBox(context, getResources().getString(R.string.no_internet_connection));
                }
            }
        });

        incorrect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Util.isInternetAvailable(context)) {
                    incorrect.setEnabled(false);
                    String reasonText = reason.getText().toString();
                    // An empty reason sends nothing and re-enables the button so the user can try
                    // again.
                    if (reasonText.length() > 0) {
                        new RestClient("reject_booking", ConfirmCollection.this).authenticateBooking(false, bookingGuid, reasonText, context);
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_the_reason), Toast.LENGTH_LONG).show();
                        incorrect.setEnabled(true);
                    }
                } else {
                    Util.showMessageBox(context, getResources().getString(R.string.no_internet_connection));
                }
            }
        });

        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // These statics are set when the screen starts and cleared when it stops, so they reflect
        // only the screen that started last.
        active = true;
        booking_guid = bookingGuid;
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
        booking_guid = "";
    }

    public static boolean active = false;
    public static String booking_guid;

    @Override
    public void onResult(String method, JSONObject json) throws JSONException {
        System.out.println(method);
        // A successful rejection records the reason as rejectionMessage, but it still sets
        // confirmed and the COLLECTED status, just as a confirmation does.
        if (method.equals("reject_booking")) {
            if (json.getBoolean("success")) {
                booking.rejectionMessage = reason.getText().toString();
                booking.confirmed = true;
                booking.status = Booking.COLLECTED;
                booking.lastUpdatedOn = Util.getCurrentDate();
                booking.save();
                // Listeners receive the guid, message, confirmed flag and timestamp, so they can
                // update without reloading the booking.
                EventBus.getDefault().post(new BookingCollectionEvent(booking.bookingGuid, booking.rejectionMessage, booking.confirmed, booking.lastUpdatedOn));
                finish();
            } else {
                incorrect.setEnabled(true);
            }
        } else if (method.equals("confirm_booking")) {
            if (json.getBoolean("success")) {
                booking.confirmed = true;
                booking.status = Booking.COLLECTED;
                booking.lastUpdatedOn = Util.getCurrentDate();
                booking.save();
                // Feedback is opened before this screen finishes or shows its dialog.
                Intent i = new Intent(context, Feedback.class);
                i.putExtra("booking_guid", bookingGuid);
                startActivity(i);

                // tag confirmed booking
                JSONObject analytics = new JSONObject();
                try {
                    analytics.put("branchId", booking.branchId);
                    analytics.put("branchName", booking.branchName);
                    analytics.put("bookingGuid", booking.bookingGuid);
                    analytics.put("fromCurrency", booking.fromCurrency);
                    analytics.put("toCurrency", booking.toCurrency);
                    analytics.put("rate", booking.rate);
                    analytics.put("fromAmount", booking.fromAmount);
                    analytics.put("toAmount", booking.toAmount);
                    analytics.put("iHave", booking.iHave);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A failed put is only printed, so the event is still sent with the keys that were
                // added before the failure.
                Util.triggerTrackingEvent(context, analytics, "Confirmed Booking");

                EventBus.getDefault().post(new BookingCollectionEvent(booking.bookingGuid, booking.rejectionMessage, booking.confirmed, booking.lastUpdatedOn));
                // A booking that came from an alert shows a delete_alert dialog instead of
                // finishing here.
                if(booking.alertGuid != null) {
                    new CustomDialog(this, "delete_alert", booking.alertGuid).show();
                }
                else {
                    finish();
                }
            } else {
                // A failed confirmation re-enables the button so the user can try again.
                confirm.setEnabled(true);
            }
        }
    }

    /**
     * Array answers are not used by this screen.
     */
    @Override
    public void onResult(String method, JSONArray json) {

    }

}
