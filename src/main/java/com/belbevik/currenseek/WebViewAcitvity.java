/*
 * Hosts the online payment page for one booking in a WebView and turns the page's JavaScript
 * reports into saved Payment and Booking records. onCreate loads the booking named by the
 * "booking_guid" extra, and setupView builds the page URL, loads it and registers WebAppInterface
 * as the "Android" bridge. getTransactionDetails updates or creates the Payment, saves both
 * records and posts a PaymentStatusEvent. success, done and retry then open feedback, close the
 * screen or reload it. The last reported status decides what the back button and back key do, and
 * pageUrl, kept current by the WebViewClient, gates every bridge call.
 */
package com.belbevik.currenseek;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbevik.currenseek.custom.BaseActivity;
import com.belbevik.currenseek.custom.CustomDialog;
import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.event.PaymentStatusEvent;
import com.belbevik.currenseek.model.Booking;
import com.belbevik.currenseek.model.Payment;
import com.belbevik.currenseek.util.RestClient;
import com.belbevik.currenseek.util.Util;

import de.greenrobot.event.EventBus;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RestClientListener only so it can be handed to RestClient when a cancel is sent; both
 * result callbacks just log or ignore the reply.
 */
public class WebViewAcitvity extends BaseActivity implements RestClientListener {
    private static final String base_url = "https://partner.appvendor.example/admin/payment/booking";
    private static final String TAG = "WEB VIEW";
    private Payment payment;
    private Booking booking;
    private Activity context;
    private boolean backenabled = true;
    /**
     * Sent to the payment page as the retry query parameter; setupView sets it to 1 once the
     * booking is failed or cancelled, and nothing here sets it back to 0.
     */
    private int retry = 0;
    /**
     * Last paymentStatus string the page reported, such as "PI", "PS" or "PF"; it stays null until
     * the first report, and while it is null back closes the screen directly.
     */
    private String status = null;
    private ImageView backBtn;
    /**
     * Written by the WebViewClient on the UI thread and read by the bridge on another thread,
     * hence volatile.
     */
    private volatile String pageUrl;

    /**
     * Methods exposed to page scripts as window.Android; the WebView calls them off the UI thread,
     * so any view work is posted with runOnUiThread.
     */
    private class WebAppInterface {
        final Context mContext;

        WebAppInterface(Context mContext) {
            this.mContext = mContext;
        }

        @JavascriptInterface
        public void getTransactionDetails(String post) {
            // Ignores the call while the WebView shows a page whose scheme or host differs from
            // the payment site.
            if (!onPaymentPage()) return;
            Log.i(TAG, post);

            try {
                // Needs a JSON object with paymentStatus and transactionId; bad JSON or a missing
                // key throws JSONException, which is printed, and nothing is saved.
                JSONObject transaction = new JSONObject(post);

                status = transaction.getString("paymentStatus");
                final String transactionId = transaction.getString("transactionId");
                System.out.println("Transaction Id " + transactionId);
                System.out.println("Status " + status);

                // Payment status: 2 initiated, 3 success, 4 failed; booking status: 7 initiated, 8 success, 9 failed
                switch (status) {
                    case "PI":
                        Log.i("PAYMENT", "INITIATED");
                        if (!Util.isInternetAvailable(context)) {
                            Util.showMessageBox(context, getResources().getString(R.string.no_internet_connection));
                        }
                        // Looks for a stored payment with this transaction id, so a repeated
                        // report updates that record.
                        WebViewAcitvity.this.payment = Payment.getPaymentByTransactionId(transactionId);
                        if (WebViewAcitvity.this.payment == null) {
                            Payment newPayment = new Payment();
                            newPayment.transactionId = transactionId;
                            newPayment.status = Payment.PAYMENT_INITIATED;
                            newPayment.createdOn = Util.getCurrentDate();
                            newPayment.lastUpdatedOn = Util.getCurrentDate();
                            // The booking moves to initiated only when no payment existed yet for
                            // this transaction.
                            booking.status = Booking.PAYMENT_INITIATED;
                            WebViewAcitvity.this.payment = newPayment;
                        } else {
                            WebViewAcitvity.this.payment.transactionId = transactionId;
                            WebViewAcitvity.this.payment.status = Payment.PAYMENT_INITIATED;
                            WebViewAcitvity.this.payment.lastUpdatedOn = Util.getCurrentDate();
                        }
                        break;
                    case "PS":
                        Log.i("PAYMENT", "SUCCESS");
                        // A success or failure is final, so the back button is hidden; the view
                        // may only be changed on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                backBtn.setVisibility(View.GONE);
                            }
                        });
                        WebViewAcitvity.this.payment = Payment.getPaymentByTransactionId(transactionId);
                        if (WebViewAcitvity.this.payment != null) {
                            WebViewAcitvity.this.payment.status = Payment.PAYMENT_SUCCESS;
                            WebViewAcitvity.this.payment.lastUpdatedOn = Util.getCurrentDate();
                        } else {
                            Payment newPayment = new Payment();
                            newPayment.transactionId = transactionId;
                            newPayment.status = Payment.PAYMENT_SUCCESS;
                            newPayment.createdOn = Util.getCurrentDate();
                            newPayment.lastUpdatedOn = Util.getCurrentDate();
                            WebViewAcitvity.this.payment = newPayment;
                        }
                        // Success is written to the booking whether or not a payment was found,
                        // and the booking is also marked confirmed.
                        booking.status = Booking.PAYMENT_SUCCESS;
                        booking.confirmed = true;

                        break;
                    case "PF":
                        Log.i("PAYMENT JS", "FAILED");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                backBtn.setVisibility(View.GONE);
                            }
                        });
                        WebViewAcitvity.this.payment = Payment.getPaymentByTransactionId(transactionId);
                        if (WebViewAcitvity.this.payment != null) {
                            WebViewAcitvity.this.payment.status = Payment.PAYMENT_FAILED;
                            WebViewAcitvity.this.payment.lastUpdatedOn = Util.getCurrentDate();
                            // Only an existing payment takes the failure reason; if "reason" is
                            // absent, JSONException skips every save below.
                            WebViewAcitvity.this.payment.reason = transaction.getString("reason");
                            booking.status = Booking.PAYMENT_FAILED;
                        } else {
                            Payment newPayment = new Payment();
                            newPayment.transactionId = transactionId;
                            newPayment.status = Payment.PAYMENT_FAILED;
                            newPayment.createdOn = Util.getCurrentDate();
                            newPayment.lastUpdatedOn = Util.getCurrentDate();
                            booking.status = Booking.PAYMENT_FAILED;
                            WebViewAcitvity.this.payment = newPayment;
                        }

                        break;
                }

                // Optional fields are copied only when present; an unrecognised status skips the
                // switch, and these fields go onto whatever payment the activity already holds.
                if (transaction.has("FpxTransactionId"))
                    WebViewAcitvity.this.payment.fpxId = transaction.getString("FpxTransactionId");
                if (transaction.has("bankName"))
                    WebViewAcitvity.this.payment.bankName = transaction.getString("bankName");
                if (transaction.has("transactionTime")) {
                    try {
                        // A transactionTime that Util.parseDate cannot read is printed and left
                        // unset, and the saves still run.
                        WebViewAcitvity.this.payment.transactionTime = Util.parseDate(transaction.getString("transactionTime"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // The payment is saved before the booking. The event carries the raw status code,
                // so listeners receive PI, PS or PF exactly as the page sent it.
                WebViewAcitvity.this.payment.booking = booking;
                WebViewAcitvity.this.payment.lastUpdatedOn = Util.getCurrentDate();
                WebViewAcitvity.this.payment.save();
                WebViewAcitvity.this.booking.paymentMode = Booking.PAYMENT_MODE_ONLINE;
                WebViewAcitvity.this.booking.lastUpdatedOn = Util.getCurrentDate();
                WebViewAcitvity.this.booking.save();

                EventBus.getDefault().post(new PaymentStatusEvent(booking.bookingGuid, status));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void success() {
            if (!onPaymentPage()) return;
            Log.i(TAG, "SUCCESS");
            // finish only schedules the close, so the feedback screen still starts from this
            // activity with the same booking guid.
            WebViewAcitvity.this.finish();
            Intent feedbackActivity = new Intent(WebViewAcitvity.this, Feedback.class);
            feedbackActivity.putExtra("booking_guid", booking.bookingGuid);
            startActivity(feedbackActivity);
        }

        @JavascriptInterface
        public void done() {
            if (!onPaymentPage()) return;
            Log.i(TAG, "DONE CLICKED");
            WebViewAcitvity.this.finish();
        }

        @JavascriptInterface
        public void retry() {
            if (!onPaymentPage()) return;
            Log.i(TAG, "RETRY CLICKED");
            // setupView rebuilds the URL from the booking object that getTransactionDetails
            // updated in place, so after a failure the reload carries retry=1.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setupView();
                }
            });

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);
        this.context = this;
        // Assumes the intent has extras; the guid picks the booking that every later save writes
        // to.
        String bookingId = getIntent().getExtras().getString("booking_guid");
        booking = Booking.getByUUID(bookingId);
        setupView();

    }

    private void setupView() {
        final WebView webView = (WebView) findViewById(R.id.webview);
        WebSettings wbSettings = webView.getSettings();
        wbSettings.setJavaScriptEnabled(true);
        String bookingId = getIntent().getExtras().getString("booking_guid");
        // KitKat and later draw the WebView on a hardware layer; older versions use a software
        // layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Booking status 9 = payment failed, 10 = payment cancelled
        if (booking.status == Booking.PAYMENT_FAILED || booking.status == Booking.PAYMENT_CANCELED)
            retry = 1;
        pageUrl = String.format("%s/%s/pay?emailId=%s&retry=%d", base_url, bookingId, PreferenceData.getPrefUserEnteredEmail(this), retry);
        webView.loadUrl(pageUrl);
        // Each setupView call, retry included, registers a new interface under the same name
        // "Android", replacing the earlier one.
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");

        backBtn = (ImageView) findViewById(R.id.back_button);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After PS or PF the button does nothing, because it is hidden as well. Any other
                // status asks for cancel confirmation, and with no status yet the screen closes.
                if (status != null) {
                    if (!status.equalsIgnoreCase("PS") && !status.equalsIgnoreCase("PF"))
                        backClicked();
                } else
                    finish();
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            //If you will not use this method url links are open in new browser not in webview
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The listed help and terms pages open in an outside app through ACTION_VIEW; any
                // other link stays inside this WebView.
                if (url != null && url.equalsIgnoreCase("https://www.appvendor.example/faq/")
                        || url.equalsIgnoreCase("http://www.myclear.org.my/fpx/security-availability.html")
                        || url.equalsIgnoreCase("https://www.mepsfpx.com.my/FPXMain/termsAndConditions.jsp") || url.equalsIgnoreCase("http://www.myclear.org.my/personal-fpx.html")) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                view.loadUrl(url);
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Records each page as it starts loading, so onPaymentPage checks the page that is
                // actually showing.
                pageUrl = url;
            }
        });

    }

    /** Only pages of the payment site that this screen opens may use the bridge. */
    private boolean onPaymentPage() {
        // String.valueOf turns a null pageUrl into "null", which parses with no scheme, so the
        // check fails. An https page on the payment host passes, while an http page on the same
        // host fails on the scheme.
        Uri page = Uri.parse(String.valueOf(pageUrl));
        Uri paymentSite = Uri.parse(base_url);
        return paymentSite.getScheme().equalsIgnoreCase(page.getScheme()) && paymentSite.getAuthority().equalsIgnoreCase(page.getAuthority());
    }

    @Override
    public void onResult(String Tag, JSONObject result) throws JSONException {
        Log.i(TAG, result.toString());
    }

    @Override
    public void onResult(String Tag, JSONArray result) {

    }

    /**
     * Asks before cancelling. On yes, a known payment and its booking are marked cancelled, saved,
     * posted with status "PC" and reported to the server. With no payment, the dialog just closes
     * the screen.
     */
    private void backClicked() {
        Log.i("PAYMENT", "USER CANCELED");
        final CustomDialog dialog = new CustomDialog(this, "transaction_cancel_warning");
        dialog.show();
        TextView yes = dialog.findViewById(R.id.yes);
        TextView no = dialog.findViewById(R.id.no);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (payment != null) {
                    // Payment status 5 = cancelled, booking status 10 = payment cancelled
                    payment.status = Payment.PAYMENT_CANCELED;
                    payment.lastUpdatedOn = Util.getCurrentDate();
                    payment.reason = getResources().getString(R.string.transaction_canceled_by_user);

                    booking.status = Booking.PAYMENT_CANCELED;
                    booking.lastUpdatedOn = Util.getCurrentDate();

                    payment.save();
                    booking.save();
                    EventBus.getDefault().post(new PaymentStatusEvent(booking.bookingGuid, "PC"));
                }

                // The client is always built, but the cancel request goes out only when a payment,
                // and so a transaction id, is known.
                RestClient client = new RestClient("cancel_payment", WebViewAcitvity.this);
                if (payment != null)
                    client.cancelOnlinePayment(booking.bookingGuid, payment.transactionId, WebViewAcitvity.this);
                dialog.dismiss();
                finish();
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Matches the back button: a final PS or PF result closes, other statuses ask to cancel,
        // and no status closes.
        if (status != null) {
            if (status.equalsIgnoreCase("PS") || status.equalsIgnoreCase("PF"))
                finish();
            else
                backClicked();
        } else
            finish();
    }
}
