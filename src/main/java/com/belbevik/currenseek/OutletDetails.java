/*
 * Shows one exchange outlet for a single currency pair and runs the booking flow for it. onCreate
 * reads the outlet JSON and the user's amount from the shared IntentDataHolder, and setupView then
 * works out the amounts, rate, collection time and whether booking is allowed. Every RestClient
 * request names this activity as its listener, and the answers come back through the two onResult
 * methods, told apart by the request name. A booking goes through these steps: the book tap, the
 * login check, verify_rate, bookNow, the confirm-number dialog, and then book_rate or
 * register_phone. A successful answer sets flags and closes the advert. The AdDismiss event that
 * follows calls navigateToOTP, which opens either the OTP screen or the booking confirmation.
 */
package com.belbevik.currenseek;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.apptentive.android.sdk.Apptentive;
import com.facebook.CallbackManager;
import com.flurry.android.FlurryAgent;
import com.belbevik.currenseek.custom.CustomActivity;
import com.belbevik.currenseek.custom.CustomDialog;
import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.event.AdDismiss;
import com.belbevik.currenseek.model.Booking;
import com.belbevik.currenseek.model.Branch;
import com.belbevik.currenseek.ui.OutletPictureView;
import com.belbevik.currenseek.ui.ProfilePictureView;
import com.belbevik.currenseek.util.IntentDataHolder;
import com.belbevik.currenseek.util.RestClient;
import com.belbevik.currenseek.util.Util;

import de.greenrobot.event.EventBus;

import android.icu.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request this activity starts passes the activity itself as the listener. That is why one
 * switch in onResult(String, JSONObject) handles book_rate, verify_rate, register_phone and the
 * other answers.
 */
public class OutletDetails extends CustomActivity implements RestClientListener {

    /**
     * Starts at 1 and is replaced only by the get_buy_rate answer. It is handed to EditRate
     * through the holder, so a rate edit made before that answer arrives sends 1.
     */
    private double scaleFactor=1;
    /**
     * Holds the outlet, the currency pair, the rate, discounts, limits and opening hours. The
     * verify_rate handler writes a new rate, discounts, limit and offer into this same object
     * before it rebuilds the view, so later reads see the verified values.
     */
    private JSONObject exchangePoint;
    private Branch branch;
    private final Activity context = this;
    /**
     * withRate controls whether the rate blocks are built at all. is_haveAmount tells whether amt
     * is the amount the user hands over or the amount they want back. manualApproval is set when
     * the limit check reaches the approval threshold.
     */
    private boolean withRate,is_haveAmount,manualApproval=false,fromAlert;
    private TextView same,update;
    private EditText pinCode, phone;
    /**
     * A snapshot from loadData. bookNow fills it, or setBooking and setIntentData fill it lazily
     * when it is still null. The book_rate handler and navigateBookingDetails read it later, after
     * the advert closes.
     */
    private JSONObject details;
    private double distance;
    private String phoneNumber;
    private String countryCode;
    private String collectionTime;
    private String fromCurrency;
    /**
     * Taken from the rate calculation's finalGettingDateTime and sent with the booking request as
     * the collection time.
     */
    private long collectionDateTime;
    /**
     * Stays 0.0 when the holder has no "Amount" key. setupView then works every figure out from
     * zero.
     */
    private double amt;
    /**
     * The validity returned by the rate calculation. loadData stores it as "duration" for the
     * booking request.
     */
    private int validity;
    private String alertGuid = null;
    Button button;
    /**
     * The amounts shown on the two sides of the exchange. Both are sent with the booking and
     * stored in details.
     */
    private double fromAmount;
    private double toAmount;
    /**
     * Keeps the successful book_rate answer until the advert is dismissed. navigateBookingDetails
     * reads the branch, currencies, amounts and booking code from it.
     */
    private JSONObject result;
    private Advertisement advertisement;
    /**
     * Each of these three flags drops repeat taps on its button until the matching answer or
     * dialog dismissal clears it.
     */
    private boolean bookNowClicked =false;
    private boolean sameClicked = false;
    private boolean updateClicked = false;
    /**
     * success together with registerPhone or bookRate tells navigateToOTP where to go once the
     * advert closes. No shown code sets any of the three back to false.
     */
    private boolean success = false;
    private boolean registerPhone = false;
    private boolean bookRate = false;
    private TextView reviewBtn,viewReviewsBtn;
    private RatingBar outletRatingBar;
    private OutletPictureView outletPictureView;
    /**
     * The discounted rate from the last calculation. loadData sends its inverse when paying in
     * MYR, and the verify_rate handler compares a fresh calculation against it.
     */
    private Double finalRate;
    private RestClientListener restClientListener;
    private CustomDialog dialog;
    private Location location;
    private ListView reviewListView;
    private ReviewRateAdapter reviewRateAdapter;
    /**
     * Null until get_all_reviews answers, and getCount returns 0 in that case. The answer fills it
     * in reverse of the server's order.
     */
    private List<JSONObject> allReviewValue;
    private TextView noReviewtextView;
    /**
     * Screen density, passed with a row height to the list-height helper once reviews arrive.
     */
    private float scale;
    /**
     * The number of lines a collapsed review shows. A tap on a row switches between this and no
     * limit.
     */
    private final int MAX_LINE_COUNT = 3;
    /**
     * Used only to delay the review list resize after a row expands or collapses.
     */
    private Timer timer = new Timer();
    /**
     * Created on first use in verifyLogin for the login dialog. onActivityResult passes results to
     * it only after that.
     */
    private CallbackManager callbackManager;

    private List<JSONObject> getAllReview() {
        return allReviewValue;
    }
    /**
     * The request code for the share chooser. onActivityResult matches it to record the share
     * engagement.
     */
    private static final int SHARE_OUTLET_DETAILS = 123;

    /**
     * Watches both fields of the confirm-number dialog. Any edit enables the update button again
     * and clears updateClicked, so a changed number can be sent even after an earlier tap.
     */
    private final TextWatcher phoneNumberEdit = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            update.setEnabled(true);
            updateClicked =false;
            removeDisabledColor();

        }
    };

    /**
     * Reads the holder before any view setup, because setupView depends on exchangePoint,
     * withRate, is_haveAmount and amt. reviewBtn is looked up before writeReview, which attaches
     * its listener to it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.outlet_details);
        advertisement = new Advertisement(context);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // "is_withRate" is unboxed without a hasExtra check, so it must be present. The keys that
        // are checked keep their defaults (false, 0.0, null) when absent.
        IntentDataHolder holder = IntentDataHolder.getInstance();
        try {
            exchangePoint = new JSONObject(((String)holder.getExtra("EXCHANGE")));
            withRate = (boolean)holder.getExtra("is_withRate");
            if (holder.hasExtra("is_haveAmount")) is_haveAmount = (boolean)holder.getExtra("is_haveAmount");
            if (holder.hasExtra("Amount")) amt = (double)holder.getExtra("Amount");
            if (holder.hasExtra("distance")) distance = (double)holder.getExtra("distance");
            if(holder.hasExtra("location")) location = (Location)holder.getExtra("location");
            if (holder.hasExtra("from_alert")) fromAlert = (boolean)holder.getExtra("from_alert");

            // The alert guid is read only when from_alert is true. Otherwise alertGuid stays null,
            // and loadData then leaves the key out.
            if (fromAlert) alertGuid = (String) holder.getExtra("alert_guid");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        scale = getResources().getDisplayMetrics().density;

        // Kept in a field so that anonymous listeners created later can pass the activity to
        // RestClient as the listener.
        restClientListener = this;

        reviewBtn = (TextView) findViewById(R.id.writeReview);

        setupView();
        setUpShareControls();
        setUpCallControls();
        editOutlet();
        getDirection();
        writeReview();
        updateRate();
        editRate();
        viewAllRates();
        viewReviews();

        // Applies the app typeface to every view under the content root. Views added later, such
        // as review rows, get it separately in getView.
        Util.setViewTypeface((ViewGroup)getWindow().getDecorView().findViewById(android.R.id.content), this);

        try {
            // Looks the branch up in local storage. A stored branch already marked booked shows
            // the write-review button at once. An unmarked one asks the server through is_booked.
            // With no stored branch neither happens.
            branch = Branch.getByBranchId(exchangePoint.getJSONObject("branch").getString("id"));
            if (branch != null) {
                if(branch.booked){
                    reviewBtn.setVisibility(View.VISIBLE);
                }else{
                    new RestClient("is_booked", this).isBooked(exchangePoint.getJSONObject("branch").getString("id"),context);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setupMenu();


        // The rate request is made only when rates are shown. Its answer sets scaleFactor and
        // nothing else.
        if (withRate) {
            try {
                new RestClient("get_buy_rate", this).getSellRate(exchangePoint.getJSONObject("from").getString("shortCode"), exchangePoint.getJSONObject("to").getString("shortCode"),exchangePoint.getJSONObject("branch").getString("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // Requested for every outlet. The answer is used to load the outlet picture when the
            // image URL ends in a known picture suffix.
            new RestClient("branch_details", this).getOutletDetails(exchangePoint.getJSONObject("branch").getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares the outlet as plain text in the form "name, address, telephone". The chooser is
     * started for a result so that onActivityResult can record the share.
     */
    private void setUpShareControls(){
        findViewById(R.id.share_outlet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject branch = exchangePoint.getJSONObject("branch");
                    Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                            String.format("%s, %s, %s", branch.getString("name"), Util.branchAddress(branch), branch.getString("telephone")));
                    startActivityForResult(Intent.createChooser(share, getString(R.string.share_outlet)), SHARE_OUTLET_DETAILS);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    };

    /**
     * UpdateRate receives its input through the shared holder. The holder is cleared first so that
     * keys left by an earlier screen cannot leak in.
     */
    private void updateRate(){
        findViewById(R.id.update_rates).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    IntentDataHolder holder = IntentDataHolder.getInstance();
                    holder.clear();
                    holder.putData("Branch", exchangePoint.getJSONObject("branch").toString());
                    holder.putData("fromCurrency", exchangePoint.getJSONObject("from").getString("shortCode"));
                    holder.putData("toCurrency", exchangePoint.getJSONObject("to").getString("shortCode"));
                    startActivity(new Intent(context, UpdateRate.class));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    };

    private void editRate(){
        findViewById(R.id.edit_one_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outlet buys the foreign currency when it is paid in it, and sells it for MYR.
                showEditRateView(!"MYR".equals(exchangePoint.optJSONObject("from").optString("shortCode")));
            }
        });
    };

    /**
     * Unlike UpdateRate and EditRate, ViewAllRate receives the branch and currency codes as Intent
     * extras.
     */
    private void viewAllRates(){
        findViewById(R.id.view_all_rates).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(context, ViewAllRate.class).putExtra("Branch", exchangePoint.getJSONObject("branch").toString())
                            .putExtra("fromCurrency", exchangePoint.getJSONObject("from").getString("shortCode"))
                            .putExtra("toCurrency", exchangePoint.getJSONObject("to").getString("shortCode")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    };

    private void editOutlet(){
        findViewById(R.id.edit_outlet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(context, EditOutlet.class).putExtra("BRANCH", exchangePoint.getJSONObject("branch").toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    };

    /**
     * EventBus delivers this when the advert closes. Registration happens in onCreate and ends in
     * onDestroy. Navigation waits for this event rather than acting in onResult directly.
     */
    public void onEvent(AdDismiss adDismiss) {
        Log.i("AD DISMISSED", "");
        navigateToOTP();
    }

    /**
     * Registration is checked before booking, so the OTP screen wins if both flags are set. When
     * success is false, as after a failed booking, the advert closes and the screen stays as it
     * is.
     */
    private void navigateToOTP() {
        if (success && registerPhone) {
            setIntentData();
        } else if (success && bookRate) {
            // The booking path dismisses the stored dialog before leaving. The confirm-number and
            // manual-approval dialogs are held in local variables, not in this field.
            if (dialog != null) dialog.dismiss();
            navigateBookingDetails();
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    /**
     * With charges, the target is floored to a whole unit and the source worked back from it:
     * amount 100 at rate 3.335 gives 333.5, so to 333 and from 99.85. Without charges, the source
     * is ceiled: amount 100 at rate 3.3 gives 30.30, so from 31 and to 102.3.
     */
    private  JSONObject getCalculatedAmount(double amount,double rate,boolean withCharges)
    {
        double fromAmt,toAmt;
        JSONObject ret = new JSONObject();

        if (withCharges) {
            toAmt = Math.floor(amount*rate);
            fromAmt = toAmt / rate;
        } else {
            fromAmt = Math.ceil(amount/rate);
            toAmt = fromAmt* rate;
        }

        try {
            ret.put("from_amount", fromAmt);
            ret.put("to_amount", toAmt);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Builds the outlet header, the rate and booking blocks and the review list. It is called from
     * onCreate and again by the verify_rate handler after a rate change. Each call attaches a new
     * book listener, creates a new review adapter and requests the reviews again.
     */
    private void setupView() {

        try {

            JSONObject branchDetails = exchangePoint.getJSONObject("branch");

            TextView outletMessage = (TextView) findViewById(R.id.message);
            TextView scaleRateText = (TextView) findViewById(R.id.conversion_percent);
            TextView outlet = (TextView) findViewById(R.id.lbl_outlet_nm);
            outlet.setText(branchDetails.getString("name"));
            TextView rateExp = (TextView) findViewById(R.id.rate_valid_lbl);
            TextView phone = (TextView) findViewById(R.id.lbl_outlet_phone);
            phone.setText(branchDetails.getString("telephone"));
            TextView distance = (TextView) findViewById(R.id.lbl_outlet_dist);
            // The distance shown is parsed from the branch JSON string, not taken from the
            // distance value passed in the holder.
            distance.setText(String.format(getResources().getString(R.string.distance_list_view), Double.parseDouble(branchDetails.getString("distance"))));
            outletRatingBar = (RatingBar) findViewById(R.id.rating_img);
            outletPictureView = (OutletPictureView) findViewById(R.id.outlet_img);
            LinearLayout buyBlock = (LinearLayout) findViewById(R.id.buy_block);
            LinearLayout sellBlock = (LinearLayout) findViewById(R.id.book_now_block);
            LinearLayout lastBookedBlock = (LinearLayout) findViewById(R.id.last_booked_block);

            if (withRate) {
                sellBlock.setVisibility(View.VISIBLE);
                buyBlock.setVisibility(View.VISIBLE);
                TextView buy = (TextView) findViewById(R.id.from_cur_buy);
                TextView sell = (TextView) findViewById(R.id.to_cur_buy);
                final TextView bookButton = (TextView) findViewById(R.id.book_now);
                TextView lastBooked = (TextView) findViewById(R.id.last_booked);
                TextView validityTime = (TextView) findViewById(R.id.validity_time);

                // Discounts are first read as a string and parsed. If that fails they are read
                // directly as an array, the form the verify_rate handler stores.
                JSONArray discounts = null;
                try {
                    String discountString = exchangePoint.getString("discounts");
                    discounts = new JSONArray(discountString);
                } catch (Exception e) {
                    discounts = exchangePoint.getJSONArray("discounts");
                }
                JSONObject calculated = null;
                JSONObject convertedAmounts = null;


                // When the user holds the amount, amt is the source amount and the rate is
                // calculated with the flag set to true.
                if (is_haveAmount) {
                    try {
                        calculated = Util.getCalculatedRate(exchangePoint, discounts, exchangePoint.getDouble("rate"), true, amt);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // With MYR as the source, the foreign target is floored and the MYR amount
                    // worked back from it. fromAmount is parsed back from the two-decimal text so
                    // the stored value matches what is shown. A foreign source is shown and stored
                    // rounded to a whole number.
                    if (exchangePoint.getJSONObject("from").getString("shortCode").equalsIgnoreCase("MYR")) {
                        convertedAmounts = getCalculatedAmount(amt,exchangePoint.getDouble("rate"),true);
                        buy.setText(String.format("%s %s", exchangePoint.getJSONObject("from").getString("shortCode"), new DecimalFormat("#0.00").format(convertedAmounts.getDouble("from_amount"))));
                        fromAmount = Double.parseDouble(new DecimalFormat("#0.00").format(convertedAmounts.getDouble("from_amount")));
                    } else {
                        buy.setText(String.format("%s %s", exchangePoint.getJSONObject("from").getString("shortCode"), Math.round(amt)));
                        fromAmount = Math.round(amt);
                    }

                    // An MYR target shows the calculation's totalAmount to two decimals. A foreign
                    // target uses the floored to_amount, rounded.
                    if (exchangePoint.getJSONObject("to").getString("shortCode").equalsIgnoreCase("MYR")) {
                        sell.setText(String.format("%s %s", exchangePoint.getJSONObject("to").getString("shortCode"), new DecimalFormat("#0.00").format(calculated.getDouble("totalAmount"))));
                        toAmount = calculated.getDouble("totalAmount");
                    } else {
                        // convertedAmounts is only filled in the MYR branch above. This path relies
                        // on "from" being MYR whenever "to" is not.
                        sell.setText(String.format("%s %s", exchangePoint.getJSONObject("to").getString("shortCode"), Math.round(convertedAmounts.getDouble("to_amount"))));
                        toAmount = Math.round(convertedAmounts.getDouble("to_amount"));

                    }
                    collectionTime = calculated.getString("finalGettingTime");
                    collectionDateTime = calculated.getLong("finalGettingDateTime");

                    validityTime.setText(collectionTime);
                    // The button label depends on whether the calculated rate included a discount.
                    if (calculated.getBoolean("isDiscountPrice")) {
                        bookButton.setText(getResources().getString(R.string.lock_this_special_rate));
                    }else{
                        bookButton.setText(getResources().getString(R.string.lock_this_rate));
                    }
                    finalRate = calculated.getDouble("finalRate");
                    validity = calculated.getInt("validity");
                } else {

                    // Here amt is the amount the user wants to receive, so the rate is calculated
                    // with the flag set to false.
                    try {
                        calculated = Util.getCalculatedRate(exchangePoint, discounts, exchangePoint.getDouble("rate"), false, amt);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // With MYR as the target, the foreign source is ceiled: 100 MYR wanted at rate
                    // 3.3 needs 31 units, which gives back 102.30 MYR. toAmount is parsed from the
                    // formatted text so it matches the display.
                    if (exchangePoint.getJSONObject("to").getString("shortCode").equalsIgnoreCase("MYR")) {
                        convertedAmounts = getCalculatedAmount(amt,exchangePoint.getDouble("rate"),false);
                        sell.setText(String.format("%s %s", exchangePoint.getJSONObject("to").getString("shortCode"), new DecimalFormat("#0.00").format(convertedAmounts.getDouble("to_amount"))));
                        toAmount = Double.parseDouble(new DecimalFormat("#0.00").format(convertedAmounts.getDouble("to_amount")));
                    } else {
                        sell.setText(String.format("%s %s", exchangePoint.getJSONObject("to").getString("shortCode"), Math.round(amt)));
                        toAmount = Math.round(amt);
                    }

                    if (exchangePoint.getJSONObject("from").getString("shortCode").equalsIgnoreCase("MYR")) {
                        // The "@@##" pattern shows two to four significant digits. For example,
                        // 1234.56 is shown as 1235, while fromAmount keeps the unrounded total.
                        buy.setText(String.format("%s %s", exchangePoint.getJSONObject("from").getString("shortCode"), new DecimalFormat("@@##").format(calculated.getDouble("totalAmount"))));
                        fromAmount = calculated.getDouble("totalAmount");
                    } else {
                        // Same pairing rule as the other branch. convertedAmounts is filled only when
                        // "to" is MYR, so "from" is read here only when "to" was MYR.
                        buy.setText(String.format("%s %s", exchangePoint.getJSONObject("from").getString("shortCode"), Math.round(convertedAmounts.getDouble("from_amount"))));
                        fromAmount = Math.round(convertedAmounts.getDouble("from_amount"));
                    }


                    collectionTime = calculated.getString("finalGettingTime");
                    collectionDateTime = calculated.getLong("finalGettingDateTime");

                    validityTime.setText(collectionTime);
                    if (calculated.getBoolean("isDiscountPrice")) {
                        bookButton.setText(getResources().getString(R.string.lock_this_special_rate));
                    }else{
                        bookButton.setText(getResources().getString(R.string.lock_this_rate));
                    }
                    finalRate = calculated.getDouble("finalRate");
                    validity = calculated.getInt("validity");
                }

                // loadData also reads fromCurrency, to decide whether the booking rate is sent
                // inverted.
                fromCurrency = exchangePoint.getJSONObject("from").getString("shortCode");

                // finalAmt is always the foreign-currency side. When the user holds MYR it is the
                // target. When the user holds foreign currency it is amt. When the user wants
                // foreign currency it is amt. When the user wants MYR it is the source. The limits
                // below are checked against this amount.
                double finalAmt = 0.0;
                if (is_haveAmount) {
                    finalAmt = (fromCurrency.equals("MYR")) ? toAmount : amt;
                } else {
                    finalAmt = (fromCurrency.equals("MYR")) ? amt : fromAmount;
                }


                // Shows the rate per scale units, inverted when the amount is the wanted side. For
                // example, finalRate 0.25 with scale 100 shows 25.0000 in the first case and
                // 400.0000 in the second.
                if (is_haveAmount) {
                    DecimalFormat decimalFormatFin = new DecimalFormat("0.0000");
                    scaleRateText.setText(decimalFormatFin.format(finalRate * exchangePoint.getInt("scale")));

                } else {
                    DecimalFormat decimalFormatRate = new DecimalFormat("0.0000");
                    scaleRateText.setText(decimalFormatRate.format((1 / finalRate) * exchangePoint.getInt("scale")));

                }

                // Booking limits
                try {
                    // A missing or empty max or approval value falls back to Double.MAX_VALUE,
                    // which removes that bound.
                    JSONObject limits = exchangePoint.getJSONObject("limit");
                    double max = (!limits.isNull("max") && limits.getString("max").length() > 0) ? (Double.parseDouble(limits.getString("max"))) : Double.MAX_VALUE;
                    double min = (!limits.isNull("min") && limits.getString("min").length() > 0) ? (Double.parseDouble(limits.getString("min"))) : Double.MIN_VALUE;
                    double forceManualApprovalLimit = (!limits.isNull("approval") && limits.getString("approval").length() > 0) ? (Double.parseDouble(limits.getString("approval"))) : Double.MAX_VALUE;

                    // Out-of-range amounts hide the book button and show the outlet message.
                    // In-range amounts at or above the approval limit switch to manual approval.
                    // For example, with max 5000 and approval 3000, 4000 needs approval and 6000
                    // cannot be booked.
                    if (finalAmt > max || finalAmt < min) {
                        bookButton.setEnabled(false);
                       bookButton.setVisibility(View.GONE);
                       outletMessage.setVisibility(View.VISIBLE);
                        rateExp.setVisibility(View.GONE);
                        validityTime.setVisibility(View.GONE);
                    } else if(finalAmt >= forceManualApprovalLimit) {
                        manualApproval = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                bookButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This guard drops repeat taps while a check is pending. It is cleared
                        // when verify_rate answers, on the manual-approval path, and when the tap
                        // stops at the login or no-connection message.
                        if (!bookNowClicked) {
                            bookNowClicked = true;


                            // The checks run in order: connection, then login, then either the
                            // rate check or manual approval. Each stop that shows a message clears
                            // the guard so the user can tap again.
                            if (Util.isInternetAvailable(context)) {
                                if (verifyLogin()) {
                                    if (!manualApproval) {
                                        // verify_rate fetches the outlet's current rate. Its
                                        // answer either rebuilds the view and reports the change,
                                        // or continues to bookNow.
                                        RestClient client = new RestClient("verify_rate", restClientListener);
                                        try {
                                            client.branchDetails(exchangePoint.getJSONObject("branch").getString("id"), exchangePoint.getJSONObject("from").getString("shortCode"), exchangePoint.getJSONObject("to").getString("shortCode"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        bookNowClicked = false;
                                        // Manual approval skips the rate check. The booking data
                                        // is captured when the book button is tapped, and OK then
                                        // leads to phone registration or to the confirm-number
                                        // dialog.
                                        final CustomDialog dialog = new CustomDialog(context, "manual_approval");
                                        dialog.show();
                                        final JSONObject data= loadData();
                                        TextView ok = (TextView) dialog.findViewById(R.id.ok_button);
                                        ok.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (! PreferenceData.getPrefPhoneVerified(context)) {
                                                    Intent intent = new Intent(context, RegisterPhone.class);
                                                    IntentDataHolder holder = IntentDataHolder.getInstance();
                                                    holder.clear();
                                                    holder.putData("data", data.toString());
                                                    // loadData adds alertGuid only when it is non-null,
                                                    // because putting a null value removes the key. So
                                                    // this is true only for bookings that come from an
                                                    // alert.
                                                    if(data.has("alertGuid")) {
                                                        holder.putData("from_alert", true);
                                                        try {
                                                            holder.putData("alert_guid", data.getString("alertGuid"));
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    else holder.putData("from_alert", false);
                                                    context.startActivity(intent);
                                                } else confirmNumber();
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                } else bookNowClicked = false;
                            } else {
                                bookNowClicked = false;
                                Util.showMessageBox(context, getResources().getString(R.string.no_internet_connection));
                            }

                        }
                    }
                });

                // An outlet that does not allow booking hides the booking controls and says so,
                // whatever the limit check decided.
                if (exchangePoint.getInt("allowBooking") == 0) {
                    rateExp.setVisibility(View.GONE);
                    validityTime.setVisibility(View.GONE);
                    TextView button = (TextView) findViewById(R.id.book_now);
                    button.setVisibility(View.GONE);
                    outletMessage.setVisibility(View.VISIBLE);
                    outletMessage.setText(R.string.no_bookings);
                }

                if (exchangePoint.getInt("offer") == 1) {
                    LinearLayout offerLayout = (LinearLayout) findViewById(R.id.offer);
                    offerLayout.setVisibility(View.VISIBLE);
                }

                // Only the entry whose dow matches today's Calendar.DAY_OF_WEEK value (1 for
                // Sunday through 7 for Saturday) is used. A closed day, or a time outside its
                // hours, hides booking and shows the closed message. If no entry matches, the
                // booking controls stay as they are.
                JSONArray openHours = exchangePoint.getJSONArray("openingHours");
                TextView button = (TextView) findViewById(R.id.book_now);

                int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

                for (int i = 0; i < openHours.length(); i++) {

                    if (openHours.getJSONObject(i).getInt("dow") == dow) {

                        if (openHours.getJSONObject(i).getBoolean("isOpen")) {
                            if (!Util.isOutletOpen(openHours.getJSONObject(i).getString("fromTime"), openHours.getJSONObject(i).getString("toTime"))) {
                                rateExp.setVisibility(View.GONE);
                                validityTime.setVisibility(View.GONE);
                                button.setVisibility(View.GONE);
                                outletMessage.setVisibility(View.VISIBLE);
                                outletMessage.setText(R.string.closed_now);

                            }
                        } else {
                            rateExp.setVisibility(View.GONE);
                            validityTime.setVisibility(View.GONE);
                            button.setVisibility(View.GONE);
                            outletMessage.setVisibility(View.VISIBLE);
                            outletMessage.setText(R.string.closed_now);
                        }
                    }
                }
            } else {
                // Without rates, the buy, book and last-booked blocks are hidden, and only the
                // outlet details and reviews are shown.
                sellBlock.setVisibility(View.GONE);
                buyBlock.setVisibility(View.GONE);
                lastBookedBlock.setVisibility(View.GONE);
            }

            // A new adapter is set on every setupView call. It reads the shared review list, so
            // the rows fill in when allReviewValue arrives.
            reviewListView = (ListView) findViewById(R.id.review_list);
            reviewRateAdapter= new ReviewRateAdapter();
            reviewListView.setAdapter(reviewRateAdapter);
            reviewListView.setOnItemClickListener(reviewItem);
            TextView address = (TextView) findViewById(R.id.lbl_address);
            address.setText(Util.branchAddress(branchDetails));
            noReviewtextView = (TextView)findViewById(R.id.no_review_text);



            // Both review requests use the integer branch id as a string. Their answers arrive in
            // the two onResult overloads.
            RestClient client = new RestClient("get_rating_summary", OutletDetails.this);
            client.getReviewsSummary(String.valueOf(branchDetails.getInt("id")));

            client = new RestClient("get_all_reviews", OutletDetails.this);
            client.getAllReviews(String.valueOf(branchDetails.getInt("id")), String.valueOf(0), String.valueOf(3), this);






        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Reached only after verify_rate confirms the rate has not changed. It takes a fresh snapshot
     * into details. An unverified phone goes to RegisterPhone with the snapshot, location and
     * alert data in the holder. A verified phone goes straight to the confirm-number dialog.
     */
    private void bookNow() {
        try {
            Log.i("DATA", loadData().toString());
            details = loadData();
            if (!PreferenceData.getPrefPhoneVerified(context)) {
                Intent registerPhoneIntent = new Intent(context, RegisterPhone.class);
                IntentDataHolder holder = IntentDataHolder.getInstance();
                holder.clear();
                holder.putData("location",location);
                holder.putData("data", details.toString());
                if (fromAlert) {
                    holder.putData("from_alert",true);
                    holder.putData("alert_guid", alertGuid);
                }else{
                    holder.putData("from_alert",false);
                }

                startActivity(registerPhoneIntent);
            } else {
                confirmNumber();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the user to confirm or change the stored phone number before booking. "Same" books
     * straight away with the stored number. "Update" registers the new number, and the OTP screen
     * opens once the advert closes.
     */
    private void confirmNumber() {

        final CustomDialog dialog = new CustomDialog(context, "confirm_number");
        dialog.show();

        // Dismissing the dialog clears both guards, so the dialog works again the next time it is
        // opened.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sameClicked = false;
                updateClicked = false;
            }
        });
        pinCode = (EditText) dialog.findViewById(R.id.pincode);
        phone = (EditText) dialog.findViewById(R.id.phone_number);
        same = (TextView) dialog.findViewById(R.id.same_btn);
        update = (TextView) dialog.findViewById(R.id.update_btn);
        // The update button starts disabled and greyed out. Only an edit to one of the two fields
        // enables it again.
        update.setEnabled(false);
        setDisabledColor();
        final String countryCodeTemp = PreferenceData.getPrefCountryCode(context);
        final String phoneTemp = PreferenceData.getPrefPhoneNumber(context);
        // The fields are filled before the watchers are attached, so the prefill does not enable
        // the update button.
        pinCode.setText(countryCodeTemp);
        phone.setText(phoneTemp);
        pinCode.addTextChangedListener(phoneNumberEdit);
        phone.addTextChangedListener(phoneNumberEdit);
        same.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button disables itself on the tap. setBooking enables it again right after
                // sending the request, while sameClicked keeps blocking repeats until book_rate
                // answers or the dialog closes.
                same.setEnabled(false);
                if (!sameClicked) {
                    sameClicked = true;
                    setBooking();
                }
            }
        });
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!updateClicked) {
                    updateClicked = true;
                    phoneNumber = phone.getText().toString();
                    countryCode = pinCode.getText().toString();
                    if (countryCode.length() > 0) {
                        // An unchanged code and number send nothing. updateClicked stays true, so
                        // further taps are ignored until an edit or a dismiss clears it.
                        if (PhoneNumberUtils.compare(context, countryCode, countryCodeTemp) && PhoneNumberUtils.compare(context, phoneNumber, phoneTemp)) {
                            update.setEnabled(false);
                            setDisabledColor();
                        } else {
                            // Only numbers of 6 to 13 characters are sent, so "12345" gets the
                            // invalid-number toast. The request sends the country code and number
                            // joined by a space, and the answer arrives under register_phone.
                            if (phoneNumber.length() >= 6 && phoneNumber.length() <= 13) {
                                update.setEnabled(false);
                                setDisabledColor();
                                advertisement.displayAdvert(getResources().getString(R.string.msg_before_otp), 3000);
                                RestClient client = new RestClient("register_phone", restClientListener);
                                client.registerPhone(countryCode + " " + phoneNumber,context);
                                update.setEnabled(true);
                            } else {
                                update.setEnabled(true);
                                updateClicked = false;
                                removeDisabledColor();
                                Toast.makeText(context, getResources().getString(R.string.enter_valid_phone_number), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // An empty country code gives a toast and clears the guard, so the user
                        // can correct it and tap again.
                        updateClicked = false;
                        Toast.makeText(context, getResources().getString(R.string.enter_valid_country_code), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Tints the update button's background grey by multiplying, so it looks disabled.
     * removeDisabledColor clears the tint.
     */
    private void setDisabledColor() {
        update.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.light_gray), PorterDuff.Mode.MULTIPLY);
    }

    private void removeDisabledColor() {
        update.getBackground().setColorFilter(null);
    }

    /**
     * Sends the booking with the values saved in details. The manual-approval path reaches the
     * confirm-number dialog without calling bookNow, which is why details may still be null here
     * and is loaded first.
     */
    private void setBooking() {
        advertisement.displayAdvert(getResources().getString(R.string.msg_booking), 3000);
        RestClient client = new RestClient("book_rate", restClientListener);
        try {
            if (details == null) details = loadData();
            client.bookRate(context, details.getDouble("rate"), details.getDouble("fromAmount"), details.getDouble("toAmount"), details.getString("fromCurrency"), details.getString("toCurrency"), details.getInt("branchId"), details.getLong("collectionDateTime"), details.getInt("duration"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        same.setEnabled(true);
    }

    /**
     * Gathers everything the booking and the later screens need into one object. It depends on
     * setupView having set fromCurrency, finalRate, the amounts and the collection values, and on
     * a location having been passed in.
     */
    private JSONObject loadData() {
        JSONObject ret = new JSONObject();

        try {
            // When paying in MYR the booking rate is the inverse of finalRate. For example,
            // finalRate 0.25 is sent as 4.0.
            ret.put("rate", (fromCurrency.equals("MYR") ? Double.valueOf(1 / finalRate) : finalRate));
            ret.put("scale",exchangePoint.getInt("scale"));
            ret.put("fromCurrency", fromCurrency);
            ret.put("toCurrency", exchangePoint.getJSONObject("to").getString("shortCode"));
            ret.put("branchId",exchangePoint.getJSONObject("branch").getInt("id"));
            ret.put("collectionDateTime", collectionDateTime);
            ret.put("collectionTime",collectionTime);
            ret.put("finalRate",finalRate);
            ret.put("exchangePoint", exchangePoint);
            ret.put("fromAmount", fromAmount);
            ret.put("toAmount", toAmount);
            ret.put("distance", distance);
            ret.put("location",location);
            ret.put("iHave", is_haveAmount);
            ret.put("duration", validity);
            ret.put("latitude",location.getLatitude());
            ret.put("longitude", location.getLongitude());
            if (fromAlert) {
                ret.put("alertGuid",alertGuid);
            } else {
                // Putting null removes the key, so has("alertGuid") later tells alert bookings
                // apart from others.
                ret.put("alertGuid", null);
            }

            ret.put("test","test1");

        } catch (JSONException e) {
            e.printStackTrace();
        }



        return ret;
    }

    /**
     * Today's dates show the time, yesterday's show "Yesterday", and older dates show month and
     * day. Because year and day of year are compared together, 31 December still counts as
     * yesterday on 1 January.
     */
    private void setDate(Date date, TextView view) {
        Log.i("Date", date.toString());
        Calendar today = Calendar.getInstance();
        Calendar givenDay = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        today.setTime(today.getTime());
        givenDay.setTime(date);
        boolean isToday = today.get(Calendar.YEAR) == givenDay.get(Calendar.YEAR) &&
                today.get(Calendar.DAY_OF_YEAR) == givenDay.get(Calendar.DAY_OF_YEAR);
        boolean isYesterday = yesterday.get(Calendar.YEAR) == givenDay.get(Calendar.YEAR) &&
                yesterday.get(Calendar.DAY_OF_YEAR) == givenDay.get(Calendar.DAY_OF_YEAR);
        if (isToday) {
            view.setText(Util.getTime(date));
        } else if (isYesterday) {
            view.setText("Yesterday");
        } else {
            view.setText(Util.getMonthDate(date));
        }

    }

    /**
     * Returns true only for a logged-in user. Otherwise it opens the login dialog and returns
     * false, so the book tap stops there. The callback manager is created once and then reused for
     * later dialogs.
     */
    private boolean verifyLogin() {


        if (PreferenceData.getUserLoggedInStatus(context)) {
            return true;
        }else{

            if (callbackManager == null) {
                callbackManager = CallbackManager.Factory.create();
            }
            CustomDialog dialog = new CustomDialog(OutletDetails.this, "login_booking", callbackManager);
            dialog.show();
        }
        return false;


    }

    /**
     * Calls at once when permission code 8 is already granted. Otherwise it requests it, and
     * onRequestPermissionsResult calls the outlet when that code comes back granted.
     */
    private void setUpCallControls() {
        LinearLayout callLayout = (LinearLayout) findViewById(R.id.call_outlet);
        callLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Util.isPermissionsGranted(context, 8)) {
                    callOutlet();
                } else {
                    Util.requestPermissions(context, 8);
                }
            }
        });

    }

    /**
     * Asks for confirmation before dialling. The Call button records a tracking event and starts
     * ACTION_CALL with a tel: URI. CALL_PHONE is checked again at that point and the call is
     * skipped if it is missing.
     */
    private void callOutlet() {

        try {
            final JSONObject branch = exchangePoint.getJSONObject("branch");
            new AlertDialog.Builder(this).setMessage(String.format("Dial %s at %s ?",branch.getString("name"),branch.getString("telephone"))).setPositiveButton(getResources().getString(R.string.call), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Util.triggerTrackingEvent(OutletDetails.this, "Dialed Outlet's Telephone", String.valueOf(branch.getInt("id")));
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        Log.i("CALLING", branch.getString("telephone"));
                        intent.setData(Uri.parse("tel:" + branch.getString("telephone")));
                        if (ActivityCompat.checkSelfPermission(OutletDetails.this.context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) return;
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }).setNegativeButton(getResources().getString(R.string.dont_call), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            }).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Empties the bundle after the superclass fills it, so a recreated instance restores no view
     * or fragment state from it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.clear();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, and only request code 8 leads to a call.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 8) {
                callOutlet();
            }
        }
    }

    /**
     * forBuy chooses "BUY" or "SELL" for EditRate. The rate passed is the outlet's base rate from
     * exchangePoint, not the discounted finalRate.
     */
    private void showEditRateView(Boolean forBuy) {
        Intent i = new Intent(this, EditRate.class);
        // EditRate reads its input from the shared holder, not from Intent extras.
        IntentDataHolder holder = IntentDataHolder.getInstance();
        holder.clear();
        try {
            holder.putData("Branch", exchangePoint.getJSONObject("branch").toString());
            holder.putData("scaleFactor", scaleFactor);
            holder.putData("fromCurrency", exchangePoint.getJSONObject("from").getString("shortCode"));
            holder.putData("rate", exchangePoint.getDouble("rate"));
            holder.putData("toCurrency", exchangePoint.getJSONObject("to").getString("shortCode"));

            if (forBuy) {
                holder.putData("type", "BUY");

            } else {
                holder.putData("type", "SELL");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        startActivity(i);

    }

    /**
     * Opens a maps URL with the outlet as the destination. If the coordinates cannot be read, lat
     * and lon stay 0 and that point is used. Without a connection it shows a message instead.
     */
    private void getDirection() {

        LinearLayout gdLayout = (LinearLayout) findViewById(R.id.get_directions);
        gdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (Util.isInternetAvailable(context)) {

                    double lat = 0;
                    double lon = 0;

                    try {
                        JSONObject branch = exchangePoint.getJSONObject("branch");
                        lat = Double.parseDouble(branch.getString("latitude"));
                        lon = Double.parseDouble(branch.getString("longitude"));
                        Util.triggerTrackingEvent(OutletDetails.this, "Directions Button Clicked (Outlet Details)", String.valueOf(branch.getInt("id")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    // The pattern "%1f,%2f" prints both values with six decimals, so 3.1 becomes
                    // "3.100000".
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("http://maps.google.com/maps?daddr=%1f,%2f", lat, lon)));
                    startActivity(mapIntent);
                } else {
                    Util.showMessageBox(context, getResources().getString(R.string.no_internet_connection));
                }

            }
        });
    }


    /**
     * Opens the Feedback screen with the branch JSON as an extra and records a tracking event. The
     * button is shown only for outlets known to be booked.
     */
    private void writeReview(){
        final Context context = this;
        reviewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, Feedback.class);

                try {
                    JSONObject branch = exchangePoint.getJSONObject("branch");
                    i.putExtra("BRANCH", exchangePoint.getJSONObject("branch").toString());
                    Util.triggerTrackingEvent(OutletDetails.this, "Opened Write a Review Screen", String.valueOf(branch.getInt("id")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                startActivity(i);
            }
        });
    }

    /**
     * The button starts hidden and is shown by the get_all_reviews handler only when there are
     * more than two reviews. It passes the full review list as a JSON string.
     */
    private void viewReviews(){
        viewReviewsBtn = (TextView)findViewById(R.id.viewReviews);
        viewReviewsBtn.setVisibility(View.GONE);
        final Context context = this;
        viewReviewsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, ReviewList.class);
                try {
                    i.putExtra("BRANCH",exchangePoint.getJSONObject("branch").toString());
                    i.putExtra("AllReviews",getAllReview().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                startActivity(i);
            }
        });
    }

    /**
     * Tapping a row switches its text between the collapsed line count and no limit, then resizes
     * the list to fit.
     */
    private AdapterView.OnItemClickListener reviewItem = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            TextView text = (TextView)view.findViewById(R.id.review_list_text);
            boolean collapsed = (text.getMaxLines() == MAX_LINE_COUNT);
            text.setMaxLines((collapsed ? Integer.MAX_VALUE : MAX_LINE_COUNT));
            reviewListView.requestLayout();
            resizeListView();

        }

        // After 10 ms on the timer thread, it posts back to the UI thread to measure the list
        // height again, giving the changed row time to lay out first.
        private void resizeListView(){
            //update the adapterView after the list view item expanded/collapsed
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Util.setListViewHeightBasedOnChildren(reviewListView);
                        }
                    });
                }
            }, 10);
        }
    };

    /**
     * The Flurry session is opened in onStart and closed in onStop, so each visible period of the
     * screen is one session.
     */
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Shows at most two reviews, in the order of allReviewValue. Rows are built from each review's
     * JSON.
     */
    public class ReviewRateAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns 0 until the reviews arrive, and then at most 2. For example, five reviews
            // give two rows.
            if(OutletDetails.this.getAllReview() != null)
                return Math.min(2, OutletDetails.this.getAllReview().size());
            return 0;
        }

        @Override
        public Object getItem(int position) {
            try {
                return OutletDetails.this.getAllReview().get(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their inflated layout and typeface. Only the content is refilled
            // below.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.outlet_review_item, null);
                Util.setViewTypeface((ViewGroup)convertView, OutletDetails.this);
            }
            try {
                JSONObject reviewJson = (JSONObject) getItem(position);
                TextView userName = (TextView)convertView.findViewById(R.id.user_id);
                ProfilePictureView selectionProfilePic = (ProfilePictureView)convertView.findViewById(R.id.selection_profile_pic);
                // The profile picture uses the first non-empty id in this order: Facebook, then
                // Twitter, then Google. A review without a member shows the anonymous label and no
                // picture.
                if(reviewJson.has("member")){
                    JSONObject member = reviewJson.getJSONObject("member");
                    String facebookId = member.getString("facebookid");
                    String googleId  = member.getString("googleid");
                    String twitterId = member.getString("twitterid");
                    Log.i("Facebook", facebookId);
                        if (facebookId != null && facebookId.length() > 0) {
                            Log.i("Facebook", facebookId);
                            selectionProfilePic.setProfileId(facebookId);
                        } else if (twitterId != null && twitterId.length() > 0) {
                            try {
                                // A Twitter id that does not parse as a long is caught, and no
                                // picture is set for that row.
                                long twitterUserId = Long.valueOf(twitterId);
                                selectionProfilePic.setTwitterId(twitterUserId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (googleId != null && googleId.length() > 0) {
                            Log.d("googleId", googleId);
                            selectionProfilePic.setGoogleId(googleId);
                        } else {
                            selectionProfilePic.clearImage();
                        }


                    userName.setText(member.getString("name"));
                }else {
                    userName.setText(getResources().getString(R.string.anonymous));
                    selectionProfilePic.clearImage();
                }
                double rating = reviewJson.getDouble("rating");
                String review = reviewJson.getString("reviewText");
                TextView reviewText = (TextView)convertView.findViewById(R.id.review_list_text);
                RatingBar ratingBar = (RatingBar)convertView.findViewById(R.id.review_rating);
                ratingBar.setRating((float)rating);
                // Review text is rendered as HTML, so tags in it are applied rather than shown.
                reviewText.setText(Html.fromHtml(review));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

    }
    /**
     * Stores the review list in reverse of the server's order: [a, b, c] becomes [c, b, a]. No
     * reviews hides the list. One or two hide the no-review text. More than two also show the
     * view-all button.
     */
    @Override
    public void onResult(String name, JSONArray data) {
        if(name.equals("get_all_reviews")){
            try {
                Log.i("REVIEWS", data.toString());
                if (data != null) {
                    List<JSONObject> posts = new ArrayList<>();
                    allReviewValue = new ArrayList<>();
                    for(int i = 0; i < data.length(); i++) posts.add(data.getJSONObject(i));
                    for(int i = posts.size() - 1; i > -1; i--) allReviewValue.add(posts.get(i));
                    reviewRateAdapter.notifyDataSetChanged();
                    // The list height is set from its children, using 125 per row scaled by the
                    // screen density.
                    Util.setListViewHeightBasedOnChildren(reviewListView, 125, scale);
                    if(getAllReview().size() == 0){
                        reviewListView.setVisibility(View.GONE);
                    }else if(getAllReview().size() <=2){
                        noReviewtextView.setVisibility(View.GONE);
                    }else{
                        viewReviewsBtn.setVisibility(View.VISIBLE);
                        noReviewtextView.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles single-object answers by request name. Any name not listed here is ignored.
     */
    @Override
    public void onResult(String name, JSONObject result) {
        switch (name) {

            // Clears the same-button guard whatever the outcome. On success it keeps the answer
            // and closes the advert, whose dismissal calls navigateToOTP and then
            // navigateBookingDetails. It also stores a local Booking if none exists for the
            // returned guid.
            case "book_rate":
                try {
                    sameClicked = false;
                    Log.i("BOOK RATE RESP", result.toString());
                    boolean bookRateSuccess = result.getBoolean("success");
                    if (bookRateSuccess) {
                        success = true;
                        bookRate = true;
                        this.result = result;
                        advertisement.close();
                        Booking booking = Booking.getByUUID(result.getString("guid"));
                        if(booking == null) {
                            // The booking's location is rebuilt from the coordinates saved in
                            // details, not taken from the location field.
                            Location location = new Location("");
                            location.setLatitude(details.getDouble("latitude"));
                            location.setLongitude(details.getDouble("longitude"));
                            if (details.has("alertGuid")) {
                                booking = new Booking(result, details.getDouble("finalRate"), details.getDouble("distance"), location, details.getBoolean("iHave"), details.getString("alertGuid"));
                            } else {
                                booking = new Booking(result, details.getDouble("finalRate"), details.getDouble("distance"), location, details.getBoolean("iHave"), null);
                            }
                            booking.save();
                        }
                        // The tracking event uses the booking's stored values, so a booking that
                        // already existed locally reports its saved figures.
                        JSONObject trackingData = new JSONObject();
                        try {
                            trackingData.put("branchId", booking.branchId);
                            trackingData.put("branchName", booking.branchName);
                            trackingData.put("bookingGuid", booking.bookingGuid);
                            trackingData.put("fromCurrency", booking.fromCurrency);
                            trackingData.put("toCurrency", booking.toCurrency);
                            trackingData.put("rate", booking.rate);
                            trackingData.put("fromAmount", booking.fromAmount);
                            trackingData.put("toAmount", booking.toAmount);
                            trackingData.put("iHave", booking.iHave);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Util.triggerTrackingEvent(context, trackingData, "Booking");
                    } else advertisement.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Recalculates with the server's current rate and discounts. Any difference from
            // finalRate, however small, counts as a change. A change updates exchangePoint,
            // rebuilds the view and shows the rate-changed dialog, so the user must tap again. No
            // change continues to bookNow.
            case "verify_rate":
                Log.i("VERIFY RATE RESP", result.toString());
                try {
                    bookNowClicked = false;
                    JSONObject calculatedNew = Util.getCalculatedRate(exchangePoint, result.getJSONArray("discounts"), result.getDouble("rate"), is_haveAmount, amt);

                    if (calculatedNew.getDouble("finalRate") != finalRate) {
                        exchangePoint.put("rate", result.getDouble("rate"));
                        exchangePoint.put("discounts", result.getJSONArray("discounts"));
                        exchangePoint.put("limit", result.getJSONObject("limit"));
                        exchangePoint.put("offer", result.getInt("offer"));
                        setupView();
                        new CustomDialog(context, "rate_changed").show();
                    } else {
                        bookNow();
                    }

                    System.out.println(calculatedNew);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Only scaleFactor is taken from this answer. It is later passed to EditRate.
            case "get_buy_rate":
                try {
                   scaleFactor = result.getDouble("scaleFactor");
                   Log.i("ScaleFactor", String.valueOf(scaleFactor));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // On success the advert closes, and its dismissal leads through navigateToOTP to
            // setIntentData. On failure updateClicked is cleared so the user can try again after
            // the error toast.
            case "register_phone":
                System.out.println(result);
                try {
                    Log.i("REGISTER PHONE", result.toString());
                    if (result.getBoolean("success")) {
                        success = true;
                        registerPhone = true;
                        advertisement.close();

                    } else {
                        updateClicked = false;
                        advertisement.close();
                        Toast.makeText(context, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // The average arrives as a string and is parsed to a float for the rating bar.
            case "get_rating_summary":
                if(result != null){
                    try {
                        outletRatingBar.setRating(Float.parseFloat(result.getString("average")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // The view and the local save run on the UI thread. This request is sent only when a
            // stored branch was found, so branch is set here.
            case "is_booked":
                Log.i("IS BOOKED", result.toString());
                try {
                    if(result.getBoolean("bookedstatus")){
                        OutletDetails.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                reviewBtn.setVisibility(View.VISIBLE);
                                branch.booked = true;
                                branch.save();
                            }
                        });

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // The URL is lowercased before the suffix check, so only addresses ending in jpg, jpeg
            // or png are loaded.
            case "branch_details":
                if(result.has("image")){
                    try {
                        String imageUrl = result.getString("image").toLowerCase();
                        if(imageUrl.endsWith("jpg") || imageUrl.endsWith("jpeg") || imageUrl.endsWith("png"))
                            outletPictureView.setImageUrl(imageUrl);
                        Log.i("IMAGE",imageUrl);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    Log.i("HAGGLE",result.getString("isHaggle"));
                    result.getBoolean("isHaggle");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

        }
    }

    /**
     * Runs after a successful booking once the advert closes. It marks the outlet as booked in
     * local storage if it was not stored yet. It then fills the holder from the book_rate answer
     * and details, finishes this activity and opens the confirmation.
     */
    private void navigateBookingDetails() {
        try {

            JSONObject branch = details.getJSONObject("exchangePoint").getJSONObject("branch");
            if (Branch.getByBranchId(String.valueOf(branch.getInt("id"))) == null){
                Branch bookedBranch = Branch.fromJson(branch);
                bookedBranch.booked = true;
                bookedBranch.save();
            }

            // The holder is cleared so that BookingConfirmation sees only these keys. myBookings
            // false sets the arrival route to this screen.
            IntentDataHolder intentDataHolder = IntentDataHolder.getInstance();
            intentDataHolder.clear();
            intentDataHolder.putData("branch_name", result.getJSONObject("branch").getString("name"));
            intentDataHolder.putData("scale", details.getInt("scale"));
            intentDataHolder.putData("fromCurr", result.getJSONObject("fromCurrency").getString("shortCode"));
            intentDataHolder.putData("toCurr", result.getJSONObject("toCurrency").getString("shortCode"));
            intentDataHolder.putData("rate", details.getDouble("finalRate"));
            intentDataHolder.putData("fromAmount", result.getDouble("fromAmount"));
            intentDataHolder.putData("toAmount", result.getDouble("toAmount"));
            intentDataHolder.putData("lat", Double.parseDouble(branch.getString("latitude")));
            intentDataHolder.putData("lng", Double.parseDouble(branch.getString("longitude")));
            intentDataHolder.putData("booking_code", result.getString("bookingCode"));
            intentDataHolder.putData("telephone", branch.getString("telephone"));
            // Branch id for tracking
            intentDataHolder.putData("branch_id", String.valueOf(branch.getInt("id")));
            intentDataHolder.putData("branch_distance",String.valueOf(branch.getString("distance")));
            intentDataHolder.putData("collection_by",result.getString("collectionBy"));
            intentDataHolder.putData("booking_guid",result.getString("guid"));
            intentDataHolder.putData("myBookings", false);

            Intent intent = new Intent(context, BookingConfirmation.class);
            context.finish();
            context.startActivity(intent);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Opens OTP with the booking snapshot and the number typed in the confirm dialog. Unlike the
     * booking path, these go as Intent extras rather than through the holder.
     */
    private void setIntentData() {
        try {
            if (details == null) details = loadData();

            Intent intent = new Intent(context, OTP.class);
            intent.putExtra("data", details.toString());
            intent.putExtra("phoneNumber", phoneNumber);
            intent.putExtra("countryCode", countryCode);
            // As with loadData, the key is present only for bookings that come from an alert, so
            // other bookings pass from_alert as false.
            if (details.has("alertGuid")) {
                intent.putExtra("from_alert", true);
                intent.putExtra("alert_guid", details.getString("alertGuid"));
            } else {
                intent.putExtra("from_alert", false);
            }
            context.finish();
            context.startActivity(intent);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any result for the share code records the engagement, whatever the result code. All results
     * also go to the login callback manager once one has been created.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SHARE_OUTLET_DETAILS)
            Apptentive.engage(this, "shared_outlet_details");

        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

}
