/*
 * Collects the identity, address, birth date and transaction purpose for one booking, prefills
 * them from saved preferences and the booking's stored purpose, and posts them to the server.
 * onCreate reads the booking id and the make_payment flag, and then setupView binds the widgets,
 * hides the collector section when not paying now, and fills the fields from the saved JSON. The
 * submit button runs submitData, which validates the input, saves the purpose on the booking,
 * builds the payload into the data field and sends it. When paying now, submitData also opens the
 * payment web view straight away. onResult stores that same payload and the phone parts as
 * preferences once the server reports success, and then closes the screen.
 */
package com.belbevik.currenseek;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevik.currenseek.custom.BaseFragmentActivity;
import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.model.Booking;
import com.belbevik.currenseek.util.RestClient;
import com.belbevik.currenseek.util.Util;
import com.mukesh.countrypicker.fragments.CountryPicker;
import com.mukesh.countrypicker.interfaces.CountryPickerListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceData extends BaseFragmentActivity implements RestClientListener {

    private static final String TAG = ComplianceData.class.getSimpleName();
    /**
     * Kept as a field so the anonymous listeners below can reach the activity, because inside them
     * `this` is the listener.
     */
    private final Activity context = this;
    private RadioGroup radioPurpose;
    /**
     * Set to true once a radio button's text matches the booking's stored purpose, and never reset
     * afterwards.
     */
    private boolean checked = false;
    private String bookingGuid;
    private TextView submit, date, telephone, country, collectorData, info ,lblCollectorId, lblCollectorName;
    private EditText reason_field, fullName, passportNo, addr1, addr2, city, state, nationality, email, collectorId, collectorName, zipCode;
    private CheckBox checkBox;
    /**
     * collector is true only after the checkbox has been unchecked, so the collector fields are
     * checked and sent only in that state; it starts false.
     */
    private boolean collector, payNow;
    /**
     * Today's date, used as the first selection when the birth date picker opens.
     */
    private int mYear, mMonth, mDay;
    /**
     * Birth date in yyyyMMdd form, as sent under dateOfBirth; it stays null until a stored date
     * loads or a date is picked.
     */
    private String dateStr;
    /**
     * The last payload sent, kept so that onResult can persist exactly what the server accepted.
     */
    private JSONObject data;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compliance_data);

        Bundle extras = getIntent().getExtras();
        bookingGuid = extras.getString("bookingGuid");
        // getBoolean returns false when make_payment is absent, which hides the collector section
        // and skips the move to payment.
        payNow = extras.getBoolean("make_payment");

        submit = (TextView) findViewById(R.id.compliance_data_submit);

        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                submitData();
            }
        });

        setupView();

    }

    private void setupView() {
        radioPurpose = (RadioGroup) findViewById(R.id.purpose_of_transaction);
        fullName = (EditText) findViewById(R.id.full_name);
        passportNo = (EditText) findViewById(R.id.passport_no);
        addr1 = (EditText) findViewById(R.id.new_addr_line_1);
        addr2 = (EditText) findViewById(R.id.new_addr_line_2);
        city = (EditText) findViewById(R.id.new_city);
        state = (EditText) findViewById(R.id.new_state);
        country = (TextView) findViewById(R.id.new_country);
        zipCode = (EditText) findViewById(R.id.new_zip_code);
        telephone = (TextView) findViewById(R.id.new_telephone);
        nationality = (EditText) findViewById(R.id.nationality);
        reason_field = (EditText) findViewById(R.id.others_text);
        collectorId = (EditText) findViewById(R.id.collector_id);
        collectorName = (EditText) findViewById(R.id.collector_name);
        checkBox = (CheckBox) findViewById(R.id.collector_data);
        email = (EditText) findViewById(R.id.email);
        info = (TextView) findViewById(R.id.info);
        collectorData = (TextView) findViewById(R.id.checkbox_info);
        lblCollectorId = (TextView) findViewById(R.id.lbl_collector_id);
        lblCollectorName = (TextView)findViewById(R.id.lbl_collector_name);

        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                // Checking the box clears and locks the collector fields; unchecking it refills
                // them from the saved collector preferences, when those are not empty, and unlocks
                // them.
                collector = !isChecked;
                if (isChecked) {
                    collectorId.setEnabled(false);
                    collectorName.setEnabled(false);
                    collectorId.setText("");
                    collectorName.setText("");
                } else {
                    if(!PreferenceData.getPrefCollectorID(context).isEmpty()){
                        collectorId.setText(PreferenceData.getPrefCollectorID(context));
                    }
                    if(!PreferenceData.getPrefCollectorName(context).isEmpty()){
                        collectorName.setText(PreferenceData.getPrefCollectorName(context));
                    }
                    collectorId.setEnabled(true);
                    collectorName.setEnabled(true);
                }
            }
        });

        // Without payment the collector section is hidden, so collector stays false and submitData
        // neither asks for nor sends collector data.
        if (!payNow) {
            checkBox.setVisibility(View.GONE);
            collectorId.setVisibility(View.GONE);
            collectorName.setVisibility(View.GONE);
            info.setVisibility(View.GONE);
            collectorData.setVisibility(View.GONE);
            lblCollectorId.setVisibility(View.GONE);
            lblCollectorName.setVisibility(View.GONE);
        }

        date = (TextView) findViewById(R.id.date);
        RelativeLayout calendar = (RelativeLayout) findViewById(R.id.calendar);
        calendar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // The label is built from the months resource array; for example, day 5
                        // and monthOfYear 2 give "5 " plus the third array entry plus " 1990".
                        String selectedDate = dayOfMonth + " " + getResources().getStringArray(R.array.months)[monthOfYear] + " " + year;
                        date.setText(selectedDate);
                        try {
                            // The label is parsed back with the default locale and reformatted as
                            // yyyyMMdd; if the month text does not parse, dateStr keeps its
                            // previous value while the label already shows the new date.
                            SimpleDateFormat format = new SimpleDateFormat("d MMMMM yyyy");
                            SimpleDateFormat newFormat = new SimpleDateFormat("yyyyMMdd");
                            Date birthDate = format.parse(selectedDate);
                            dateStr = newFormat.format(birthDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }, mYear, mMonth, mDay);

                long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
                // The picker's upper limit is now, so a birth date in the future cannot be chosen.
                datePickerDialog.getDatePicker().setMaxDate(currentTimeMillis);

                datePickerDialog.show();
            }
        });

        try {
            // getString throws JSONException for any missing key, which skips every later step in
            // this block, including the email, date and purpose prefill.
            JSONObject complianceData = new JSONObject(PreferenceData.getPrefComplianceData(context));
            Log.i("COMPLIANCE DATA", complianceData.toString());
            fullName.setText(complianceData.getString("fullName"));
            passportNo.setText(complianceData.getString("passportNric"));
            addr1.setText(complianceData.getString("addressLine1"));
            addr2.setText(complianceData.getString("addressLine2"));
            telephone.setText(complianceData.getString("telephone"));
            city.setText(complianceData.getString("city"));
            state.setText(complianceData.getString("state"));
            // getString returns the text null for a JSON null, and that value is skipped so the
            // country label keeps its layout text.
            if (!complianceData.getString("country").equalsIgnoreCase("null")) {
                country.setText(complianceData.getString("country"));
            }
            zipCode.setText(complianceData.getString("zipCode"));
            nationality.setText(complianceData.getString("nationality"));
            // An email the user typed on an earlier submit takes precedence over the logged-in
            // account's email.
            if (PreferenceData.getPrefUserEnteredEmail(context).length() > 0) {
                email.setText(PreferenceData.getPrefUserEnteredEmail(context));
            } else {
                email.setText(PreferenceData.getLoggedInEmailUser(context));
            }

            try {
                // The stored yyyyMMdd date is shown in long form; for example, 19900305 shows as 5
                // March 1990 in an English locale.
                if(complianceData.has("dateOfBirth")) {
                    String complianceDate = complianceData.getString("dateOfBirth");
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                    SimpleDateFormat newFormat = new SimpleDateFormat("d MMMM yyyy");
                    // An empty stored date leaves both the label and dateStr unchanged.
                    if (complianceDate.length() > 0) {
                        Date birthDate = format.parse(complianceDate);
                        date.setText(newFormat.format(birthDate));
                        dateStr = complianceDate;
                    }
                }
            } catch (ParseException e) {
                date.setText("");
                e.printStackTrace();
            }
            // The radio buttons are scanned for one whose text equals the saved purpose; a
            // non-empty purpose with no match selects Others and puts the text in the reason
            // field; an empty purpose selects travelling; a null purpose selects nothing.
            String former_purpose = Booking.getByUUID(bookingGuid).transactionPurpose;
            if (former_purpose != null) {
                int count = radioPurpose.getChildCount();
                for (int i = 0; i < count; i++) {
                    View o = radioPurpose.getChildAt(i);
                    if (o instanceof RadioButton) {
                        RadioButton radioButton = (RadioButton) o;
                        if (radioButton.getText().equals(former_purpose)) {
                            radioButton.setChecked(true);
                            checked = true;
                            break;
                        }
                    }
                }
                if (!checked && former_purpose.length() > 0) {
                    ((RadioButton) findViewById(R.id.others)).setChecked(true);
                    reason_field.setText(former_purpose);
                } else if (!checked) {
                    ((RadioButton) findViewById(R.id.travelling)).setChecked(true);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This runs even after a JSONException above, so an empty name always falls back to the
        // logged-in user's name.
        if (fullName.getText().length() <= 0) {
            fullName.setText(PreferenceData.getLoggedInUserName(context));
        }
        // Overwrites any saved telephone with "code number" from the preferences; onResult depends
        // on this single space to split the value again.
        telephone.setText(PreferenceData.getPrefCountryCode(context) + " " + PreferenceData.getPrefPhoneNumber(context));
        country.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final CountryPicker picker = CountryPicker.newInstance("Select Country");
                picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
                picker.setListener(new CountryPickerListener() {

                    @Override
                    public void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID) {
                        // Only the country name is kept; the code and dial code from the picker
                        // are ignored.
                        country.setText(name);
                        picker.dismiss();
                    }
                });
            }
        });
    }

    private void submitData() {
        // The purpose is the checked button's text, but Others, in any case, is replaced by the
        // typed reason, and an empty reason stops the submit.
        String purpose = ((RadioButton) findViewById(radioPurpose.getCheckedRadioButtonId())).getText().toString();
        if (purpose.equalsIgnoreCase("Others")) {
            purpose = reason_field.getText().toString();
            if (purpose.length() < 1) {
                Toast.makeText(context, getResources().getString(R.string.type_a_purpose), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if (collector) {
            if (isEmpty(collectorId) || isEmpty(collectorName)) {
                Toast.makeText(context, getResources().getString(R.string.collector_empty), Toast.LENGTH_SHORT).show();
                return;
            } else {
                // Valid collector details are saved so that unchecking the box later prefills
                // them.
                PreferenceData.setPrefCollector(context, collectorId.getText().toString(), collectorName.getText().toString());
            }
        }

        String emailEntered = email.getText().toString();
        if (!Util.isValidEmail(emailEntered)) {
            Toast.makeText(this, getResources().getString(R.string.enter_valid_email), Toast.LENGTH_SHORT).show();
            return;
        } else {
            // A valid email is remembered so the next prefill prefers it.
            PreferenceData.setPrefUserEnteredEmail(context, emailEntered);
        }

        // The purpose is saved on the local booking before the request, whatever the server
        // answers.
        Booking booking = Booking.getByUUID(bookingGuid);
        booking.transactionPurpose = purpose;
        booking.save();

        // The fields go in as the widgets' CharSequence values; a null dateStr makes put drop the
        // dateOfBirth key.
        data = new JSONObject();
        try {
            data.put("fullName", fullName.getText());
            data.put("passportNric", passportNo.getText());
            data.put("addressLine1", addr1.getText());
            data.put("addressLine2", addr2.getText());
            data.put("city", city.getText());
            data.put("state", state.getText());
            data.put("country", country.getText());
            data.put("zipCode", zipCode.getText());
            data.put("telephone", telephone.getText());
            data.put("nationality", nationality.getText());
            data.put("dateOfBirth", dateStr);
            data.put("purposeOfTransaction", purpose);
            data.put("bookingGuid", bookingGuid);
            if (collector) {
                data.put("collectorId", collectorId.getText());
                data.put("collectorName", collectorName.getText());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The server's answer comes back through onResult under the name compliance_data.
        new RestClient("compliance_data", this).sendComplianceData(context, data);

        // The payment screen opens immediately after sending, without waiting for onResult.
        if (payNow) {
            nextView();
        }
    }

    private void nextView() {
        Intent i = new Intent(context, WebViewAcitvity.class);
        // The next screen expects the key booking_guid, not the bookingGuid key this screen reads.
        i.putExtra("booking_guid", bookingGuid);
        startActivity(i);
    }

    @Override
    public void onResult(String method, JSONObject json) throws JSONException {
        // Answers to any other request name are ignored.
        if (method.equalsIgnoreCase("compliance_data")) {
            Log.i(TAG, json.toString());

            if (json.getBoolean("success")) {
                // The accepted payload becomes the source for the next prefill.
                PreferenceData.setPrefComplianceData(context, data.toString());

                // The telephone is split on spaces; for example, "+60 123456789" stores the code
                // "+60" and the number "123456789".
                String countryCode = data.getString("telephone").split(" ")[0];
                PreferenceData.setPrefCountryCode(this, countryCode);

                String mobileNumber = data.getString("telephone").split(" ")[1];
                PreferenceData.setPrefPhoneNumber(this, mobileNumber);
                // A successful submit also marks the phone as verified.
                PreferenceData.setPrefPhoneVerified(this, true);

                finish();

            } else {
                Toast.makeText(context, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Array answers are not used by this screen.
     */
    @Override
    public void onResult(String method, JSONArray json) {

    }

    /**
     * Text made only of whitespace counts as empty.
     */
    private boolean isEmpty(EditText etText) {
        if (etText.getText().toString().trim().length() > 0)
            return false;
        else
            return true;
    }
}
