/*
 * Lets a logged-in user rate an outlet, write review text and optionally attach a captured photo,
 * then sends them through RestClient. The outlet arrives as JSON in the BRANCH intent extra, and
 * its id keys both the review and the image upload. On the first sending, an advertisement dialog
 * covers the screen. A five-second TimerTask and the review response each set a flag, and
 * whichever comes second dismisses the dialog. The review response shows a toast and finishes the
 * screen, and login is checked before sending, with a registration event or a cancelled login
 * dialog both going on to submit.
 */
package com.belbevik.currenseek;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.flurry.android.FlurryAgent;
import com.belbevik.currenseek.custom.CameraActivity;
import com.belbevik.currenseek.custom.CustomDialog;
import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.custom.UserRegistrationEvent;
import com.belbevik.currenseek.model.Outletreview;
import com.belbevik.currenseek.util.RestClient;
import com.belbevik.currenseek.util.Util;
import com.koushikdutta.ion.Ion;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WriteReview extends CameraActivity implements RestClientListener {
    /**
     * Set only by imageCaptured and never cleared here, so every later submitData uploads
     * imagePath again.
     */
    private Boolean imageChanged = false;
    private String imagePath;
    private JSONObject branch;
    private CallbackManager callbackManager;
    private CustomDialog adDialog;
    private Timer adTimer;
    /**
     * Stops a second ad dialog and timer from being created when the user submits again on the
     * same screen.
     */
    private boolean adShown = false;
    private ImageView closeAdImg;
    /**
     * closeAd is set by the TimerTask and resp by onResult; each side checks the other's flag, so
     * the dialog is dismissed only once both the five seconds and the review response are in.
     */
    private boolean closeAd = false;
    private boolean resp = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.write_review);
        Bundle extras = getIntent().getExtras();
        try {
            // If the extra is not valid JSON, the exception is only printed and branch stays null.
            branch = new JSONObject(extras.getString("BRANCH"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.lbl_write_review)).setTypeface(Util.getRegularFontTypeface(this));
        ((TextView) findViewById(R.id.lbl_your_rating)).setTypeface(Util.getRegularFontTypeface(this));
        ((TextView) findViewById(R.id.lbl_write_review_here)).setTypeface(Util.getRegularFontTypeface(this));
        ((EditText) findViewById(R.id.write_txt_review)).setTypeface(Util.getRegularFontTypeface(this));
        final TextView txtSave = (TextView) findViewById(R.id.review_txt_save);
        // Only wires the close button to finish(); nothing is closed here.
        closeCurrentActivity();
        txtSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When not logged in, verifyLogin shows the login dialog and returns false; the
                // submission resumes later from onEvent or from the dialog's cancel listener.
                if (verifyLogin()) {
                    submitData();
                }

            }

        });
        ImageSwitcher switcherView = (ImageSwitcher) findViewById(R.id.imageSwitcher1);
        setupCameraControls(switcherView, null, false);
    }

    private void submitData() {
        RatingBar rating = (RatingBar) findViewById(R.id.rating_image);
        EditText review = (EditText) findViewById(R.id.write_txt_review);
        Outletreview outletreview = new Outletreview();
        // getRating returns a float, so four stars become "4.0" and three and a half become "3.5".
        outletreview.rating = String.valueOf(rating.getRating());
        outletreview.reviewText = review.getText().toString();
        // Falls back to an empty string rather than null when no member id is stored.
        if (PreferenceData.getUserMemberId(this) != null)
            outletreview.memberId = PreferenceData.getUserMemberId(this);
        else
            outletreview.memberId = "";
        outletreview.deviceId = PreferenceData.getDeviceRegistrationId(this);
        // Any exception here, including one from a null branch, is printed and skipped, leaving
        // outletreview.id unset and the tracking event unsent.
        try {
            outletreview.id = branch.getInt("id");
            Util.triggerTrackingEvent(this, "Submitted a Review", String.valueOf(branch.getInt("id")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A review needs a non-zero rating or non-empty text; otherwise only a toast is shown and
        // no review request is made.
        if (rating.getRating() > 0 || review.getText().toString().length() > 0) {
            if (!adShown) {
                adTimer = new Timer();
                // Five-second minimum before AdTimer sets closeAd; onResult holds the other half
                // of the handshake.
                adTimer.schedule(new AdTimer(), 5000);
                adDialog = new CustomDialog(this, "ads");
                adDialog.show();
                TextView tv = (TextView) adDialog.findViewById(R.id.progress_text);
                tv.setText(R.string.msg_sending_review);
                // Uses the ad image URL that the base activities store from the advertisement
                // request, and a fixed default image when none is saved; the default drawable
                // covers both loading and load failure.
                String adUrl = PreferenceData.getPrefAdUrl(this);
                ImageView imageView = (ImageView) adDialog.findViewById(R.id.ad_image);
                if (adUrl != null) {
                    Ion.with(imageView).placeholder(R.drawable.default_ad).error(R.drawable.default_ad).load(adUrl);
                } else {
                    Ion.with(imageView).placeholder(R.drawable.default_ad).error(R.drawable.default_ad).load("https://partner.adserver.example/bundles/csaadmin/images/default_ad_img.gif");
                }
                // onResult makes this icon visible when the response arrives before the timer has
                // fired.
                closeAdImg = (ImageView) adDialog.findViewById(R.id.close_ad);
                closeAdImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adDialog.dismiss();
                    }
                });
                adShown = true;
            }
            RestClient restClient = new RestClient("write_review", this);
            restClient.writeReview(outletreview, this);
        } else {
            Toast.makeText(WriteReview.this, R.string.rate_outlet, Toast.LENGTH_LONG).show();
        }

        // Upload image
        if (imageChanged) {
            // Runs whether or not the review request was sent above, so a photo is still uploaded
            // when the rating and text are both empty.
            RestClient restClient = new RestClient("outlet_image", this);
            try {
                restClient.outletImageUpload(imagePath, branch.getString("id"), this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setUpShareControls() {

    }

    @Override
    protected void onDestroy() {
        // The screen finishes as soon as the review's answer is in, so the advert's timer and
        // dialog go with it.
        if (adTimer != null)
            adTimer.cancel();
        if (adDialog != null)
            adDialog.dismiss();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @SuppressWarnings("unused")
    public void onEvent(UserRegistrationEvent registrationEvent) {
        // A completed registration continues the submission that verifyLogin interrupted.
        submitData();
    }

    private boolean verifyLogin() {
        if (PreferenceData.getUserLoggedInStatus(this)) {
            return true;
        } else {
            // Created once and kept, because onActivityResult forwards login results to this same
            // instance.
            if (callbackManager == null) {
                callbackManager = CallbackManager.Factory.create();
            }
            Dialog dialog = Util.getLoginDialog(this, callbackManager);
            dialog.show();
            dialog.setOnCancelListener(cancelListener);
            return false;
        }
    }

    /**
     * Cancelling the login dialog still calls submitData, so the review goes out with whatever
     * member id is stored, or an empty one.
     */
    private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            submitData();
        }
    };

    // Marks the minimum ad display time as elapsed; dismisses the ad once the review response has arrived
    private class AdTimer extends TimerTask {

        @Override
        public void run() {

            closeAd = true;
            // Dismisses only if the review response has already come; otherwise the dialog stays
            // until onResult or onDestroy closes it.
            if (adDialog != null && resp) {
                adDialog.dismiss();

            }
        }
    }

    private void closeCurrentActivity() {

        ImageButton closeButton = (ImageButton) findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onResult(String requestName, JSONArray results) {

    }

    @Override
    public void onResult(String requestName, JSONObject results) {
        try {
            // requestName is the first argument given to RestClient's constructor in submitData.
            if (requestName.equals("write_review")) {
                Log.i("WRITE REVIEW", results.toString());
                // Set before the UI runnable is posted, so a timer firing in between sees the
                // response as arrived and dismisses the dialog itself.
                resp = true;
                runOnUiThread(new Runnable() {
                    public void run() {
                        // If the 5 s minimum hasn't passed, the dialog stays, with its close
                        // button, until the screen finished below is destroyed. If it has passed,
                        // the dialog is dismissed now.
                        if (!closeAd && adDialog != null) {
                            closeAdImg.setVisibility(View.VISIBLE);
                        } else if (closeAd && adDialog != null) {
                            adDialog.dismiss();

                        }
                    }
                });
                // A response without a success key throws JSONException, which is caught below, so
                // no toast is shown and finish() is skipped.
                if (results.getBoolean("success"))
                    Toast.makeText(getApplicationContext(), R.string.review_updated, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(this, R.string.error_message, Toast.LENGTH_LONG).show();
                this.finish();
            } else if (requestName.equals("outlet_image")) {
                // Only a failed photo upload is reported; success is silent.
                if (!results.getBoolean("success"))
                    Toast.makeText(this, R.string.image_upload_error_message, Toast.LENGTH_LONG).show();

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The Flurry session opens in onStart and closes in onStop, matching the screen's visible
        // lifetime.
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void imageCaptured(String imagePath) {
        imageChanged = true;
        this.imagePath = imagePath;
    }

    // Forward results to the Facebook login callback manager
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null until verifyLogin first shows the login dialog, so earlier results reach only the
        // superclass.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

    }
}
