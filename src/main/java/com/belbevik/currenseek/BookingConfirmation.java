/*
 * Shows one currency-exchange booking and lays out its views according to the booking's status.
 * onCreate reads values placed in IntentDataHolder by the previous screen, loads the stored
 * Booking and its Payment list by GUID, and asks the REST client for fresh details. It also wires
 * click handlers for messages, online payment, cancellation, refresh, directions and calling the
 * branch. Afterwards the EventBus handlers and the REST onResult callback update the same views
 * and the shared booking field as payment, conversation and cancellation events arrive. Between
 * onStart and onStop, the static active and booking_guid fields expose that this screen is showing
 * and for which booking, and the nested adapter renders the payment history under a header row.
 */
package com.belbevik.currenseek;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.belbevik.currenseek.custom.BaseActivity;
import com.belbevik.currenseek.custom.BookingConversationEvent;
import com.belbevik.currenseek.custom.CustomDialog;
import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.event.BookingCancelation;
import com.belbevik.currenseek.event.BookingUpdatedEvent;
import com.belbevik.currenseek.event.PaymentStatusEvent;
import com.belbevik.currenseek.model.Booking;
import com.belbevik.currenseek.model.ChatMessage;
import com.belbevik.currenseek.model.Payment;
import com.belbevik.currenseek.util.IntentDataHolder;
import com.belbevik.currenseek.util.RestClient;
import com.belbevik.currenseek.util.Util;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * The activity is its own RestClientListener, so the reply to the "booking_details" request made
 * in onCreate, and to each refresh, comes back to onResult below.
 */
public class BookingConfirmation extends BaseActivity implements RestClientListener {

    /**
     * Holds this activity as an Activity so the anonymous listeners and dialogs below can pass it
     * wherever a context is needed.
     */
    private Activity context = this;

    /**
     * Filled from IntentDataHolder extras in onCreate, and a missing key leaves the field null.
     * bookingGuid is the key used to load the Booking, to address the REST request, and to tell
     * the message, cancel and compliance screens which booking to work on.
     */
    private String branch_name, booking_code, telephone, branchImage, branch_id, bookingGuid, fromCurr;

    /**
     * Branch coordinates from the extras, used only to build the directions URL in setupView;
     * absent keys leave them at 0.0.
     */
    private double lat, lng;

    /**
     * Set to this screen's bookingGuid in onStart and to an empty string in onStop. Being static,
     * it is one value shared by every instance of this activity.
     */
    public static String booking_guid;

    private TextView fromCurrAmt, rateView, getDirection, numberMessages,
            toCurrAmt, validTime, payOnline, payInfo, statusLbl, rateConfirmed, collectText, userInfoMsg, complianceData;

    private ImageView refresh;

    private LinearLayout transactionDetailsBlock, userWarningMsg;

    /**
     * True only between onStart and onStop of the most recent instance to pass through them.
     */
    public static boolean active;

    private RelativeLayout cancelBooking;

    /**
     * Screen density from the display metrics, multiplied by the 50-per-row figure whenever the
     * transaction list is resized.
     */
    private float scale;

    /**
     * parseFormat reads the collection_by extra, where Z needs a numeric offset such as +0800
     * after the seconds; printFormat renders the times this page shows, without a year.
     */
    private final SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    private final SimpleDateFormat printFormat = new SimpleDateFormat("dd MMM h:mm a");

    /**
     * Payments of the booking, in the order Booking.getTransactions returns them. The adapter and
     * the click listener index it at position - 1 because row 0 is the header, and the
     * PaymentStatusEvent handler replaces the whole list.
     */
    private List<Payment> transactionList = new ArrayList<>();

    /**
     * Opens a transaction_details dialog for the tapped payment and fills its fields and status
     * text from that Payment.
     */
    private final AdapterView.OnItemClickListener transactionItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Position 0 is the header row
            if (position == 0)
                return;

            // Row n maps to index n - 1, so tapping the third row (position 2) opens the second
            // payment in transactionList.
            Payment transaction = transactionList.get(position - 1);

            CustomDialog dialog = new CustomDialog(context, "transaction_details");
            dialog.show();

            TextView transactionId = (TextView) dialog.findViewById(R.id.transaction_id);
            TextView fpxId = (TextView) dialog.findViewById(R.id.fpx_id);
            TextView transactionStatus = (TextView) dialog.findViewById(R.id.transaction_status);
            TextView transactionDate = (TextView) dialog.findViewById(R.id.transaction_date);
            TextView transactionReason = (TextView) dialog.findViewById(R.id.transaction_reason);
            TextView transactionBankName = (TextView) dialog.findViewById(R.id.transaction_bank_name);
            TableRow reasonBlock = (TableRow) dialog.findViewById(R.id.reason_blk);
            TableRow fpxIdRow = (TableRow) dialog.findViewById(R.id.fpx_id_row);

            // The FPX id row appears only for finished payments, success or failure; every other
            // status hides it.
            if (transaction.status != Payment.PAYMENT_SUCCESS && transaction.status != Payment.PAYMENT_FAILED) {
                fpxIdRow.setVisibility(View.GONE);
            } else {
                fpxIdRow.setVisibility(View.VISIBLE);
                fpxId.setText(transaction.fpxId);
            }

            transactionBankName.setText(transaction.bankName);
            transactionId.setText(transaction.transactionId);

            // The reason row is only ever made visible in this listener, never hidden, so for
            // successful or still-initiated payments it keeps the visibility set in the dialog
            // layout.
            if (transaction.status == Payment.PAYMENT_INITIATED) {
                transactionStatus.setText(getResources().getString(R.string.payment_initiated));

                // This measures from the booking's lastUpdatedOn, not the transaction's. Once
                // 600,000 ms (10 minutes) have passed, an initiated payment is shown as cancelled
                // or failed, with an unknown reason. Without a stored update time it stays initiated.
                long difference = booking.lastUpdatedOn == null ? 0 : Util.getCurrentDate().getTime() - booking.lastUpdatedOn.getTime();

                if (difference >= 10 * 60 * 1000) {
                    transactionStatus.setText(getResources().getString(R.string.payment_cancelled_or_failed));
                    reasonBlock.setVisibility(View.VISIBLE);
                    transactionReason.setText(R.string.unknown_state);
                }
            } else if (transaction.status == Payment.PAYMENT_SUCCESS) {
                transactionStatus.setText(getResources().getString(R.string.payment_success));
            } else if (transaction.status == Payment.PAYMENT_FAILED) {
                transactionStatus.setText(getResources().getString(R.string.payment_failed));
                reasonBlock.setVisibility(View.VISIBLE);
                transactionReason.setText(transaction.reason);
            } else if (transaction.status == Payment.PAYMENT_CANCELED) {
                transactionStatus.setText(getResources().getString(R.string.payment_cancelled));
                reasonBlock.setVisibility(View.VISIBLE);
                transactionReason.setText(transaction.reason);
            }

            // The dialog shows the payment's own lastUpdatedOn as an absolute time with the year,
            // while the list row shows the elapsed time instead.
            transactionDate.setText(new SimpleDateFormat("dd MMM yyyy h:mm a").format(transaction.lastUpdatedOn));
        }
    };

    private TransactionHistoryAdapter transactionHistoryAdapter;

    private ListView listView;

    /**
     * Loaded in onCreate from the local store. Its status picks the layout branch in onCreate, and
     * the event handlers and onResult later overwrite its status, amounts and rate in memory.
     */
    private Booking booking;

    /**
     * Created only by the refresh button and dismissed when the booking_details reply arrives; it
     * stays null until the first refresh, which is why onResult checks it.
     */
    private ProgressDialog ringProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booking_confirmation);

        scale = getResources().getDisplayMetrics().density;

        // Registered here and unregistered in onDestroy, so the onEvent handlers below keep
        // receiving events while the activity is stopped but not yet destroyed.
        EventBus.getDefault().register(this);

        // Values come from a shared holder, not from the Intent. Each is read only when present,
        // so missing keys keep the defaults set below: null strings, zero numbers and false.
        IntentDataHolder intentDataHolder = IntentDataHolder.getInstance();

        if (intentDataHolder.hasExtra("branch_name"))
            branch_name = (String) intentDataHolder.getExtra("branch_name");
        if (intentDataHolder.hasExtra("booking_code"))
            booking_code = (String) intentDataHolder.getExtra("booking_code");
        if (intentDataHolder.hasExtra("telephone"))
            telephone = (String) intentDataHolder.getExtra("telephone");
        if (intentDataHolder.hasExtra("branch_img"))
            branchImage = (String) intentDataHolder.getExtra("branch_img");

        String toCurr = null;
        if (intentDataHolder.hasExtra("fromCurr"))
            fromCurr = (String) intentDataHolder.getExtra("fromCurr");
        if (intentDataHolder.hasExtra("toCurr"))
            toCurr = (String) intentDataHolder.getExtra("toCurr");

        double rate = 0.0;
        if (intentDataHolder.hasExtra("rate"))
            rate = (Double) intentDataHolder.getExtra("rate");

        // The scale multiplies the rate for display, and stays 0 when absent, so a rate of 4.2
        // without a scale shows as "0.0000".
        int rateScale = 0;
        if (intentDataHolder.hasExtra("scale"))
            rateScale = (Integer) intentDataHolder.getExtra("scale");

        double fromAmount = 0;
        if (intentDataHolder.hasExtra("fromAmount"))
            fromAmount = (Double) intentDataHolder.getExtra("fromAmount");
        double toAmount = 0.0;
        if (intentDataHolder.hasExtra("toAmount"))
            toAmount = (Double) intentDataHolder.getExtra("toAmount");
        boolean paymentSuccess = false;
        if (intentDataHolder.hasExtra("paymentSuccess"))
            paymentSuccess = (Boolean) intentDataHolder.getExtra("paymentSuccess");

        if (intentDataHolder.hasExtra("booking_guid"))
            bookingGuid = (String) intentDataHolder.getExtra("booking_guid");

        String collectionBy = null;
        if (intentDataHolder.hasExtra("collection_by"))
            collectionBy = (String) intentDataHolder.getExtra("collection_by");

        if (intentDataHolder.hasExtra("lat"))
            lat = (Double) intentDataHolder.getExtra("lat");
        if (intentDataHolder.hasExtra("lng"))
            lng = (Double) intentDataHolder.getExtra("lng");

        // With the paymentSuccess flag set, the success dialog opens on top of the page as soon as
        // it is created.
        if (paymentSuccess) {
            CustomDialog dialog = new CustomDialog(context, "payment_success");
            dialog.show();
        }

        // Everything below reads this booking, so bookingGuid has to name a booking already saved
        // locally.
        booking = Booking.getByUUID(bookingGuid);
        transactionList = booking.getTransactions();

        transactionDetailsBlock = (LinearLayout) findViewById(R.id.transaction_details_blk);

        // With no payments the block keeps its layout visibility; the PaymentStatusEvent handler
        // can reveal it later.
        if (transactionList.size() > 0) {
            transactionDetailsBlock.setVisibility(View.VISIBLE);
        }


        transactionHistoryAdapter = new TransactionHistoryAdapter();
        listView = (ListView) findViewById(R.id.transaction_history);

        listView.setAdapter(transactionHistoryAdapter);
        listView.setOnItemClickListener(transactionItemClickListener);

        // Sizes the list from 50 per row times the screen density. It has to run again whenever
        // the row count changes, as in the PaymentStatusEvent handler.
        Util.setListViewHeightBasedOnChildren(listView, 50f, scale);

        // The same client serves the refresh button below, and each reply arrives in onResult
        // under the booking_details tag.
        final RestClient client = new RestClient("booking_details", this);

        client.getBookingDetails(bookingGuid);

        Date date = null;
        try {
            // A ParseException leaves date null and the field blank. Several status branches below
            // then overwrite this text with another booking time.
            date = parseFormat.parse(collectionBy);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        validTime = (TextView) findViewById(R.id.validity_time);
        if (date != null)
            validTime.setText(printFormat.format(date));
        else validTime.setText("");

        final TextView collectingCenter = (TextView) findViewById(R.id.collecting_center);
        getDirection = (TextView) findViewById(R.id.get_direction);
        TextView headerBookingCode = (TextView) findViewById(R.id.header_booking_code);
        TextView titleBar = (TextView) findViewById(R.id.title_bar);
        collectText = (TextView) findViewById(R.id.collect_text);

        TextView bookingCode = (TextView) findViewById(R.id.booking_code);
        TextView fromCurrView = (TextView) findViewById(R.id.from_cur);
        TextView toCurrView = (TextView) findViewById(R.id.to_cur);
        rateView = (TextView) findViewById(R.id.rate);
        fromCurrAmt = (TextView) findViewById(R.id.from_cur_amt);
        toCurrAmt = (TextView) findViewById(R.id.to_cur_amt);
        refresh = (ImageView) findViewById(R.id.refresh);
        numberMessages = (TextView) findViewById(R.id.number_messages);
        TextView viewMessages = (TextView) findViewById(R.id.view_messages);
        statusLbl = (TextView) findViewById(R.id.status_lbl);
        userInfoMsg = (TextView) findViewById(R.id.kyc_block);
        rateConfirmed = (TextView) findViewById(R.id.rate_confirmed);
        // Starts at 0 messages. The check below and the conversation event replace it with the
        // real count.
        numberMessages.setText(String.format(getResources().getString(R.string.n_messages), 0));

        // Both this link and the alert block open the conversation screen, and only when a
        // connection is available; otherwise they show a no-connection message.
        viewMessages.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Util.isInternetAvailable(context))
                    getBookingConversations();
                else
                    Util.showMessageBox(context,getResources().getString(R.string.no_internet_connection));
            }
        });

        cancelBooking = (RelativeLayout) findViewById(R.id.cancel_booking);
        RelativeLayout alertMoneyChangerBlock = (RelativeLayout) findViewById(R.id.alert_money_changer);
        RelativeLayout footer = (RelativeLayout) findViewById(R.id.footer);
        LinearLayout bookingCodeBlock = (LinearLayout) findViewById(R.id.bookingcode_block);
        LinearLayout collectByBlock = (LinearLayout) findViewById(R.id.collect_by_block);
        LinearLayout collectAtBlock = (LinearLayout) findViewById(R.id.collect_at_block);
        LinearLayout alertBlock = (LinearLayout) findViewById(R.id.alert_block);
        userWarningMsg = (LinearLayout) findViewById(R.id.warning_msg);
        complianceData = (TextView) findViewById(R.id.compliance_data);
        payOnline = (TextView) findViewById(R.id.pay_online);
        payInfo = (TextView) findViewById(R.id.info_text);

        payOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While an earlier payment is still initiated, the user must first accept a
                // warning dialog before starting another. Both paths end in payOnlineNow.
                if (booking.status == Booking.PAYMENT_INITIATED) {
                    CustomDialog dialog = new CustomDialog(context, "pi_warning");
                    dialog.show();

                    TextView agree = (TextView) dialog.findViewById(R.id.agree);
                    agree.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            payOnlineNow();

                            dialog.dismiss();
                        }
                    });

                    TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
                    cancel.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
                else
                    payOnlineNow();

            }
        });

        cancelBooking.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Util.isInternetAvailable(context)) {
                    // Cancellation is offered only with a connection, and the dialog is given this
                    // booking's GUID.
                    CustomDialog dialog = new CustomDialog(context, "cancel_booking", bookingGuid);
                    dialog.show();
                }
                else
                    Util.showMessageBox(context,getResources().getString(R.string.no_internet_connection));
            }
        });

        alertMoneyChangerBlock.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Util.isInternetAvailable(context))
                    getBookingConversations();
                else
                    Util.showMessageBox(context,getResources().getString(R.string.no_internet_connection));
            }
        });

        // The rate-confirmed note is hidden for collected, cancelled and fully paid bookings.
        if (booking.status == Booking.COLLECTED || booking.status == Booking.CANCELLED || booking.status == Booking.PAYMENT_SUCCESS)
            rateConfirmed.setVisibility(View.GONE);

        // The stored count replaces the zero only when at least one message for this booking
        // exists locally.
        if (ChatMessage.getByBookingGuid(bookingGuid) != null) {
            int messageCount = ChatMessage.getMessageCount(bookingGuid);
            System.out.println("messageCount " + messageCount);
            numberMessages.setText(String.format(getResources().getString(R.string.n_messages), messageCount));
        }

        refresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The fourth argument makes the spinner indeterminate. It stays on screen until
                // onResult dismisses it for the booking_details tag.
                ringProgressDialog = ProgressDialog.show(context, getResources().getString(R.string.please_wait), getResources().getString(R.string.refreshing), true);
                client.getBookingDetails(bookingGuid);
            }
        });

        fromCurrView.setText(fromCurr);
        toCurrView.setText(toCurr);

        // With MYR as the source currency the stored rate is inverted before scaling. Example:
        // rate 0.25 with scale 100 shows "400.0000". Other currencies show rate * rateScale, so 4.2
        // with scale 1 shows "4.2000".
        if (fromCurr.equals("MYR"))
            rateView.setText(new DecimalFormat("0.0000").format((1 / rate) * rateScale));
        else
            rateView.setText(new DecimalFormat("0.0000").format(rate * rateScale));

        // With "#.00", whole digits are optional and two decimals are forced: 0.5 becomes ".50"
        // and 1234.5 becomes "1234.50", using the device locale's decimal separator.
        fromCurrAmt.setText(new DecimalFormat("#.00").format(fromAmount));
        toCurrAmt.setText(new DecimalFormat("#.00").format(toAmount));

        collectingCenter.setText(branch_name);
        headerBookingCode.setText(booking_code);
        bookingCode.setText(booking_code);

        RelativeLayout callOutlet = (RelativeLayout) findViewById(R.id.call_outlet);

        // setupView only attaches the directions handler, so it has to run after getDirection has
        // been looked up above.
        setupView();

        // This reads toAmount rounded as the text set above shows it, not the raw toAmount, but
        // written with a point whatever the locale. Example: 3000.004 shows as "3000.00" and
        // parses to 3000.0, which is not above the 3000.0 threshold passed to showUserMsg.
        double toCurrAmt_parsed = Double.parseDouble(new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US)).format(toAmount));

        callOutlet.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				
                // Both Util calls use the permission code 8, and onRequestPermissionsResult checks
                // for the same code to go on to callBranch after a grant.
                if (Util.isPermissionsGranted(context, 8)) {
                    callBranch();
                } else {
                    Util.requestPermissions(context, 8);
                }
				
            }
        });

        // Because && binds tighter than ||, this branch takes a confirmed collected booking or any
        // PAYMENT_SUCCESS booking, whatever its confirmed flag.
        if (booking.status == Booking.COLLECTED && booking.confirmed || booking.status == Booking.PAYMENT_SUCCESS) {

            cancelBooking.setAlpha(0.5f);
            cancelBooking.setClickable(false);

            complianceData.setVisibility(View.GONE);

            ((TextView) findViewById(R.id.status_lbl)).setText(getResources().getString(R.string.collected_booking));
            titleBar.setText(getResources().getString(R.string.collected_booking_));
            collectText.setText(getResources().getString(R.string.collected_on));
            // The time slot now shows the last update, replacing the collection deadline parsed
            // from the extras.
            validTime.setText(printFormat.format(booking.lastUpdatedOn));
            bookingCodeBlock.setVisibility(View.VISIBLE);
            collectByBlock.setVisibility(View.VISIBLE);
            headerBookingCode.setVisibility(View.VISIBLE);
            viewMessages.setVisibility(View.VISIBLE);
            getDirection.setVisibility(View.VISIBLE);
            userWarningMsg.setVisibility(View.GONE);
            collectAtBlock.setVisibility(View.VISIBLE);
            alertBlock.setVisibility(View.VISIBLE);
            refresh.setVisibility(View.INVISIBLE);


        } else if (booking.status == Booking.PENDING) {
            ((TextView) findViewById(R.id.status_lbl)).setText(getResources().getString(R.string.pending_approval));
            titleBar.setText(getResources().getString(R.string.pending_approval));

            // PENDING and AWAITING_ACTION share this layout. The KYC note shows only when the
            // rounded target amount is above 3000.00, and the code, message and alert blocks are
            // hidden.
            showUserMsg(toCurrAmt_parsed, 3000.0);
            headerBookingCode.setVisibility(View.GONE);
            bookingCodeBlock.setVisibility(View.GONE);
            collectByBlock.setVisibility(View.GONE);
            viewMessages.setVisibility(View.GONE);
            getDirection.setVisibility(View.VISIBLE);
            alertBlock.setVisibility(View.GONE);
            collectAtBlock.setVisibility(View.VISIBLE);
            userWarningMsg.setVisibility(View.GONE);

        } else if (booking.status == Booking.AWAITING_ACTION) {
            ((TextView) findViewById(R.id.status_lbl)).setText(getResources().getString(R.string.pending_approval));
            titleBar.setText(getResources().getString(R.string.pending_approval));

            showUserMsg(toCurrAmt_parsed, 3000.0);
            headerBookingCode.setVisibility(View.GONE);
            bookingCodeBlock.setVisibility(View.GONE);
            collectByBlock.setVisibility(View.GONE);
            viewMessages.setVisibility(View.GONE);
            getDirection.setVisibility(View.VISIBLE);
            alertBlock.setVisibility(View.GONE);
            collectAtBlock.setVisibility(View.VISIBLE);
            userWarningMsg.setVisibility(View.GONE);

        } else if (booking.status == Booking.COLLECTED && !booking.confirmed) {
            ((TextView) findViewById(R.id.status_lbl)).setText(getResources().getString(R.string.collection_discrepancy));
            titleBar.setText(getResources().getString(R.string.booking_));
            // An unconfirmed collection shows every booking block, like a confirmed booking, but
            // under the discrepancy status.
            bookingCodeBlock.setVisibility(View.VISIBLE);
            collectByBlock.setVisibility(View.VISIBLE);
            headerBookingCode.setVisibility(View.VISIBLE);
            viewMessages.setVisibility(View.VISIBLE);
            alertBlock.setVisibility(View.VISIBLE);
            collectAtBlock.setVisibility(View.VISIBLE);
            userWarningMsg.setVisibility(View.GONE);
            getDirection.setVisibility(View.VISIBLE);

            // A collected booking that the user has not confirmed yet asks for the confirmation.
            Intent confirmIntent = new Intent(context, ConfirmCollection.class);
            confirmIntent.putExtra("bookingGuid", bookingGuid);
            startActivity(confirmIntent);

        } else if (booking.status == Booking.CANCELLED) {
            collectText.setText(getResources().getString(R.string.cancelled_on));
            complianceData.setVisibility(View.GONE);

            // Cancelled and rejected bookings show collectedOn as their date. When it is null, the
            // collect-by time parsed earlier stays in the field.
            if (booking.collectedOn != null)
                validTime.setText(printFormat.format(booking.collectedOn));
            disableViews();
            // Refresh is hidden for cancelled bookings but stays available for rejected ones.
            refresh.setVisibility(View.INVISIBLE);

        } else if (booking.status == Booking.REJECTED) {
            collectText.setText(getResources().getString(R.string.rejected_on));
            complianceData.setVisibility(View.GONE);

            if (booking.collectedOn != null)
                validTime.setText(printFormat.format(booking.collectedOn));
            disableViews();

        } else if (booking.status == Booking.PAYMENT_REQUESTED) {
            statusLbl.setText(R.string.status_payment_requested);
            collectText.setText(R.string.payment_requested_on);

            // Each payment status from here on reveals the pay-online button and its info text, so
            // the user can pay or pay again.
            payOnline.setVisibility(View.VISIBLE);
            payInfo.setVisibility(View.VISIBLE);

            if (booking.lastUpdatedOn != null)
                validTime.setText(printFormat.format(booking.lastUpdatedOn));
        } else if (booking.status == Booking.PAYMENT_INITIATED) {
            statusLbl.setText(R.string.status_payment_initiated);
            collectText.setText(R.string.payment_initiated_on);
            if (booking.lastUpdatedOn != null)
                validTime.setText(printFormat.format(booking.lastUpdatedOn));

            Date now = Util.getCurrentDate();
            long difference = booking.lastUpdatedOn == null ? 0 : now.getTime() - booking.lastUpdatedOn.getTime();
            long noOfMinutesTillNow = difference / (60 * 1000);

            // Integer division floors the minutes, so 9 min 59 s counts as 9 and keeps the
            // initiated label. The label switches only at a full 10 minutes; without a stored
            // update time it stays.
            if (noOfMinutesTillNow >= 10) {
                statusLbl.setText(R.string.status_payment_canceled_or_failed);
                collectText.setText(R.string.payment_canceled_or_failed_on);
            }

            payOnline.setVisibility(View.VISIBLE);
            payInfo.setVisibility(View.VISIBLE);

        } else if (booking.status == Booking.PAYMENT_FAILED) {
            statusLbl.setText(R.string.status_payment_failed);
            collectText.setText(R.string.payment_failed_on);
            if (booking.lastUpdatedOn != null)
                validTime.setText(printFormat.format(booking.lastUpdatedOn));

            payOnline.setVisibility(View.VISIBLE);
            payInfo.setVisibility(View.VISIBLE);
        } else if (booking.status == Booking.PAYMENT_CANCELED) {
            statusLbl.setText(R.string.status_payment_canceled);
            collectText.setText(R.string.payment_canceled_on);
            if (booking.lastUpdatedOn != null)
                validTime.setText(printFormat.format(booking.lastUpdatedOn));

            payOnline.setVisibility(View.VISIBLE);
            payInfo.setVisibility(View.VISIBLE);
        } else {
            // Any status not matched above falls here: the pay-on-collection layout with every
            // block shown, the warning message visible, and the KYC note decided by the 3000.00
            // threshold.
            statusLbl.setText(getResources().getString(R.string.confirmed_booking_pay_on_collection));
            titleBar.setText(getResources().getString(R.string.booking_));
            showUserMsg(toCurrAmt_parsed, 3000.0);
            bookingCodeBlock.setVisibility(View.VISIBLE);
            collectByBlock.setVisibility(View.VISIBLE);
            headerBookingCode.setVisibility(View.VISIBLE);
            viewMessages.setVisibility(View.VISIBLE);
            getDirection.setVisibility(View.VISIBLE);
            collectAtBlock.setVisibility(View.VISIBLE);
            alertBlock.setVisibility(View.VISIBLE);
            userWarningMsg.setVisibility(View.VISIBLE);
        }

        complianceData.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The compliance link opens ComplianceData with make_payment false. payOnlineNow
                // opens the same screen with true.
                Intent intent = new Intent(context, ComplianceData.class);
                intent.putExtra("bookingGuid", bookingGuid);
				intent.putExtra("make_payment", false);
                startActivity(intent);
            }
        });
    }

    /**
     * Shows the disclaimer dialog, and only its agree button moves on: it closes the dialog and
     * opens ComplianceData for this booking with make_payment true.
     */
    private void payOnlineNow() {

        final CustomDialog dialog = new CustomDialog(context, "disclaimer");
        dialog.show();

        TextView proceed = (TextView) dialog.findViewById(R.id.agree);
        proceed.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                Intent intent = new Intent(context, ComplianceData.class);
                intent.putExtra("bookingGuid", bookingGuid);
				intent.putExtra("make_payment", true);
                startActivity(intent);
            }
        });

        TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        active = true;
        booking_guid = bookingGuid;
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
        booking_guid = "";
    }

    @Override
    public void onDestroy() {
        // Unregistering here matches the registration in onCreate. Without it, the bus would keep
        // referring to the destroyed activity and keep calling its handlers.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Double.compare(...) > 0 means strictly greater, so 3000.00 hides the note and 3000.01 shows
     * it. Both arguments are boxed from the double values passed in onCreate.
     */
    private void showUserMsg(Double amount, Double threshold) {
        if (Double.compare(amount, threshold) > 0) {
            userInfoMsg.setVisibility(View.VISIBLE);
        } else {
            userInfoMsg.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the message screen for this booking. The branch image passed on comes from the stored
     * booking, not from the branch_img extra read in onCreate.
     */
    private void getBookingConversations() {
        Intent intent = new Intent(getApplicationContext(), AddAlertMessage.class);
        intent.putExtra("booking_guid", bookingGuid);
        intent.putExtra("booking_code", booking_code);
        intent.putExtra("branch_img", booking.branchImage);

        startActivity(intent);
    }

    @SuppressWarnings("unused")
    public void onEvent(final BookingConversationEvent bookingConversationEvent) {

        // Events for other bookings are ignored, with the GUIDs compared without regard to case.
        // The count is then set through runOnUiThread so the view changes on the UI thread.
        if (!booking.bookingGuid.equalsIgnoreCase(bookingConversationEvent.bookingGuid))
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                System.out.println("total comments " + bookingConversationEvent.totalComments);
                numberMessages.setText(String.format(getResources().getString(R.string.n_messages), bookingConversationEvent.totalComments));
            }
        });
    }

    /**
     * Maps the two-letter status code to labels, button visibility and the in-memory booking
     * status. It then reloads the booking to show its lastUpdatedOn and saves that copy, and
     * finally reloads the payment list. Codes other than the five handled change no labels but
     * still hide the warning and update the time.
     */
    @SuppressWarnings("unused")
    public void onEvent(final PaymentStatusEvent paymentStatusEvent) {

        if (!booking.bookingGuid.equalsIgnoreCase(paymentStatusEvent.bookingGuid))
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (paymentStatusEvent.status.equalsIgnoreCase("PR")) {

                    // A PR event is ignored once the booking is initiated, succeeded or failed, so
                    // a late request cannot move the page back to payment requested.
                    if (booking.status != Booking.PAYMENT_INITIATED &&
                            booking.status != Booking.PAYMENT_SUCCESS &&
                            booking.status != Booking.PAYMENT_FAILED) {
                        statusLbl.setText(R.string.status_payment_requested);
                        collectText.setText(R.string.payment_requested_on);
                        payOnline.setVisibility(View.VISIBLE);
                        payInfo.setVisibility(View.VISIBLE);

                        booking.status = Booking.PAYMENT_REQUESTED;

                        // This local variable shadows the field, so the rate and amounts come from
                        // the freshly loaded copy. Here the iHave flag decides whether the rate is
                        // inverted, while onCreate and onResult test for MYR.
                        Booking booking = Booking.getByUUID(paymentStatusEvent.bookingGuid);

                        if (!booking.iHave)
                            rateView.setText(new DecimalFormat("0.0000").format((1 / booking.rate) * booking.scale));
                        else
                            rateView.setText(new DecimalFormat("0.0000").format(booking.rate * booking.scale));

                        fromCurrAmt.setText(new DecimalFormat("#.00").format(booking.fromAmount));
                        toCurrAmt.setText(new DecimalFormat("#.00").format(booking.toAmount));
                    }
                } else if (paymentStatusEvent.status.equalsIgnoreCase("PI")) {
                    statusLbl.setText(R.string.status_payment_initiated);
                    collectText.setText(R.string.payment_initiated_on);
                    booking.status = Booking.PAYMENT_INITIATED;
                } else if (paymentStatusEvent.status.equalsIgnoreCase("PS")) {
                    statusLbl.setText(getResources().getString(R.string.collected_booking));
                    collectText.setText(getResources().getString(R.string.collected_on));
                    // A PS event records COLLECTED in memory, not PAYMENT_SUCCESS, and locks
                    // cancellation the same way the collected layout in onCreate does.
                    booking.status = Booking.COLLECTED;
                    payOnline.setVisibility(View.GONE);
                    payInfo.setVisibility(View.GONE);

                    refresh.setVisibility(View.INVISIBLE);
                    cancelBooking.setAlpha(0.5f);
                    cancelBooking.setClickable(false);

                    rateConfirmed.setVisibility(View.GONE);
                } else if (paymentStatusEvent.status.equalsIgnoreCase("PF")) {
                    statusLbl.setText(R.string.status_payment_failed);
                    collectText.setText(R.string.payment_failed_on);
                    booking.status = Booking.PAYMENT_FAILED;
                    payOnline.setVisibility(View.VISIBLE);
                    payInfo.setVisibility(View.VISIBLE);
                } else if (paymentStatusEvent.status.equalsIgnoreCase("PC")) {
                    statusLbl.setText(R.string.status_payment_canceled);
                    collectText.setText(R.string.payment_canceled_on);
                    booking.status = Booking.PAYMENT_CANCELED;
                    payOnline.setVisibility(View.VISIBLE);
                    payInfo.setVisibility(View.VISIBLE);
                }

                userWarningMsg.setVisibility(View.GONE);

                // A second shadowing reload: both the time shown and the save act on this fresh
                // copy, not on the field whose status changed above.
                Booking booking = Booking.getByUUID(paymentStatusEvent.bookingGuid);
                validTime.setText(printFormat.format(booking.lastUpdatedOn));

                booking.save();

            }
        });

        // This runs on the thread that delivered the event, outside the runnables. The reloaded
        // list replaces transactionList on the UI thread, where re-setting the adapter below
        // makes the list redraw from it.
        final List<Payment> transactions = Booking.getByUUID(paymentStatusEvent.bookingGuid).getTransactions();

        // With no payments stored, the list and its block are left as they were.
        if (transactions.size() > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    transactionList = transactions;
                    transactionDetailsBlock.setVisibility(View.VISIBLE);

                    // Setting the same adapter again makes the ListView rebuild its rows from the
                    // replaced transactionList.
                    listView.setAdapter(transactionHistoryAdapter);

                    Util.setListViewHeightBasedOnChildren(listView, 50f, scale);
                }
            });
        }
    }

    /**
     * Linear search for the first payment whose transactionId matches. It returns 0 when none
     * matches, which is the same value as a match at the first index.
     */
    private int getItemPosition(String transactionId) {
        for (int i = 0; i < transactionList.size(); i++) {
            if (transactionList.get(i).transactionId.equals(transactionId))
                return i;
        }

        return 0;
    }

    @SuppressWarnings("unused")
    public void onEvent(final BookingCancelation bookingCancelation) {

        // The log line is written for every cancellation event, before the check that it concerns
        // this booking.
        Log.i("BOOKING CANCELED", bookingCancelation.bookingGuid);

        if (!booking.bookingGuid.equalsIgnoreCase(bookingCancelation.bookingGuid))
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                collectText.setText(getResources().getString(R.string.cancelled_on));
                // The page's booking was read before the cancel; the event carries the time.
                validTime.setText(printFormat.format(bookingCancelation.cancelledOn));

                disableViews();
                refresh.setVisibility(View.INVISIBLE);

            }
        });
    }

    /**
     * Shared by the cancelled and rejected layouts and by the cancellation event. It dims and
     * disables cancelling, sets the cancelled status label, and hides the payment and compliance
     * controls, so rejected bookings also carry the cancelled label.
     */
    private void disableViews() {
        cancelBooking.setAlpha(0.5f);
        cancelBooking.setClickable(false);
        ((TextView) findViewById(R.id.status_lbl)).setText(getResources().getString(R.string.cancelled_booking));
        payOnline.setVisibility(View.GONE);
        payInfo.setVisibility(View.GONE);

        complianceData.setVisibility(View.GONE);
    }

    private void setupView() {

        getDirection.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tracking event is sent with the stored booking's branchId before the maps
                // intent starts.
                Util.triggerTrackingEvent(context, "Directions Button Clicked", booking.branchId);

                // %f writes six decimals, e.g. 3.139 becomes "3.139000", always with a point.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?daddr=%f,%f", lat, lng)));
                startActivity(intent);
            }
        });
    }

    /**
     * Builds a dialog naming the branch and its number, where only the positive button dials. Any
     * exception while building or showing the dialog is printed and otherwise dropped.
     */
    private void callBranch() {

        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(String.format(getResources().getString(R.string.dial_outlet), branch_name, telephone));

            alert.setPositiveButton(getResources().getString(R.string.call), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    try {

                        // This event uses the branch_id field of the activity, not
                        // booking.branchId as the directions event does.
                        Util.triggerTrackingEvent(BookingConfirmation.this, "Dialled Outlet's Telephone", branch_id);
                        Intent i = new Intent(Intent.ACTION_CALL);
                        Log.i("CALLING", telephone);
                        i.setData(Uri.parse("tel:" + telephone));

                        // ACTION_CALL needs CALL_PHONE at the moment of the call, and
                        // startActivity would throw SecurityException without it. If the
                        // permission has been revoked since the check above, the tap does nothing.
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) !=
                                PackageManager.PERMISSION_GRANTED) {

                            return;
                        }

                        startActivity(i);

                    }catch (Exception e){

                        e.printStackTrace();
                    }
                }
            }).setNegativeButton(getResources().getString(R.string.dont_call), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // cancel() closes the dialog, and no cancel listener is attached to it here.
                    dialog.cancel();
                }
            });
            alert.show();
        }catch (Exception e){

            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked. Request code 8 matches the one passed to
        // Util.requestPermissions in onCreate, and a granted result goes straight on to the call
        // dialog.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 8){
                callBranch();
            }
        }
    }

    /**
     * Array replies are not used by this screen.
     */
    @Override
    public void onResult(String tag, org.json.JSONArray jsonArray) {

    }

    @Override
    public void onResult(String tag, org.json.JSONObject jsonObject) throws JSONException {

        // Only the booking_details tag is handled. A refresh spinner is dismissed before success
        // is checked, so it closes on a failed reply too.
        if (tag.equalsIgnoreCase("booking_details")) {

            Log.i("BOOKING DETAILS RESP", jsonObject.toString());

            if (ringProgressDialog != null)
                ringProgressDialog.dismiss();

            // getBoolean throws JSONException when the key is missing, and this method passes that
            // on rather than catching it.
            if (jsonObject.getBoolean("success")) {

                String status = jsonObject.getString("status");

                // Only payment_requested changes the layout here. Any other status string just
                // leads on to the amount and rate refresh below.
                if (status.equalsIgnoreCase("payment_requested")) {
                    statusLbl.setText(R.string.status_payment_requested);
                    payOnline.setVisibility(View.VISIBLE);
                    payInfo.setVisibility(View.VISIBLE);

                    booking.status = Booking.PAYMENT_REQUESTED;
                    booking.save();
                }

                // If a key is missing, getDouble or getInt throws, and the values already assigned
                // stay in memory without being saved.
                booking.fromAmount = jsonObject.getDouble("fromAmount");
                booking.toAmount = jsonObject.getDouble("toAmount");
                booking.rate = jsonObject.getDouble("rate");
                booking.scale = jsonObject.getInt("scale");

                booking.save();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The BookingUpdatedEvent is posted before the views change, after the new
                        // values have been saved above.
                        EventBus.getDefault().post(new BookingUpdatedEvent(booking.bookingGuid));

                        fromCurrAmt.setText(new DecimalFormat("#.00").format(booking.fromAmount));
                        toCurrAmt.setText(new DecimalFormat("#.00").format(booking.toAmount));

                        // Same MYR inversion as in onCreate, but compared without regard to case
                        // and using the fresh rate and scale.
                        if (fromCurr.equalsIgnoreCase("MYR"))
                            rateView.setText(new DecimalFormat("0.0000").format((1 / booking.rate) * booking.scale));
                        else
                            rateView.setText(new DecimalFormat("0.0000").format(booking.rate * booking.scale));
                    }
                });
            }
        }
    }

    /**
     * Presents a header row plus one row per payment, reading transactionList directly. New data
     * therefore appears by replacing that list and setting the adapter again.
     */
    private class TransactionHistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One more than the number of payments, for the header; an empty list still shows the
            // header row.
            return transactionList.size() + 1;
        }

        @Override
        public Object getItem(int position) {

            try {
                // For position 0 the index is -1. The resulting exception is caught and turned
                // into null, so the header row has no item.
                return transactionList.get(position - 1);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {
                // Rows are inflated without a parent, so layout parameters on the row's root
                // element are not applied.
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.transaction_item, null);
                holder = new ViewHolder();
                holder.id = (TextView) convertView.findViewById(R.id.transaction_id);
                holder.status = (TextView) convertView.findViewById(R.id.transaction_status);
                holder.date = (TextView) convertView.findViewById(R.id.transaction_date);

                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            if (position == 0) {

                // The header row shows the localized column titles at size 16 in orange.
                holder.id.setTextSize(16.0f);
                holder.status.setTextSize(16.0f);
                holder.date.setTextSize(16.0f);

                holder.id.setText(getResources().getString(R.string.id));
                holder.id.setTextColor(ContextCompat.getColor(context, R.color.orange));

                holder.status.setText(getResources().getString(R.string.status));
                holder.status.setTextColor(ContextCompat.getColor(context, R.color.orange));

                holder.date.setText(getResources().getString(R.string.date));
                holder.date.setTextColor(ContextCompat.getColor(context, R.color.orange));

            } else {

                Payment transaction = transactionList.get(position - 1);

                holder.id.setText(transaction.transactionId);
                // Util.getElapsedTime turns the payment's lastUpdatedOn into the time relative to
                // now shown in this column.
                holder.date.setText(Util.getElapsedTime(transaction.lastUpdatedOn));
                if (transaction.status == Payment.PAYMENT_REQUESTED) {
                    holder.status.setText(getResources().getString(R.string.payment_requested));
                } else if (transaction.status == Payment.PAYMENT_INITIATED) {
                    holder.status.setText(getResources().getString(R.string.payment_initiated));

                    Date now = Util.getCurrentDate();
                    // Unlike the detail dialog, this measures from the payment's own
                    // lastUpdatedOn, floored to whole minutes, so the row switches to
                    // canceled-or-failed after 10 full minutes.
                    long difference = now.getTime() - transaction.lastUpdatedOn.getTime();
                    long noOfMinutesTillNow = difference / (60 * 1000);

                    if (noOfMinutesTillNow >= 10) {
                        holder.status.setText(R.string.status_payment_canceled_or_failed);
                    }
                } else if (transaction.status == Payment.PAYMENT_SUCCESS) {
                    holder.status.setText(getResources().getString(R.string.payment_success));
                } else if (transaction.status == Payment.PAYMENT_CANCELED) {
                    holder.status.setText(getResources().getString(R.string.payment_cancelled));
                } else {
                    // Any status not matched above, including PAYMENT_FAILED, is shown as failed.
                    holder.status.setText(getResources().getString(R.string.payment_failed));
                }
            }
            return convertView;
        }
    }

    /**
     * Kept in each row's tag so recycled rows reuse their three text views without looking them up
     * again.
     */
    class ViewHolder {
        TextView id, date, status;
    }
}
