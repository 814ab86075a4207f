/*
 * Lets a user change one buy or sell rate of an outlet, optionally with a new currency-board
 * photo, and sends both to the server. onCreate reads the outlet, currency pair, type and optional
 * rate from the shared IntentDataHolder, picks the BUY or SELL half of a view switcher and hands
 * off to setupView, which wires the rate field, stock toggle and buttons. Publishing goes through
 * verifyLogin: updateRate runs at once when the user is logged in, or later from the login
 * dialog's cancel or a UserRegistrationEvent. Results come back to onResult keyed by operation id,
 * and the rate result ends the activity.
 */
package com.belbevik.currenseek;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.facebook.CallbackManager;
import com.belbevik.currenseek.custom.CameraActivity;
import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.custom.UserRegistrationEvent;
import com.belbevik.currenseek.util.IntentDataHolder;
import com.belbevik.currenseek.util.RestClient;
import com.belbevik.currenseek.util.Util;

import de.greenrobot.event.EventBus;

import android.icu.text.DecimalFormat;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditRate extends CameraActivity implements RestClientListener {


    /**
     * Path of the last captured photo, set by imageCaptured and uploaded by updateRate.
     */
    private String imagePath;
    /**
     * Stays 1.0 unless the holder supplies a "scaleFactor" extra; it is used both to build the
     * displayed rate and to turn the entry back into a stored rate.
     */
    private double scaleFactor = 1.0;
    private EditText rateTextView;
    /**
     * Aliases of this, so the anonymous listeners below can pass the activity without naming
     * EditRate.this.
     */
    private final RestClientListener restClientListener = this;
    private final Context context = this;
    /**
     * "BUY" or "SELL", read from the holder; it picks the view half, the rate formula and the
     * currency order passed on by the edit-all button.
     */
    private String type;
    private TextView fromCurrencyView;
    private TextView toCurrencyView;
    private String fromCurrency;
    private String toCurrency;
    private JSONObject outlet;
    private RelativeLayout rateLayout;
    /**
     * Set once the SELL stock toggle has been flipped, so hasEdits counts it as a change.
     */
    private Boolean inStock_edited = false;
    private ImageSwitcher imgSwitcher;
    /**
     * Set by imageCaptured; it lets publishing go ahead with no rate typed and triggers the board
     * image upload.
     */
    private Boolean imageChanged = false ;
    /**
     * Created lazily by verifyLogin, so onActivityResult forwards nothing until a login dialog has
     * been shown.
     */
    private CallbackManager callbackManager;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_rate);
        Util.setViewTypeface((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content), this);

        // Only the first pass looks up the switcher and sets up the camera controls.
        if(imgSwitcher == null){
            imgSwitcher = (ImageSwitcher) findViewById(R.id.imageSwitcher1);
            setupCameraControls(imgSwitcher,null,true);
        }

        JSONObject jsonObject;
        IntentDataHolder intentDataHolder = IntentDataHolder.getInstance();

        try {
            // Branch is a JSON string; if it fails to parse, outlet stays null and the name and
            // date labels are left unset.
            jsonObject  = new JSONObject((String) intentDataHolder.getExtra("Branch"));
            outlet      = jsonObject;

            TextView outlet_name_control = (TextView) findViewById(R.id.lbl_outlet_nm);
            outlet_name_control.setText(jsonObject.getString("name"));


            // The label shows the current date written out in full with weekday and month names,
            // not the rate's own update time.
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM dd, yyyy");

            String updated_date = sdf.format(Util.getCurrentDate());
            TextView updatedDateView = (TextView) findViewById(R.id.updated_date);
            updatedDateView.setText(updated_date);



        } catch (JSONException e) {
            e.printStackTrace();
        }

        type  = (String) intentDataHolder.getExtra("type");

        ViewSwitcher viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);

        // The BUY layout is the switcher's first child and SELL its second, so SELL advances one
        // step.
        if (type.equals("SELL"))
            viewSwitcher.showNext();

        // Every rate view below is looked up inside this displayed child, so the ids resolve to
        // the visible BUY or SELL side.
        rateLayout = (RelativeLayout) viewSwitcher.getChildAt(viewSwitcher.getDisplayedChild());

        setupView(intentDataHolder);

        // Close current activity
        closeCurrentActivity();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setupView(final IntentDataHolder intentDataHolder) {

        // The displayed rate is scaled from the stored one. BUY shows scaleFactor * rate and SELL
        // shows scaleFactor / rate. With scaleFactor 100 and rate 0.5, BUY shows 50 and SELL shows
        // 200. updateRate reverses this, so both map back to 0.5.
        // Rate and scale factor are absent for a currency that has no rate yet: scaleFactor stays 1
        // and rate 0, so the first rate can be given.
        if (intentDataHolder.hasExtra("scaleFactor")) scaleFactor = (Double) intentDataHolder.getExtra("scaleFactor");
        fromCurrency      = (String) intentDataHolder.getExtra("fromCurrency");
        toCurrency        = (String) intentDataHolder.getExtra("toCurrency");

        fromCurrencyView  = (TextView) rateLayout.findViewById(R.id.from_cur);
        fromCurrencyView.setText(fromCurrency);

        toCurrencyView    = (TextView)rateLayout.findViewById(R.id.to_cur);
        toCurrencyView.setText(toCurrency);

        double rate = 0;
        // SELL divides by the stored rate, so it needs rate > 0 to avoid dividing by zero; with no
        // usable rate the value stays 0 and the "no rate yet" branch below runs.
        if (intentDataHolder.hasExtra("rate") && type.equals("BUY"))
            rate = scaleFactor * (Double) intentDataHolder.getExtra("rate");
        else if (intentDataHolder.hasExtra("rate") && (Double) intentDataHolder.getExtra("rate") > 0)
            rate = scaleFactor / (Double) intentDataHolder.getExtra("rate");

        final TextView existingRateView     = (TextView) rateLayout.findViewById(R.id.existing_rate);
        rateTextView  = (EditText) rateLayout.findViewById(R.id.chng_cur_val);
        // Typing into the field swaps the panel between the existing-rate view and the edit view.
        rateTextView.addTextChangedListener(new CustomTextWatcher(rateTextView, existingRateView, rate));

        // The existing rate sits two levels inside this layout; tapping it copies the rate into
        // the field.
        RelativeLayout show_change_rate = (RelativeLayout) existingRateView.getParent().getParent();

        if (rate > 0) {
            // Refers to the inner OnClickListener class below, not View.OnClickListener.
            show_change_rate.setOnClickListener(new OnClickListener(existingRateView, rateTextView, rate));
            // The ICU pattern keeps 2 to 4 significant digits, so 200 shows as "200", 5 as "5.0"
            // and 0.123456 as "0.1235".
            DecimalFormat df = new DecimalFormat("@@##");
            existingRateView.setText(df.format(rate));
        } else {
            TextView updateInfoView = (TextView) rateLayout.findViewById(R.id.confirm_txt);
            updateInfoView.setText("");
            existingRateView.setText("");
        }

        // Only SELL has a stock toggle; it is checked before its listener is set, so the initial
        // state fires nothing.
        if (type.equals("SELL")){
            final ToggleButton toggle =(ToggleButton) findViewById(R.id.inOroutStock);

            final Double finalValue = rate;
            toggle.setChecked(true);
            toggle.setOnCheckedChangeListener(new CompoundButton
                    .OnCheckedChangeListener() {
                // Each flip switches the panel and fills the field with the current SELL value,
                // which also runs the text watcher on the same switcher.
                public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                    ViewSwitcher show_change_rate = (ViewSwitcher) existingRateView.getParent().getParent().getParent();

                    if(show_change_rate.getDisplayedChild() == 0)
                        show_change_rate.showNext();
                    else if(show_change_rate.getDisplayedChild() == 1)
                        show_change_rate.showPrevious();


                    DecimalFormat df = new DecimalFormat("@@##");
                    rateTextView.setText(df.format(finalValue));
                    inStock_edited = true;
                }
            });
        }

        TextView updateButton = (TextView) findViewById(R.id.publish_rate);

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Publishing needs a new photo, a typed rate or a stock toggle flip; otherwise
                // only a "no changes" toast is shown.
                if(imageChanged || hasEdits()){
                    // When not logged in, the rate is sent later from the dialog's cancel or a
                    // registration event.
                    if(verifyLogin())
                        updateRate();
                }else{
                    Toast.makeText(EditRate.this, R.string.no_changes, Toast.LENGTH_SHORT).show();
                }

            }
        });


        Button editRates = (Button) findViewById(R.id.editAllRates);

        editRates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentDataHolder intentDataHolder = IntentDataHolder.getInstance();
                // The holder is shared, so it is cleared before loading the extras for UpdateRate.
                intentDataHolder.clear();
                intentDataHolder.putData("Branch",outlet.toString());
                // SELL passes the pair reversed, so UpdateRate receives it in BUY order.
                if(type.equals("BUY")){
                    intentDataHolder.putData("fromCurrency",fromCurrency);
                    intentDataHolder.putData("toCurrency",toCurrency);
                }else if(type.equals("SELL")){
                    intentDataHolder.putData("fromCurrency",toCurrency);
                    intentDataHolder.putData("toCurrency",fromCurrency);
                }
                Intent intent = new Intent(context,UpdateRate.class);
                startActivity(intent);
                // This activity closes, so backing out of UpdateRate does not return here.
                finish();

            }
        });

    }


    /**
     * True if the stock toggle was flipped or the field holds any text, even text that won't parse
     * as a number.
     */
    private boolean hasEdits() {
        int rateEdit = rateTextView.getText().toString().length();

        if (inStock_edited | rateEdit > 0){
            return true;
        }else{
            return false;
        }
    }


    private void updateRate(){

        if (rateTextView.getText().toString().length() > 0) {
            // The currency codes come from the labels, which setupView filled from the holder's
            // extras.
            String fromCurrency = fromCurrencyView.getText().toString();
            String toCurrency   = toCurrencyView.getText().toString();

            try {
                double _rate = 0;
                // BUY divides the typed value by scaleFactor; SELL inverts it, so with scaleFactor
                // 10 an entry of 4 is sent as 2.5.
                if (type.equals("BUY"))
                    _rate = Double.parseDouble(rateTextView.getText().toString()) / scaleFactor;
                else {
                    try {
                        // An unparsable entry, SELL as BUY, falls to the outer catch, so no
                        // request is made.
                        _rate = scaleFactor / Double.parseDouble(rateTextView.getText().toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        throw ex;
                    }
                }
                // If outlet failed to parse in onCreate, this throws and the outer catch skips the
                // rate request.
                String outlet_id = String.valueOf(outlet.getInt("id"));
                new RestClient("Update_Rate", restClientListener).UpdateRate(fromCurrency, toCurrency, _rate, outlet_id, this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The image upload is independent of the rate update. Its result comes back under id
        // "currency_board".
        if(imageChanged) {

            RestClient restClient = new RestClient("currency_board",this);
            try {
                restClient.currencyBoardImageUpload(imagePath, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only an image-only publish gets a toast here; a rate update reports through onResult
        // instead.
        if(rateTextView.getText().toString().length() < 1 && imageChanged ){
            Toast.makeText(this,R.string.image_updated,Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /*
    * on event (UserRegistrationEvent)
    * */
    public void onEvent(UserRegistrationEvent event) {

        // Update rate
        updateRate();
    }


    /**
     * Returns true when logged in; otherwise it opens the login dialog, tied to the shared
     * callbackManager, and returns false.
     */
    private boolean verifyLogin() {

        if(PreferenceData.getUserLoggedInStatus(this)) {
            return true;
        }
        else {
            if(callbackManager == null){

                callbackManager = CallbackManager.Factory.create();
            }
            Dialog loginDialog = Util.getLoginDialog(this, callbackManager);
            loginDialog.show();
            loginDialog.setOnCancelListener(cancelListener);

            return false;
        }
    }


    /**
     * Cancelling the login dialog still sends the update.
     */
    private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            updateRate();
        }
    };


    private void closeCurrentActivity() {
        final ImageButton closeButton = (ImageButton) findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Update_Rate finishes the activity whether or not it succeeded; currency_board only reports
     * failures and leaves the activity open.
     */
    @Override
    public void onResult(String restClientOperationId, JSONObject response) {

        try {
            if(restClientOperationId.equals("Update_Rate")){
                if (response.getBoolean("success")) {
                    Toast.makeText(getApplicationContext(), R.string.edit_rate_updated, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_message, Toast.LENGTH_LONG).show();
                }

                finish();
            }else if(restClientOperationId.equals("currency_board")){
                Boolean status = response.getBoolean("success");
                if(!status)
                    Toast.makeText(this,R.string.image_upload_error_message,Toast.LENGTH_LONG).show();

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onResult(String restClientOperationId, JSONArray response) {

    }

    //This call back acts when a camera image captured
    @Override
    public void imageCaptured(String imagePath) {
        // This overrides the CameraActivity callback; the path is kept for the upload in
        // updateRate.
        imageChanged = true;
        this.imagePath = imagePath;

    }



    /**
     * Shows the edit view (child 1) once the field has text and goes back to the existing-rate
     * view (child 0) when it is cleared.
     */
    private class CustomTextWatcher implements TextWatcher {
        private final EditText mEditText;
        private final TextView mTextView;
        private final Double rate;


        public CustomTextWatcher(EditText editText,TextView textView,Double rate) {
            mEditText = editText;
            mTextView = textView;
            this.rate = rate;
        }

        @Override
        public void afterTextChanged(Editable s) {

            // The watched view's great-grandparent is the switcher that holds the existing-rate
            // and edit views.
            ViewSwitcher show_change_rate = (ViewSwitcher) mTextView.getParent().getParent().getParent();

            if (s.length()>0 && show_change_rate.getDisplayedChild() == 0){
                show_change_rate.showNext();
            }else if(s.length() == 0 && show_change_rate.getDisplayedChild() ==1 ){
                show_change_rate.showPrevious();
            }


        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }

    }

    /**
     * Tapping the existing rate while child 0 is shown copies it, formatted, into the field; the
     * text watcher then switches to the edit view.
     */
    private class OnClickListener implements View.OnClickListener{

        final TextView mTextView;
        final EditText editView;
        final Double rate;

        public OnClickListener(TextView textView,EditText editView,Double rate) {
            mTextView = textView;
            this.editView = editView;
            this.rate = rate;
        }
        @Override
        public void onClick(View v) {

            ViewSwitcher show_change_rate = (ViewSwitcher) mTextView.getParent().getParent().getParent();
            try{
                if(show_change_rate.getDisplayedChild() == 0)
                {
                    DecimalFormat df = new DecimalFormat("@@##");
                    editView.setText(df.format(rate));
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }

        }
    }
}
