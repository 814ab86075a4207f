/*
 * Verifies a phone number by a four-character code typed on screen. onCreate reads the number, the
 * message count and alert details from the launching intent, then setupView wires the submit,
 * resend and cancel buttons. A submit shows an advertisement and sends the code through
 * RestClient, whose reply comes back to onResult under the tag given at construction. Leaving for
 * the PhoneVerified screen needs two events in either order: a successful verification reply,
 * which sets success, and an AdDismiss event, which sets adDismissed. Whichever of the two arrives
 * second calls navigatePhoneVerified.
 */
package com.belbevik.currenseek;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevik.currenseek.custom.CustomActivity;
import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.event.AdDismiss;
import com.belbevik.currenseek.util.RestClient;
import com.belbevik.currenseek.util.Util;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OTP extends CustomActivity implements RestClientListener {

    private final Activity context = this;
    /**
     * Holds this activity as the RestClient callback, so the anonymous click listeners can pass it
     * without qualifying OTP.this.
     */
    private RestClientListener restClientListener;

    /**
     * Passed through unread from the launching intent to PhoneVerified.
     */
    private String data;
    private String countryCode;
    private String phoneNumber;
    private boolean fromAlert;
    private String alertGuid;

    TextView submit;
    private Timer timer;
    private EditText otp_field;

    private Advertisement advertisement;

    /**
     * Taken from the msgCount extra, or 0 when that extra is absent.
     */
    private int msgCount = 0;

    private boolean hideLockRate = false;

    /**
     * success and adDismissed together gate navigation: each handler sets its own flag and then
     * checks the other one.
     */
    private boolean success = false;
    private boolean adDismissed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otp_page);
    
        // Registering only when not already registered avoids EventBus's error on registering the
        // same subscriber twice.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        advertisement = new Advertisement(context);

        // The launching intent must carry extras, and getString returns null for any key it lacks.
        Bundle extras = getIntent().getExtras();
        data = extras.getString("data");
        countryCode = extras.getString("countryCode");
        phoneNumber = extras.getString("phoneNumber");
        msgCount = extras.getInt("msgCount", 0);

        fromAlert = extras.getBoolean("from_alert");
        hideLockRate = extras.getBoolean("hideLockRate", false);
        // alertGuid stays null unless from_alert is true, and navigatePhoneVerified forwards it
        // under that same condition.
        if(fromAlert)
            alertGuid = extras.getString("alert_guid");

        restClientListener = this;

        setupView();
    }

    private void setupView() {

        // GONE rather than INVISIBLE removes the lock image and label from the layout entirely,
        // and the prompt then gets a fixed top margin of 150 pixels in their place; the cast
        // assumes the prompt's parent is a LinearLayout.
        if(hideLockRate) {
            ImageView lockImg = (ImageView) findViewById(R.id.lock_img);
            TextView lockLbl = (TextView) findViewById(R.id.lock_lbl);
            lockImg.setVisibility(View.GONE);
            lockLbl.setVisibility(View.GONE);

            TextView pleaseEnterCodeLbl = (TextView) findViewById(R.id.please_enter_code_lbl);
            LinearLayout.LayoutParams pleaseEnterCodeParams = (LinearLayout.LayoutParams) pleaseEnterCodeLbl.getLayoutParams();
            pleaseEnterCodeParams.topMargin = 150;
            pleaseEnterCodeLbl.setLayoutParams(pleaseEnterCodeParams);
        }

        TextView country_code = (TextView) findViewById(R.id.code);
        country_code.setText(countryCode);

        TextView phone_number = (TextView) findViewById(R.id.phone_number);
        phone_number.setText(phoneNumber);

        otp_field = (EditText) findViewById(R.id.otp);

        submit = (TextView) findViewById(R.id.ok_button);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Util.isInternetAvailable(context)) {
                    // Disabling submit blocks a second verification while one is pending; sendOTP
                    // re-enables it on a bad length, and onResult on a rejected code.
                    submit.setEnabled(false);
                    sendOTP();
                } else
                    Util.showMessageBox(context, getResources().getString(R.string.no_internet_connection));
            }
        });

        final TextView resendOTP = (TextView) findViewById(R.id.resend_otp);
        resendOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Util.isInternetAvailable(context)) {
                    // The resend button is disabled for the rest of this screen, since onResult
                    // re-enables it on neither outcome. The number is sent as the country code, a
                    // space, then the number, so "+1" and "5550100" become "+1 5550100".
                    resendOTP.setEnabled(false);
                    RestClient restClient = new RestClient("resend_otp", restClientListener);
                    restClient.resendOTP(countryCode + " " + phoneNumber, context);
                } else
                    Util.showMessageBox(context, getResources().getString(R.string.no_internet_connection));
            }
        });

        TextView cancelButton = (TextView) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the screen without saving any verification state.
                context.finish();

            }
        });
    }

    /**
     * Only input exactly four characters long is sent; "123" or "12345" re-enables submit and
     * shows a toast with no request made. For a valid code the advertisement is shown first, and
     * the verification reply closes it in onResult.
     */
    private void sendOTP() {
        String otp = otp_field.getText().toString();
        if (otp.length() == 4) {
            advertisement.displayAdvert(getResources().getString(R.string.msg_after_otp), 3000);

            RestClient restClient = new RestClient("otp_verification", restClientListener);
            restClient.verifyOTP(otp, context);
        } else {
            submit.setEnabled(true);
            Toast.makeText(context, getResources().getString(R.string.enter_valid_otp), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * EventBus calls this when the advertisement is dismissed. If verification already succeeded,
     * this is the second event, so navigation happens here; otherwise onResult navigates once the
     * success reply arrives.
     */
    public void onEvent(AdDismiss adDismiss) {
        Log.i("OTP", "ad dismissed");
        adDismissed = true;
        if(success) {
            navigatePhoneVerified();
        }
    }

    private class ReadSMS extends TimerTask {

        @Override
        public void run() {
            Uri uri = Uri.parse("content://sms/inbox");
            Cursor c = getContentResolver().query(uri, null, null, null, null);
            int totalSMS = c.getCount();
            if (totalSMS > msgCount) {
                c.moveToFirst();
                for(int i = 0; i < c.getCount() - msgCount; i++) {
                    String msgBody = c.getString(c.getColumnIndexOrThrow("body"));
                    if (msgBody.contains("CurrenSeek")) {
                        timer.cancel();
                        timer.purge();

                        final String code = msgBody.substring(0, 4);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                otp_field.setText(code);

                                sendOTP();
                            }
                        });

                    }
                    c.moveToNext();
                }
            }
            c.close();
        }
    }

    /**
     * This screen uses no array replies; both requests it sends are handled in the JSONObject
     * overload.
     */
    @Override
    public void onResult(String tag, JSONArray response) {

    }

    @Override
    public void onResult(String tag, JSONObject response) {

        // Dispatches on the tag given to each RestClient, so every request's reply is routed to
        // its own case.
        switch (tag) {
            case "otp_verification":
                // The advertisement is closed on every verification reply, whether the code was
                // accepted or not.
                advertisement.close();
                try {
                    Log.i("OTP VERIFICATION", response.toString());
                    if (response.getBoolean("success")) {

                        this.success = true;

                        // If the ad was dismissed first (adDismissed true), navigation happens
                        // now; if the reply came first, success stays true until onEvent sees
                        // AdDismiss and navigates.
                        if(adDismissed)
                            navigatePhoneVerified();
                    } else {
                        // Re-enabling submit lets the user correct the code and try again.
                        submit.setEnabled(true);
                        Toast.makeText(context, getResources().getString(R.string.invalid_otp), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "resend_otp":
                try {
                    Log.i("RESEND OTP", response.toString());
                    // A successful resend is only logged; the screen shows no feedback.
                    if(response.getBoolean("success")) {
                        Log.i("RESEND OTP", "success");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Stores the verified flag, country code and number in PreferenceData, then opens
     * PhoneVerified with data and the alert details. Calling finish first removes this screen from
     * the back stack, and startActivity still runs afterwards.
     */
    private void navigatePhoneVerified() {

        PreferenceData.setPrefPhoneVerified(context, true);
        PreferenceData.setPrefCountryCode(context, countryCode);
        PreferenceData.setPrefPhoneNumber(context, phoneNumber);

        Intent intent = new Intent(context, PhoneVerified.class);
        intent.putExtra("data", data);
        if(fromAlert) {
            intent.putExtra("from_alert", true);
            intent.putExtra("alert_guid", alertGuid);
        } else
            intent.putExtra("from_alert", false);
        finish();
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        Log.i("OTP", "ON DESTROY");
        // The timer is checked for null before cancel stops its pending tasks and purge drops them
        // from its queue.
        if(timer != null) {
            timer.cancel();
            timer.purge();
        }
        // Unregistering stops EventBus from delivering AdDismiss to a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
