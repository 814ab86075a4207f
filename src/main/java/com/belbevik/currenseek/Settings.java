/*
 * Lets the user choose a travel currency and change the phone number kept in PreferenceData.
 * onCreate fills the currency spinner and the two text fields from the stored values. Save stores
 * the currency at once and then compares the entered code and number with the stored ones. An
 * unchanged pair closes the screen. A changed pair that passes the length check is sent to the
 * server with the tag "register_phone", under a progress dialog. On a successful reply,
 * forwardToOtpView opens OTP with the new values, which it reads from the phoneNumber and
 * countryCode fields set by the save click.
 */
package com.belbevik.currenseek;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.belbevik.currenseek.custom.CustomActivity;
import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.util.CurrencyListAdapter;
import com.belbevik.currenseek.util.RestClient;
import com.belbevik.currenseek.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends CustomActivity implements RestClientListener {

    /**
     * Holds the activity itself so that inner listeners can call finish and pass it as a Context.
     */
    private Activity context;
    private Spinner travelCurrency;
    private EditText pinCode, phone;
    private ProgressDialog ringProgressDialog;
    /**
     * Holds this activity as the listener for the anonymous click handler, which hands it to
     * RestClient.
     */
    RestClientListener restClientListener;
    /**
     * Set on each save click and read later by forwardToOtpView. They must therefore hold the
     * values that were sent in the registration request.
     */
    String phoneNumber, countryCode;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        restClientListener = this;
        context = this;
        ViewGroup viewGroup = (ViewGroup) getWindow()
                .getDecorView().findViewById(android.R.id.content);
        Util.setViewTypeface(viewGroup, this);
        travelCurrency = (Spinner) findViewById(R.id.travel_currency);
        final CurrencyListAdapter adapter = new CurrencyListAdapter(this);
        travelCurrency.setAdapter(adapter);
        // Preselects the stored travel currency by finding its position in the adapter.
        travelCurrency.setSelection(adapter.getPosition(PreferenceData.getTravelCurrency(this)));

        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.finish();
            }
        });

        pinCode = (EditText) findViewById(R.id.pincode);
        phone = (EditText) findViewById(R.id.phone_number);
        final String existingCountryCode = PreferenceData.getPrefCountryCode(context);
        final String existingPhoneNumber = PreferenceData.getPrefPhoneNumber(context);

        // The country code field holds digits only, and the "+" is added back on save. For
        // example, a stored "+44" is shown as "44", while a stored code without "+" is shown
        // unchanged.
        if (existingCountryCode.startsWith("+")) {
            String code = existingCountryCode.substring(1, existingCountryCode.length());
            pinCode.setText(code);
        } else {
            pinCode.setText(existingCountryCode);
        }

        phone.setText(existingPhoneNumber);

        TextView save = (TextView) findViewById(R.id.save_settings);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The currency is saved before the phone checks, so it is kept even when the phone
                // input is rejected.
                String currency = adapter.getItem(travelCurrency.getSelectedItemPosition()).toString();
                PreferenceData.setTravelCurrency(context, currency);
                phoneNumber = phone.getText().toString();
                countryCode = "+" + pinCode.getText().toString();

                try {
                    // countryCode always carries the "+" prefix, so require at least one digit after it
                    if (countryCode.length() > 1) {
                        // PhoneNumberUtils.compare matches numbers loosely, not as exact strings.
                        // When both the code and the number match the stored ones, no request is
                        // sent and the screen just closes.
                        if (PhoneNumberUtils.compare(context, countryCode.toString(), existingCountryCode) && PhoneNumberUtils.compare(context, phoneNumber.toString(), existingPhoneNumber)) {
                            Toast.makeText(getApplicationContext(), R.string.settings_saved, Toast.LENGTH_LONG).show();
                            context.finish();
                        } else {
                            // The limit is 6 to 13 characters inclusive. It counts every character
                            // typed, not only digits.
                            if (phoneNumber.length() >= 6 && phoneNumber.length() <= 13) {
                                // The dialog is indeterminate and is dismissed in onResult when
                                // the reply comes back.
                                ringProgressDialog = ProgressDialog.show(context, getResources().getString(R.string.please_wait), getResources().getString(R.string.processing), true);
                                // The number is sent as code, space, number. For example, code "1"
                                // and number "5550100" give "+1 5550100".
                                new RestClient("register_phone", restClientListener).registerPhone(countryCode + " " + phoneNumber, context);
                            } else {
                                Toast.makeText(context, getResources().getString(R.string.enter_valid_phone_number), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.enter_valid_country_code), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Reports any exception to Flurry as well as logging it.
                    FlurryAgent.onError(e.getClass().toString(), e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Opens OTP with the entered number and code. The "hideLockRate" flag is passed as true.
     */
    public void forwardToOtpView() {
        Intent intent = new Intent(context, OTP.class);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("countryCode", countryCode);
        intent.putExtra("hideLockRate", true);
        // finish runs before startActivity so that Settings is not left behind OTP in the back
        // stack.
        context.finish();
        context.startActivity(intent);
    }

    @Override
    public void onResult(String tag, JSONArray jsonArray) {

    }

    @Override
    public void onResult(String tag, JSONObject jsonObject) {
        switch (tag) {
            case "register_phone":
                // The dialog exists only if this screen sent the request, hence the null check.
                if (ringProgressDialog != null)
                    ringProgressDialog.dismiss();

                System.out.println(jsonObject);
                try {
                    Log.i("REGISTER PHONE", jsonObject.toString());
                    // A reply without a boolean "success" key throws JSONException, which is
                    // logged, and the screen stays open.
                    if (jsonObject.getBoolean("success")) {
                        forwardToOtpView();
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
