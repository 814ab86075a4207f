/*
 * Collects a star rating and review text for an outlet and posts them to the server. The outlet
 * image and name come either from a stored Booking found by the booking_guid extra or from a
 * BRANCH JSON extra. On submit, an advertisement overlay shows while RestClient sends the review.
 * onResult closes the overlay and records success. The activity is registered with EventBus from
 * onCreate to onDestroy, so a later AdDismiss event finishes it only after a successful post.
 */
package com.belbevik.currenseek;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevik.currenseek.custom.BaseActivity;
import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.event.AdDismiss;
import com.belbevik.currenseek.model.Booking;
import com.belbevik.currenseek.model.Outletreview;
import com.belbevik.currenseek.ui.OutletPictureView;
import com.belbevik.currenseek.util.RestClient;
import com.belbevik.currenseek.util.Util;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Feedback extends BaseActivity implements RestClientListener {

    /**
     * Parsed from the BRANCH extra; it stays null if that extra is absent or is not valid JSON.
     */
    JSONObject branchDetails;
    Activity context;
    /**
     * Set only by a successful write_review result and read by the AdDismiss handler.
     */
    private boolean success = false;
    Advertisement advertisement;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);

        // Register this class for events
        context = this;

        EventBus.getDefault().register(this);

        advertisement = new Advertisement(context);

        Bundle extras = getIntent().getExtras();

        // A null guid selects the branch path in setupView and leaves booking null for the submit
        // handler.
        bookingGuid = extras.getString("booking_guid", null);

        if(extras.getString("BRANCH",null) != null){
            try {
                branchDetails = new JSONObject(extras.getString("BRANCH"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Setup view
        setupView();

    }

    Booking booking;

    private String bookingGuid;

    private void setupView() {

        final OutletPictureView outletImage = (OutletPictureView) findViewById(R.id.outlet_image);
        final TextView outletName = (TextView) findViewById(R.id.outlet_name);
        final TextView ratingBarLabel = (TextView) findViewById(R.id.rating_bar_label);
        final RatingBar ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        final EditText reviewContent = (EditText) findViewById(R.id.review_content);
        final TextView submit = (TextView) findViewById(R.id.submit);

        // A booking supplies its stored branch details and name; otherwise the BRANCH JSON is used
        // and the rating label is replaced.
        if (bookingGuid != null) {

            //- Get booking
            booking = Booking.getByUUID(bookingGuid);

            //- Set outlet image
            JSONObject bookingBranchDetails;

            try {
                bookingBranchDetails = new JSONObject(booking.branchDetails);
                String imageUrl = bookingBranchDetails.getString("image");
                outletImage.setImageUrl(imageUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //- Set outlet name
            outletName.setText(booking.branchName);
        } else {

            //- Set outlet image
            try {
                String imageUrl;
                imageUrl = branchDetails.getString("image");
                outletImage.setImageUrl(imageUrl);
                //- Set outlet name
                outletName.setText(branchDetails.getString("name"));
                //- Set rating bar label
                ratingBarLabel.setText(getResources().getString(R.string.rate_your_experience));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        final RestClientListener restClientListener = this;

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Outletreview outletreview = new Outletreview();


                // The outlet id comes from the booking's string branchId or from the BRANCH JSON's
                // integer id.
                if (booking != null ) {
                    outletreview.id = Integer.parseInt(booking.branchId);
                }else{

                    try {
                        outletreview.id = branchDetails.getInt("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                outletreview.rating = String.valueOf(ratingBar.getRating());
                outletreview.reviewText = Util.convertToUTF8(reviewContent.getText().toString());
                outletreview.bookingGuid = bookingGuid;


                // A missing member id is sent as an empty string.
                if(PreferenceData.getUserMemberId(context) != null)
                    outletreview.memberId = PreferenceData.getUserMemberId(context);
                else
                    outletreview.memberId = "";

                outletreview.deviceId = PreferenceData.getDeviceRegistrationId(context);


                // A review needs a rating above zero or some text; otherwise only a prompt toast
                // is shown and nothing is sent.
                if (ratingBar.getRating() > 0 || reviewContent.getText().toString().length() > 0) {
                    advertisement.displayAdvert(getResources().getString(R.string.msg_sending_review),5000);
                    new RestClient("write_review", restClientListener).writeReview(outletreview, context);
                } else Toast.makeText(context, R.string.rate_outlet, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * on event(AdDismiss adDismiss)
     * if Review was success, finish the activity
     */
    public void onEvent(AdDismiss adDismiss) {
        // A dismissal that comes before a successful result leaves the activity open.
        if(success)
            finish();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResult(String method, JSONObject response) throws JSONException {
        if (method.equals("write_review")) {

            Log.i("FEEDBACK",response.toString());
            // The overlay is closed on every write_review result, whether it succeeded or not.
            advertisement.close();
            if (response.getBoolean("success")) {
                success = true;
                Toast.makeText(getApplicationContext(), R.string.review_updated, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_message, Toast.LENGTH_LONG).show();
            }
        }
    }
    @Override
    public void onResult(String method, JSONArray response) {
    }
}
