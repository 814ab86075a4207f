/*
 * Collects a country code and phone number, sends them for registration, and opens the OTP screen
 * only once the server has accepted the number and the advert shown during the request has been
 * dismissed. These two conditions arrive in either order, through onResult and the AdDismiss
 * event, so each sets its own flag, success or adDismissed, and calls startOtp when the other is
 * already set. The incoming data, from-alert flag and alert guid are read from IntentDataHolder
 * rather than the launching Intent and are passed on in the OTP Intent.
 */
package com.belbevik.currenseek;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevik.currenseek.custom.CustomActivity;
import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.event.AdDismiss;
import com.belbevik.currenseek.util.IntentDataHolder;
import com.belbevik.currenseek.util.RestClient;
import com.belbevik.currenseek.util.Util;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPhone extends CustomActivity implements RestClientListener {
	private final Activity context = this;
	private EditText pinCode;
	private EditText phone;
	private TextView submit;
	private boolean fromAlert;
	private String data;
	private String alertGuid;
	private RestClientListener restClientListener;
	private String phoneNumber;
	private String countryCode;
	private Advertisement advertisement;
	private boolean success = false;
	private boolean adDismissed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentDataHolder dataHolder = IntentDataHolder.getInstance();
		data = (String) dataHolder.getExtra("data");
		// "from_alert" must be present in the holder: the value is cast to Boolean and unboxed.
		fromAlert =  (Boolean) dataHolder.getExtra("from_alert");
		if(fromAlert){
			alertGuid = (String) dataHolder.getExtra("alert_guid");
		}
		setContentView(R.layout.phone_number_verification);
		// EventBus refuses to register the same subscriber twice, so registration is skipped if it
		// already happened.
		if(!EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().register(this);
		}
		advertisement = new Advertisement(context);
		restClientListener = this;
		setupView();
	}

	private void setupView() {
		pinCode = (EditText) findViewById(R.id.pincode);
		phone = (EditText) findViewById(R.id.phone_number);
		// The country code field starts with the code kept in preferences.
		pinCode.setText(PreferenceData.getPrefCountryCode(context));
		
		submit = (TextView) findViewById(R.id.ok_button);
		TextView cancel = (TextView) findViewById(R.id.cancel_button);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				registerPhone();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) { context.finish(); }
		});
	}

	private void registerPhone() {
		if(Util.isInternetAvailable(context)){
			// Disabled to block repeat submits while a request is pending. It is re-enabled on the
			// validation failures below and when the server refuses the number.
			submit.setEnabled(false);
			phoneNumber = phone.getText().toString();
			countryCode = pinCode.getText().toString();
			if(countryCode.length() > 0) {
				// Length counts every typed character, spaces and symbols included: "12345678" (8)
				// is sent, "12345" (5) is rejected.
				if (phoneNumber.length() >= 6 && phoneNumber.length() <= 13) {
					// The advert is shown before the request is sent; its dismissal is the second
					// condition for moving on.
					advertisement.displayAdvert(getResources().getString(R.string.msg_before_otp), 3000);
					RestClient restClient = new RestClient("register_phone", restClientListener);
					// The code is normalised to a leading "+": "60" with "12345678" is sent as
					// "+60 12345678", and "+60" gives the same string.
					if(countryCode.startsWith("+")){
						restClient.registerPhone(countryCode+" "+phoneNumber, context);
					}else{
						restClient.registerPhone("+" + countryCode + " " + phoneNumber, context);
					}
				}else {
					submit.setEnabled(true);
					Toast.makeText(context, getResources().getString(R.string.enter_valid_phone_number), Toast.LENGTH_SHORT).show();
				}
			} else {
				submit.setEnabled(true);
				Toast.makeText(context, getResources().getString(R.string.enter_valid_country_code), Toast.LENGTH_SHORT).show();
			}
		} else {
			// Without a connection the submit button is never disabled, so the user can try again.
			Util.showMessageBox(context, getResources().getString(R.string.no_internet_connection));
		}
		
	}
	public void onEvent(AdDismiss event){
		Log.i("REGISTER PHONE", "ad dismissed");
		// Setting the flag first lets a later successful reply start OTP at once.
		adDismissed = true;
		if(success){
			startOtp();
		}
	}
	
	@Override
	protected void onDestroy() {
		Log.i("REGISTER PHONE", "ON DESTROY");
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	private void startOtp(){
		Intent intent = new Intent(context, OTP.class);
		intent.putExtra("data", data);
		intent.putExtra("countryCode", countryCode);
		intent.putExtra("phoneNumber", phoneNumber);
		if(fromAlert){
			intent.putExtra("from_alert", true);
			intent.putExtra("alert_guid", alertGuid);
		}else{
			intent.putExtra("from_alert", false);
		}
		// Finishing first removes this screen from the back stack, so back from OTP does not
		// return here.
		finish();
		startActivity(intent);
	}

	@Override
	public void onResult(String tag, JSONObject jsonObject) {
		// Only replies tagged "register_phone" are handled; others are ignored.
		if(tag.equals("register_phone")){
			try {
				Log.i("REGISTER PHONE", jsonObject.toString());
				// The advert is closed on any reply, before success is checked.
				advertisement.close();
				if(jsonObject.getBoolean("success")){
					success = true;
					// If the advert has not been dismissed yet, onEvent(AdDismiss) starts OTP
					// later.
					if(adDismissed){
						startOtp();
					}
				}else{
					submit.setEnabled(true);
					Toast.makeText(context, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				// A reply without a boolean "success" is an error too: no navigation, and the number
				// can be sent again.
				e.printStackTrace();
				submit.setEnabled(true);
				Toast.makeText(context, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Array replies are not used by this screen.
	 */
	@Override
	public void onResult(String service, JSONArray jsonArray) {
	}

	
}
