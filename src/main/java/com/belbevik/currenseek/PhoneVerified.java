/*
 * Books an exchange rate once the user confirms on this screen, saves the booking locally and
 * opens the booking confirmation screen. onCreate parses the intent's JSON "data" extra into
 * fields. The OK button sends the booking request through RestClient with this activity as
 * listener. onResult, under the "book_rate" tag, saves a Booking and calls navigateBookingDetails.
 * That method fills the shared IntentDataHolder singleton, stores the branch if it is new,
 * finishes this activity and starts BookingConfirmation. Without a "data" extra the button only
 * closes the screen.
 */
package com.belbevik.currenseek;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevik.currenseek.custom.CustomActivity;
import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.model.Booking;
import com.belbevik.currenseek.model.Branch;
import com.belbevik.currenseek.util.IntentDataHolder;
import com.belbevik.currenseek.util.RestClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneVerified extends CustomActivity implements RestClientListener {
    private JSONObject data;
    private JSONObject result;
    private Activity context = this;
    private Advertisement advertisement;
    private RestClientListener restClientListener;
    /**
     * Stays null unless the intent sets from_alert; it is passed into the saved Booking.
     */
    private String alertGuid = null;
    private Double finalRate;
    private int scale;
    private JSONObject exchangePoint;
    private double distance;
    private Location location;
    private boolean iHave;
    private boolean success = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_number_confirmed);
        advertisement = new Advertisement(context);
        /* get the data from intent */
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();

        try {
            if (extras.getBoolean("from_alert")) {
                alertGuid = extras.getString("alert_guid");
            }
            // These fields are filled only when "data" is present; a null data also makes the OK
            // button just finish.
            if (extras.getString("data", null) != null) {
                data = new JSONObject(extras.getString("data"));
                finalRate = data.getDouble("finalRate");
                scale = data.getInt("scale");
                exchangePoint = data.getJSONObject("exchangePoint");
                distance = data.getDouble("distance");
                // The location comes from a separate parcelable extra, not from the JSON.
                location = (Location) extras.getParcelable("location");
                iHave = data.getBoolean("iHave");
            }

        } catch (JSONException e) {
            // If a key is missing, the exception leaves the fields after it at their defaults
            // while data stays set.
            e.printStackTrace();
        }
        // Kept in a field because inside the anonymous click listener "this" refers to that
        // listener, not the activity.
        restClientListener = this;
        setupView();
    }

    private void setupView(){
        final TextView submit = (TextView)findViewById(R.id.ok_button);
        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(data != null){
                    // Disabled to stop repeated booking requests; onResult re-enables it only when
                    // the server reports failure.
                    submit.setEnabled(false);
                    RestClient restClient = new RestClient("book_rate", restClientListener);
                    try {
                        advertisement.displayAdvert(getResources().getString(R.string.msg_booking),3000);
                        // These values are read again from the raw JSON rather than the parsed
                        // fields; a missing key is logged and the button stays disabled.
                        restClient.bookRate(context, data.getDouble("rate"), data.getDouble("fromAmount"), data.getDouble("toAmount"), data.getString("fromCurrency"), data.getString("toCurrency"), data.getInt("branchId"), data.getLong("collectionDateTime"), data.getInt("duration"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    finish();
                }
            }
        });
    }

    @Override
    public void onResult(String tag, JSONObject result) {
        // Only the "book_rate" tag is handled; any other tag is ignored.
        switch (tag) {
            case "book_rate":
                advertisement.close();
                try {
                    Log.i("BOOK RATE RESP", result.toString());
                    if (result.getBoolean("success")) {
                        success = true;
                        //Primary save happen here
                        Booking booking = Booking.getByUUID(result.getString("guid"));
                        if(booking == null) {
                            new Booking(result, finalRate, distance, location, iHave, alertGuid).save();
                        }
                        // Kept so navigateBookingDetails can read the server's response.
                        this.result = result;
                        navigateBookingDetails();
                    } else {
                        findViewById(R.id.ok_button).setEnabled(true);
                        Toast.makeText(context, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }


    @Override
    public void onResult(String tag, JSONArray result) {
    }

    private void navigateBookingDetails() {
        try {
            IntentDataHolder intentDataHolder = IntentDataHolder.getInstance();
            // Cleared first so values left by earlier screens do not reach BookingConfirmation.
            intentDataHolder.clear();

            JSONObject branch = exchangePoint.getJSONObject("branch");
            // The name and currencies come from the server response, while coordinates and
            // telephone come from the exchangePoint branch in the intent data.
            intentDataHolder.putData("branch_name", result.getJSONObject("branch").getString("name"));
            intentDataHolder.putData("scale", scale);
            intentDataHolder.putData("fromCurr", result.getJSONObject("fromCurrency").getString("shortCode"));
            intentDataHolder.putData("toCurr",  result.getJSONObject("toCurrency").getString("shortCode"));
            intentDataHolder.putData("rate", finalRate);
            intentDataHolder.putData("fromAmount", result.getDouble("fromAmount"));
            intentDataHolder.putData("toAmount", result.getDouble("toAmount"));
            // Latitude and longitude are stored as strings in the JSON and parsed to doubles here;
            // a non-numeric value throws NumberFormatException, which this catch does not handle.
            intentDataHolder.putData("lat", Double.parseDouble(branch.getString("latitude")));
            intentDataHolder.putData("lng", Double.parseDouble(branch.getString("longitude")));
            intentDataHolder.putData("booking_code", result.getString("bookingCode"));
            intentDataHolder.putData("telephone", branch.getString("telephone"));

            intentDataHolder.putData("branch_id", String.valueOf(branch.getInt("id")));
            intentDataHolder.putData("branch_distance", String.valueOf(branch.getString("distance")));
            intentDataHolder.putData("collection_by", result.getString("collectionBy"));

            intentDataHolder.putData("booking_guid", result.getString("guid"));
            intentDataHolder.putData("myBookings", false);

            Intent intent = new Intent(getApplicationContext(), BookingConfirmation.class);

            // An existing stored branch is left unchanged; only a new one is built from the JSON,
            // marked booked and saved.
            Branch branchObj = Branch.getByBranchId(String.valueOf(branch.getInt("id")));
            if (branchObj == null) {
                branchObj = Branch.fromJson(branch);
                branchObj.booked = true;
                branchObj.save();
            }
            // Finishing before starting the next screen removes this one from the back stack.
            finish();
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
