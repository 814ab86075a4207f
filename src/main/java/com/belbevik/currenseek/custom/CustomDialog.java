/*
 * Builds one dialog class that serves many small screens in the app, chosen by a type string given
 * to the constructor. Each constructor stores the host activity, the type and the inputs that type
 * needs. onCreate picks the layout by comparing the type case-insensitively and calls the matching
 * setup method to fill and wire the views. Server replies come back through onResult, keyed by
 * tag. For "book_rate" and "register_phone", a success only sets flags and closes the
 * advertisement; the next screen (booking confirmation or OTP) is opened later, when an AdDismiss
 * event reaches onEvent on the EventBus.
 */
package com.belbevik.currenseek.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.plus.PlusShare;
import com.belbevik.currenseek.AddAlert;
import com.belbevik.currenseek.Advertisement;
import com.belbevik.currenseek.BookingConfirmation;
import com.belbevik.currenseek.MainActivity;
import com.belbevik.currenseek.OTP;
import com.belbevik.currenseek.OutletsActivity;
import com.belbevik.currenseek.PreferenceData;
import com.belbevik.currenseek.PrivacyPolicy;
import com.belbevik.currenseek.R;
import com.belbevik.currenseek.event.AdDismiss;
import com.belbevik.currenseek.event.BookingCancelation;
import com.belbevik.currenseek.model.Alert;
import com.belbevik.currenseek.model.Booking;
import com.belbevik.currenseek.model.Branch;
import com.belbevik.currenseek.model.Notification;
import com.belbevik.currenseek.util.IntentDataHolder;
import com.belbevik.currenseek.util.LoginHelper;
import com.belbevik.currenseek.util.RestClient;
import com.belbevik.currenseek.util.Util;

import de.greenrobot.event.EventBus;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Fields are filled only by the constructor that matches the dialog type, and the rest keep their
 * defaults (null, false or 0). A setup method may therefore only read fields that its constructor
 * sets.
 */
public class CustomDialog extends Dialog implements android.view.View.OnClickListener, RestClientListener {
    private final Activity  context;
    /**
     * Compared with equalsIgnoreCase in onCreate. A value that matches no branch leaves the dialog
     * with no content view.
     */
    private final String    dialogType;
    private TextView        updateBtn, sameBtn;
    /**
     * success together with registerPhone or bookRate records which server reply succeeded;
     * onEvent reads these flags to choose a follow-up. sameClicked and updateClicked are only
     * reset to false in onResult.
     */
    private boolean sameClicked                     = false,
                    updateClicked                   = false,
                    success                         = false,
                    registerPhone                   = false,
                    bookRate                        = false;
    /**
     * data is the JSON given to the data constructor; book_rate handling, navigateBookingDetails
     * and startOtp read it. result keeps a successful book_rate reply so navigateBookingDetails
     * can read it later.
     */
    private JSONObject      data, result;
    private String          phoneNumber,
                            countryCode;
    private EditText        phone,
                            pinCode;
    /**
     * guid is the UUID used to load a Booking, Notification or Alert, depending on the type.
     * reason is put into the request_declined text.
     */
    private String          reason,
                            guid,
                            from_curr,
                            to_curr;
    private ShareDialog shareDialog;
    private Location        location;
    private Fragment        fragment;
    /**
     * Set to this in onCreate, so the RestClient made in cancelBooking reports back to onResult in
     * this dialog.
     */
    private RestClientListener restClientListener;
    /**
     * Created in onCreate for the host activity, and closed in onResult when book_rate and
     * register_phone replies arrive.
     */
    private Advertisement advertisement;
    private CallbackManager callbackManager;
    /**
     * Kept as a field so onResult can enable it again after a failed cancellation.
     */
    private TextView        confirm;
    /**
     * amount, dist and i_have are passed unchanged to AddAlert as extras in setupAddAlert.
     */
    private double amount, dist;
    private boolean i_have;

    // Re-enables the update button as soon as the phone number is edited
    private final TextWatcher phoneNumberEdit = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            updateBtn.setEnabled(true);
            removeDisabledColor();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    /**
     * Sets only the activity and the type. Types whose setup reads guid, data, reason or
     * callbackManager need one of the other constructors.
     */
    public CustomDialog(Activity context, String dialogType) {
        super(context);
        this.context = context;
        this.dialogType = dialogType;
    }

    /**
     * callbackManager receives the Facebook login and share callbacks registered in setupLogin and
     * shareApp.
     */
    public CustomDialog(Activity context, String dialogType, CallbackManager callbackManager) {
        super(context);
        this.context = context;
        this.dialogType = dialogType;
        this.callbackManager = callbackManager;
    }

    /**
     * Supplies the guid that offer, delete_alert and cancel_booking use to look up their stored
     * record.
     */
    public CustomDialog(Activity context, String dialogType, String guid) {
        super(context);
        this.context = context;
        this.dialogType = dialogType;
        this.guid = guid;
    }

    /**
     * The request_declined dialog needs both values: the reason for its text and the guid for its
     * booking lookup.
     */
    public CustomDialog(Activity context, String dialogType, String guid, String reason) {
        super(context);
        this.context = context;
        this.dialogType = dialogType;
        this.guid = guid;
        this.reason = reason;
    }

    /**
     * The JSON stored here feeds book_rate handling, navigateBookingDetails and startOtp.
     */
    public CustomDialog(Activity context, String dialogType, JSONObject data) {
        super(context);
        this.context = context;
        this.dialogType = dialogType;
        this.data = data;
    }

    /**
     * Carries the search inputs that setupAddAlert passes on to AddAlert when the user confirms a
     * trip name.
     */
    public CustomDialog(Activity context, String dialogType, boolean i_have, double amount, double distance, String from_curr, String to_curr, Location location) {
        super(context);
        this.context = context;
        this.dialogType = dialogType;
        this.i_have = i_have;
        this.amount = amount;
        this.dist = distance;
        this.from_curr = from_curr;
        this.to_curr = to_curr;
        this.location = location;
    }

    /**
     * With a fragment set, setupLogin gives it to the Facebook LoginButton so the login is started
     * from that fragment.
     */
    public CustomDialog(OutletsActivity context, String dialogType, CallbackManager callbackManager, Fragment fragment) {
        super(context);
        this.context = context;
        this.dialogType = dialogType;
        this.callbackManager = callbackManager;
        this.fragment = fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both objects are created before the layout is chosen, because onResult reads them and
        // they must exist before any request reply arrives.
        advertisement = new Advertisement(context);
        restClientListener = this;
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Registration lets onEvent(AdDismiss) receive events. The isRegistered check is needed
        // because EventBus throws if the same subscriber registers twice.
        if(!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
        // Types with no setup call here (error, set_location, manual_approval, confirm_number,
        // rate_changed and others) only inflate their layout; nothing in this class wires their
        // views.
        if (dialogType.equalsIgnoreCase("error")) {
            setContentView(R.layout.custom_dialog_error);

        } else if (dialogType.equalsIgnoreCase("warning")) {
            setContentView(R.layout.custom_dialog_warning);
            setupWarning();

        } else if (dialogType.equalsIgnoreCase("add_alert")) {
            setContentView(R.layout.custom_dialog_add_alert);
            setupAddAlert();

        } else if (dialogType.equalsIgnoreCase("login_alert")) {
            setContentView(R.layout.custom_dialog_login);
            setupLogin(context.getString(R.string.login_required_for_alert));

        } else if (dialogType.equalsIgnoreCase("login_alert_webview")) {
            setContentView(R.layout.custom_dialog_login);
            setupLogin(context.getString(R.string.login_required_to_webView));

        } else if (dialogType.equalsIgnoreCase("login_booking_view")) {
            setContentView(R.layout.custom_dialog_login);
            setupLogin(context.getString(R.string.login_required_to_view_bookings));

        } else if (dialogType.equalsIgnoreCase("login_booking")) {
            setContentView(R.layout.custom_dialog_login);
            setupLogin(context.getString(R.string.login_required_for_booking));

        } else if (dialogType.equalsIgnoreCase("set_location")) {
            setContentView(R.layout.custom_dialog_set_location);

        } else if (dialogType.equalsIgnoreCase("cancel_booking")) {
            setContentView(R.layout.cancel_booking);
            cancelBooking();

        } else if (dialogType.equalsIgnoreCase("manual_approval")) {
            setContentView(R.layout.large_amount);



        } else if (dialogType.equalsIgnoreCase("request_declined")) {
            setContentView(R.layout.request_declined);
            requestDeclined();
        } else if (dialogType.equalsIgnoreCase("confirm_number")) {
            setContentView(R.layout.update_phone_number);

        }else if (dialogType.equalsIgnoreCase("rate_changed")) {
            setContentView(R.layout.custom_dialog_rate_changed);
        } else if (dialogType.equalsIgnoreCase("delete_alert")) {
            setContentView(R.layout.custom_dialog_alert_delete);
            alertDelete();
        } else if (dialogType.equalsIgnoreCase("share_app")) {
            setContentView(R.layout.custom_dialog_share_app);
            shareApp();
        } else if (dialogType.equalsIgnoreCase("offer")) {
            setContentView(R.layout.custom_dialog_offer);
            offer();
        } else if (dialogType.equalsIgnoreCase("loc_warning")) {
            setContentView(R.layout.custom_dialog_loc_warning);
        } else if (dialogType.equalsIgnoreCase("disclaimer")) {
            setContentView(R.layout.custom_dialog_disclaimer);
        } else if (dialogType.equalsIgnoreCase("transaction_details")) {
            setContentView(R.layout.custom_dialog_transaction_details);
        } else if (dialogType.equalsIgnoreCase("ads")) {
            setContentView(R.layout.custom_dialog_ads);
            // The ads window is sized to the screen minus 30dp in width and 100dp in height. For
            // example, density 2.0 on a 1080x1920 screen gives 1080-60=1020 by 1920-200=1720
            // pixels.
            float density = context.getResources().getDisplayMetrics().density;
            DisplayMetrics metrics= new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int height = metrics.heightPixels;
            int width = metrics.widthPixels;

            getWindow().setLayout(width-(int)(30.0*density),height-(int)(100.0*density));

            // The back key and outside touches do not close this dialog, so it only closes from
            // code, for example from onEvent when an AdDismiss event arrives.
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        } else if (dialogType.equalsIgnoreCase("email_prompt")) {
            setContentView(R.layout.custom_dialog_email);



        } else if (dialogType.equalsIgnoreCase("transaction_cancel_warning")) {
            setContentView(R.layout.custom_dialog_cancel_transaction);
        } else if (dialogType.equalsIgnoreCase("pi_warning")) {
            setContentView(R.layout.custom_dialog_pi_warning);
        } else if(dialogType.equalsIgnoreCase("payment_success")){
            setContentView(R.layout.custom_dialog_payment_success);
        }
    }

    /**
     * A shown dialog is registered for AdDismiss again (onCreate registers it on its first show
     * only); a dismissed one is taken off the bus, so that it and its activity are let go.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Sets up the view in case of declining a request
     */
    private void requestDeclined() {
        TextView requestDeclined = (TextView) findViewById(R.id.declined_reason);
        // The decline reason fills the %s slot of the request_declined string.
        requestDeclined.setText(String.format(context.getResources().getString(R.string.request_declined), reason));
        TextView yes = (TextView) findViewById(R.id.yes_btn);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored booking decides the retry target. With a saved latitude,
                // OutletsActivity is opened with the original search; without one, MainActivity is
                // opened and the dialog is dismissed.
                Booking booking = Booking.getByUUID(guid);
                if (booking.latitude != null) {
                    Intent intent = new Intent(context, OutletsActivity.class);
                    Location location = new Location("");
                    location.setLatitude(booking.latitude);
                    location.setLongitude(booking.longitude);
                    // The stored distance is multiplied by 1000 before it is passed on. For
                    // example, 2.5 becomes 2500.0.
                    intent.putExtra("DISTANCE", booking.distance * 1000);
                    intent.putExtra("SEL_LOC", location);
                    // When the user held the amount, the currencies keep their stored order.
                    // Otherwise the wanted amount is sent and the currencies are swapped: a
                    // booking stored as USD to EUR goes out with FROM_CUR EUR and TO_CUR USD.
                    if(booking.iHave)
                    {
                        intent.putExtra("HAVE_AMOUNT", booking.fromAmount);
                        intent.putExtra("FROM_CUR", booking.fromCurrency);
                        intent.putExtra("TO_CUR", booking.toCurrency);
                    }
                    else
                    {
                        intent.putExtra("WANT_AMOUNT", booking.toAmount);
                        intent.putExtra("FROM_CUR", booking.toCurrency);
                        intent.putExtra("TO_CUR", booking.fromCurrency);
                    }
                    // Unlike the other branch, this one leaves the dialog showing.
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, MainActivity.class);
                    context.startActivity(intent);
                    dismiss();
                }
            }
        });
        TextView noBtn = (TextView) findViewById(R.id.no_btn);
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Sets up the view in case of offer
     */
    private void offer() {
        // Opening the offer marks its notification as read and saves it, before any view is
        // filled.
        Notification notification = Notification.getByUUID(guid);
        notification.readStatus = true;
        notification.save();
        TextView  title = (TextView) findViewById(R.id.offer_title),
                description = (TextView) findViewById(R.id.offer_description),
                link = (TextView) findViewById(R.id.offer_link);
        ImageView image = (ImageView) findViewById(R.id.offer_image);
        // The image is fetched only when the URL is non-null, non-empty and not the literal text
        // "null". Otherwise the image view is hidden.
        if (notification.imageUrl != null && notification.imageUrl.length() > 0 && !notification.imageUrl.equalsIgnoreCase("null")) {
            image.setVisibility(View.VISIBLE);
            // The image is read on a thread of its own, as the main thread may not use the
            // network, and set on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = null;
                    try {
                        URL url = new URL(notification.imageUrl);
                        bitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The result is copied to a final variable so the inner Runnable can use it. A
                    // failed download leaves it null, and setImageBitmap(null) then clears the
                    // image.
                    final Bitmap loaded = bitmap;
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            image.setImageBitmap(loaded);
                        }
                    });
                }
            }).start();
        } else {
            image.setVisibility(View.GONE);
        }
        title.setText(notification.title);
        description.setText(notification.description);
        // The link only appears if it is non-empty. It is shown as an HTML anchor with
        // LinkMovementMethod, so tapping "learn more" follows the href.
        if (notification.link.length() > 0) {
            link.setVisibility(View.VISIBLE);
            link.setClickable(true);
            link.setMovementMethod(LinkMovementMethod.getInstance());
            String text = String.format("<a href='%s'> %s </a>", notification.link, context.getResources().getString(R.string.learn_more));
            link.setText(Html.fromHtml(text));
        } else {
            link.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the view in case of share app
     */
    private void shareApp() {

        // Gets the LoginHelper singleton and points it at this activity; the Twitter branch below
        // uses it to get a Twitter instance.
        final LoginHelper loginHelper = LoginHelper.getInstance();
        loginHelper.setContext(context);
        ShareButton facebook = (ShareButton) findViewById(R.id.facebook);
        LinearLayout twitter = (LinearLayout) findViewById(R.id.twitter),
                     googlePlus = (LinearLayout) findViewById(R.id.gplus);
        shareDialog = new ShareDialog(context);
        // Any Facebook share outcome (success, cancel or error) closes the dialog. The isShowing
        // check skips dismiss if the dialog was already closed when the callback arrives.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                if (isShowing()) {
                    dismiss();
                }
            }

            @Override
            public void onCancel() {
                if (isShowing()) {
                    dismiss();
                }
            }

            @Override
            public void onError(FacebookException error) {
                if (isShowing()) {
                    dismiss();
                }
            }
        });
        // Share content is attached only when the Facebook share dialog can show link content.
        // Otherwise the button has no content set.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(context.getResources().getString(R.string.share_facebook_url)))
                    .setQuote(context.getResources().getString(R.string.share_facebook_desc))
                    .build();
            facebook.setShareContent(linkContent);
        }
        twitter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.i("SHARE APP", "TWITTER");
                // Twitter's calls go over the network, which the main thread may not use, so they
                // run on a thread of their own; the toasts are shown on the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AccessToken accessToken = PreferenceData.getTwitterAccessToken(context);
                        if (accessToken != null) {
                            Twitter twitter = loginHelper.getTwitterInstance();
                            twitter.setOAuthAccessToken(accessToken);
                            try {
                                twitter.updateStatus(String.format(context.getResources().getString(R.string.share_app_twitter), PreferenceData.getUserBasedShareURL(context)));
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, R.string.twitter_post, Toast.LENGTH_LONG).show();
                                    }
                                });
                            } catch (TwitterException e) {
                                Log.i("Test", e.getMessage());
                                // Only a "Status is a duplicate" failure shows a toast to the
                                // user; other Twitter errors are just logged.
                                if (e.getMessage().contains("Status is a duplicate")) {
                                    context.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, context.getResources().getString(R.string.duplicate_post), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                e.printStackTrace();
                            }
                        } else {
                            ConfigurationBuilder cb = new ConfigurationBuilder();
                            cb.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
                            cb.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");

                            Configuration twitterConf = cb.build();

                            TwitterFactory twitterFactory = new TwitterFactory(twitterConf);
                            CurrencySaveApplication application = (CurrencySaveApplication) context.getApplicationContext();
                            // The Twitter instance and the request token are stored on the
                            // application object, so they outlive this dialog and the worker
                            // thread.
                            application.setTwitter(twitterFactory.getInstance());

                            try {
                                // get request token.
                                RequestToken requestToken = application.getTwitter().getOAuthRequestToken("oauth://currenseekpost");
                                application.setRequestToken(requestToken);
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(application.getRequestToken().getAuthenticationURL())));
                            } catch (TwitterException e) {
                                e.printStackTrace();
                            }
                            Log.i("TWITTER", "Signing into twitter");
                        }
                    }
                }).start();
            }
        });

        // Google+ sharing uses a PlusShare intent with the share description and the user-based
        // share URL.
        googlePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("SHARE APP", "GOOGLEPLUS");
                Intent shareIntent = new PlusShare.Builder(context)
                        .setType("text/plain")
                        .setText(context.getResources().getString(R.string.share_facebook_desc))
                        .setContentUrl(Uri.parse(PreferenceData.getUserBasedShareURL(context)))
                        .getIntent();
                ActivityCompat.startActivity(context, shareIntent, null);
            }
        });
    }

    /**
     * Sets up the view in case of delete alert
     */

    private void alertDelete() {
        // Yes deletes the stored alert and finishes the host activity. Cancel dismisses the dialog
        // and also finishes it, so either choice leaves the screen.
        final Alert alert = Alert.getByUUID(guid);
        String body = String.format(context.getResources().getString(R.string.alert_delete_body), alert.name);
        TextView alertBody = (TextView) findViewById(R.id.alert_body);
        alertBody.setText(body);
        TextView yes = (TextView) findViewById(R.id.yes),
                cancel = (TextView) findViewById(R.id.cancel);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.delete();
                context.finish();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                context.finish();
            }
        });
    }

    /**
     * Needs both data (the rate request) and result (a successful book_rate reply); only onEvent
     * calls it, after that reply. It clears the shared IntentDataHolder and fills it with the
     * values BookingConfirmation reads. A missing JSON key throws JSONException, which is logged:
     * no navigation happens, and the keys written so far stay in the holder.
     */
    private void navigateBookingDetails() {
        try {
            IntentDataHolder intentDataHolder = IntentDataHolder.getInstance();
            intentDataHolder.clear();
            JSONObject branch = data.getJSONObject("exchangePoint").getJSONObject("branch");
            Branch dbBranch = Branch.getByBranchId(String.valueOf(branch.getInt("id")));
            // A branch that is not stored yet is built from the request JSON, flagged as booked
            // and saved, so a local record exists for the booking.
            if(dbBranch == null)
            {
                dbBranch = Branch.fromJson(branch);
                dbBranch.booked = true;
                dbBranch.save();
            }
            intentDataHolder.putData("branch_name", result.getJSONObject("branch").getString("name"));
            intentDataHolder.putData("fromCurr", result.getJSONObject("fromCurrency").getString("shortCode"));
            intentDataHolder.putData("toCurr", result.getJSONObject("toCurrency").getString("shortCode"));

            intentDataHolder.putData("scale", data.getInt("scale"));
            intentDataHolder.putData("rate", data.getDouble("finalRate"));
            intentDataHolder.putData("fromAmount", result.getDouble("fromAmount"));
            intentDataHolder.putData("toAmount", result.getDouble("toAmount"));

            // Latitude and longitude come as strings in the branch JSON and are parsed to double.
            // A non-numeric value throws NumberFormatException, which the JSONException catch does
            // not handle.
            intentDataHolder.putData("lat", Double.parseDouble(branch.getString("latitude")));
            intentDataHolder.putData("lng", Double.parseDouble(branch.getString("longitude")));
            intentDataHolder.putData("booking_code", result.getString("bookingCode"));
            intentDataHolder.putData("telephone", branch.getString("telephone"));
            intentDataHolder.putData("branch_id", String.valueOf(branch.getInt("id")));
            intentDataHolder.putData("branch_distance", String.valueOf(branch.getString("distance")));
            intentDataHolder.putData("collection_by", result.getString("collectionBy"));
            intentDataHolder.putData("booking_guid", result.getString("guid"));
            intentDataHolder.putData("myBookings", false);

            Intent intent = new Intent(context, BookingConfirmation.class);
            // The host activity is finished before the confirmation screen starts, so going back
            // does not return to it.
            context.finish();
            context.startActivity(intent);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Multiplies the button background by light gray so it looks disabled; removeDisabledColor
     * clears the filter to restore the normal look.
     */
    private void setDisabledColor() {
        updateBtn.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.light_gray), PorterDuff.Mode.MULTIPLY);
    }

    private void removeDisabledColor() {
        updateBtn.getBackground().setColorFilter(null);
    }

    private void setupWarning() {
        // Checking the box stores the "don't show" preference. Unchecking it does not clear the
        // preference again.
        CheckBox checkBox = (CheckBox) findViewById(R.id.show_again);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {
                    PreferenceData.setPrefWarningDontShow(context, true);
                }
            }
        });
    }

    /**
     * textToSet is the reason shown for needing a login. Facebook, Twitter and Google sign-in all
     * hand the work to the LoginHelper singleton.
     */
    private void setupLogin(String textToSet) {
        LoginButton facebook = (LoginButton) findViewById(R.id.img_login_facebook);
        facebook.setReadPermissions(Arrays.asList("email"));
        if (fragment != null) {
            facebook.setFragment(fragment);
        }
        // A Facebook login success closes the dialog and passes the result to LoginHelper. Cancel
        // and error do nothing, so the dialog stays open for another try.
        facebook.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                dismiss();
                LoginHelper loginHelper = LoginHelper.getInstance();
                loginHelper.setContext(context);
                loginHelper.getUserDetailsFbLogin(loginResult);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {

            }
        });
        ImageView twitter = (ImageView) findViewById(R.id.img_login_twitter);
        twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Twitter and Google sign-in run only after Util.isPermissionsGranted(context, 5)
                // passes. Otherwise the same code 5 is used to ask for permissions, and the dialog
                // stays open so the user can tap again.
                if (Util.isPermissionsGranted(context, 5)) {
                    LoginHelper loginHelper = LoginHelper.getInstance();
                    loginHelper.setContext(context);
                    loginHelper.loginUsingTwitter();
                    dismiss();
                } else {
                    Util.requestPermissions(context, 5);
                }
            }
        });
        SignInButton
                mGPlusSignInButton = (SignInButton) findViewById(
                R.id.img_login_gplus);
        Util.setGooglePlusButtonText(mGPlusSignInButton, context.getResources().getString(R.string.login_with_google));
        mGPlusSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Util.isPermissionsGranted(context, 5)) {
                    LoginHelper loginHelper = LoginHelper.getInstance();
                    loginHelper.setContext(context);
                    loginHelper.loginUsingGoogle(context);
                    dismiss();
                } else {
                    Util.requestPermissions(context, 5);
                }
            }
        });
        TextView loginRequiredText = (TextView) findViewById(R.id.login_required_text);
        loginRequiredText.setText(textToSet);
        TextView privacyText = (TextView) findViewById(R.id.privacy_text);
        privacyText.setText(Html.fromHtml(context.getString(R.string.privacy_text_login)));
        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PrivacyPolicy.class);
                context.startActivity(intent);
            }
        });
    }

    private void setupAddAlert() {
        TextView ok = (TextView) findViewById(R.id.cont);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trip name is trimmed before it is checked, so input of only spaces counts as
                // empty and shows the toast.
                String tripName = ((EditText) findViewById(R.id.trip_name)).getText().toString().trim();
                if (tripName.length() > 0) {
                    Intent intent = new Intent(context, AddAlert.class);
                    intent.putExtra("tripName", tripName);
                    intent.putExtra("iHave", i_have);
                    intent.putExtra("amount", amount);
                    intent.putExtra("distance", dist);
                    intent.putExtra("from_curr", from_curr);
                    intent.putExtra("to_curr", to_curr);
                    intent.putExtra("location", location);
                    // newAlert set to true tells AddAlert that it is creating an alert, together
                    // with the search inputs from the alert constructor.
                    intent.putExtra("newAlert", true);
                    context.startActivity(intent);
                    dismiss();
                } else {
                    Toast.makeText(context, R.string.enter_trip_name, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void cancelBooking() {
        confirm = (TextView) findViewById(R.id.confirm_button);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled at once so repeated taps cannot send the cancellation
                // twice. It is enabled again when "Other" has no text, or in onResult when the
                // reply fails.
                confirm.setEnabled(false);
                RadioGroup radioGroup = (RadioGroup) findViewById(R.id.reasons);
                int radioButtonID = radioGroup.getCheckedRadioButtonId();
                RadioButton radioButton = (RadioButton) findViewById(radioButtonID);
                String cancelReason = radioButton.getText().toString();
                RestClient restClient = new RestClient("cancel_booking", restClientListener);
                // For the "Other" option, matched against the radio button's text
                // case-insensitively, the typed reason is sent instead of the label. Empty typed
                // text sends nothing.
                if (cancelReason.equalsIgnoreCase("Other")) {
                    String otherReason = ((EditText) findViewById(R.id.cancel_reason)).getText().toString();
                    if (otherReason.length() > 0) {
                        restClient.cancelBooking(context, otherReason, guid);
                    } else {
                        confirm.setEnabled(true);
                        Toast.makeText(context, context.getResources().getString(R.string.type_a_reason), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    restClient.cancelBooking(context, cancelReason, guid);
                }
            }
        });
    }

    /**
     * EventBus calls this for each AdDismiss posted while the dialog is registered. It always
     * dismisses the dialog, then opens OTP after a successful phone registration, or the booking
     * confirmation after a successful rate booking. Without a success flag, it only dismisses.
     */
    public void onEvent(AdDismiss adDismiss)
    {
        Log.i("AD DISMISSED", "CUSTOM DIALOG");
        dismiss();
        if(success && registerPhone)
        {
            startOtp();
        }
        else if(success && bookRate)
        {
            navigateBookingDetails();
        }
    }

    /**
     * When this dialog is used as a click listener, any click closes it.
     */
    @Override
    public void onClick(View v) {
        dismiss();
    }


    @Override
    public void onResult(String tag, JSONObject result) throws JSONException {
        // Replies are handled by their tag. A JSONException from the cancel_booking case reaches
        // the caller, while the other two cases catch their own.
        switch (tag) {
            case "book_rate":
                try {
                    sameClicked = false;
                    Log.i("BOOK RATE RESP", result.toString());
                    // On success, the flags and the reply are stored for onEvent. A Booking is
                    // saved if none exists yet for the reply's guid. Its rate, distance, location,
                    // iHave and optional alertGuid come from the request JSON in data.
                    if (result.getBoolean("success")) {
                        success = true;
                        bookRate = true;
                        this.result = result;
                        // The advertisement is closed on both success and failure.
                        advertisement.close();
                        Booking booking = Booking.getByUUID(result.getString("guid"));
                        if(booking == null)
                        {
                            Location location = new Location("");
                            location.setLatitude(data.getDouble("latitude"));
                            location.setLongitude(data.getDouble("longitude"));
                            if(data.has("alertGuid"))
                            {
                                booking = new Booking(result, data.getDouble("finalRate"), data.getDouble("distance"), location, data.getBoolean("iHave"),  data.getString("alertGuid"));
                            }
                            else
                            {
                                booking = new Booking(result, data.getDouble("finalRate"), data.getDouble("distance"), location, data.getBoolean("iHave"), null      );
                            }
                            booking.save();
                        }
                        // A summary of the booking is built and sent as a "Booking" tracking
                        // event. A JSONException while building it is logged, and the partial
                        // object is still sent.
                        JSONObject branch = new JSONObject();
                        try {
                            branch.put("branchId", booking.branchId);
                            branch.put("branchName", booking.branchName);
                            branch.put("bookingGuid", booking.bookingGuid);
                            branch.put("fromCurrency", booking.fromCurrency);
                            branch.put("toCurrency", booking.toCurrency);
                            branch.put("rate", booking.rate);
                            branch.put("fromAmount", booking.fromAmount);
                            branch.put("toAmount", booking.toAmount);
                            branch.put("iHave", booking.iHave);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Util.triggerTrackingEvent(context, branch, "Booking");
                    } else {
                        advertisement.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "cancel_booking":
                Log.i("CANCEL BOOKING RESP", result.toString());
                if(result.getBoolean("success"))
                {
                    // On success, the stored booking is marked cancelled and its collection and
                    // update times are stamped. A BookingCancelation event is posted so other
                    // subscribers can update their views, and the dialog is dismissed.
                    Booking booking = Booking.getByUUID(guid);
                    booking.status = Booking.CANCELLED;
                    booking.collectBy = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ssZ").format(Calendar.getInstance().getTime());
                    booking.collectedOn = Util.getCurrentDate();
                    booking.lastUpdatedOn = Util.getCurrentDate();
                    booking.save();
                    EventBus.getDefault().post(new BookingCancelation(guid, booking.collectedOn, booking.lastUpdatedOn));
                    Toast.makeText(context, context.getResources().getString(R.string.booking_cancelled_successfully), Toast.LENGTH_SHORT).show();
                    dismiss();
                }
                else
                {
                    confirm.setEnabled(true);
                    Toast.makeText(context, context.getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
                break;
            case "register_phone":
                // The advertisement is closed before the reply is read. On success, only the flags
                // are set; onEvent then opens OTP.
                advertisement.close();
                try {
                    updateClicked = false;
                    Log.i("REGISTER PHONE", result.toString());
                    if (result.getBoolean("success")) {
                        success = true;
                        registerPhone = true;
                    }
                    else
                    {
                        Toast.makeText(context, context.getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Array replies are not used by this dialog.
     */
    @Override
    public void onResult(String tag, JSONArray result) {

    }

    /**
     * Sends the request JSON as a string along with the phone details. from_alert and alert_guid
     * are set only when the request came from an alert. The host activity is finished before OTP
     * starts.
     */
    private void startOtp()
    {
        try {
            Intent intent = new Intent(context, OTP.class);
            intent.putExtra("data", data.toString());
            intent.putExtra("phoneNumber", phoneNumber);
            intent.putExtra("countryCode", countryCode);
            if(data.has("alertGuid"))
            {
                intent.putExtra("from_alert", true);
                intent.putExtra("alert_guid", data.getString("alertGuid"));
            }
            else
            {
                intent.putExtra("from_alert", false);
            }
            context.finish();
            context.startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
