/*
 * Shows the user's bookings in a paged list, first from Booking records in the local database and
 * then merged with the server's booking list. getUserBookings fills bookingList from the local
 * database and asks RestClient for the same page, except for a later page where the database
 * already held a full page. onResult merges the JSON reply into the database and the list. The
 * MyBookingsList adapter draws each row from bookingList, so every change goes through reloadList
 * to refresh the screen. Most EventBus handlers patch, save and redraw a booking that is shown,
 * and the loadingMoreData flag keeps refresh and scroll from starting a second load before the
 * first reply is handled.
 */
package com.belbevik.currenseek;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belbevik.currenseek.custom.BaseActivity;
import com.belbevik.currenseek.custom.BookingConversationEvent;
import com.belbevik.currenseek.custom.CustomDialog;
import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.event.BookingApproval;
import com.belbevik.currenseek.event.BookingCancelation;
import com.belbevik.currenseek.event.BookingCollectionEvent;
import com.belbevik.currenseek.event.BookingCompletedEvent;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for showing all booking information
 * the class also handles booking events like cancellation, comment count updates,
 * collection, completion, payment status and approval or decline
 */
public class MyBookings extends BaseActivity implements RestClientListener {

    private static final String TAG = "MyBookings";
    // Indicates current activity state
    public static boolean active = false;
    /**
     * Activity reference for use inside the anonymous listeners and the adapter, where this would
     * mean the inner object.
     */
    private final Activity context = this;
    /**
     * Adapter for the rows of bookingList; its getItem returns the same Booking instances, so a
     * handler that edits an item edits the list entry itself.
     */
    private MyBookingsList myBookingsList;
    private ListView bookingsList;
    private ImageView refresh;
    /**
     * Bookings shown, in row order; the adapter count, getItemPosition and the merge in onResult
     * all work on this list, which is created once in onCreate and after that only changed in
     * place.
     */
    private List<Booking> bookingList;
    /**
     * Receiver handed to each RestClient; set to this activity in onCreate so replies arrive at
     * onResult.
     */
    private RestClientListener restClientListener;
    /**
     * True from the start of getUserBookings until the reply is handled in onResult or a full page
     * came from the local database; refresh and scroll loads are skipped while it is set.
     */
    private boolean loadingMoreData;
    // offset of the page being loaded
    private int loadingOffset;
    // click listener
    private final AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
        // Opens the booking page of the tapped row. The Intent carries no extras; the link goes
        // through the shared IntentDataHolder, which is cleared first so no data left there by an
        // earlier screen stays with it.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The position matches bookingList because the adapter draws its rows from that same
            // list.
            Booking booking = bookingList.get(position);

            IntentDataHolder intentDataHolder = IntentDataHolder.getInstance();
            intentDataHolder.clear();
            // link to the booking page built from the booking guid
            intentDataHolder.putData("link", String.format("%sbooking/created/%s", "https://partner.exchange-portal.example/", booking.bookingGuid));

            Intent bookingPageIntent = new Intent(context, WebViewActivityAds.class);
            startActivity(bookingPageIntent);
        }
    };

    /**
     * Posts notifyDataSetChanged to the UI thread, so callers on any thread, such as the event
     * handlers, can use it after changing bookingList or a Booking in it.
     */
    private void reloadList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                myBookingsList.notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds the screen, starts the first load, wires refresh and endless scrolling, and shows the
     * decline dialog when the starting Intent asks for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookings);

        // this activity receives the server responses
        restClientListener = this;

        // listen for custom events
        EventBus.getDefault().register(this);

        bookingsList = (ListView) findViewById(R.id.bookings_list);
        refresh = (ImageView) findViewById(R.id.refresh);
        // Adapter and list must exist before getUserBookings runs, since it fills bookingList and
        // calls reloadList.
        myBookingsList = new MyBookingsList();
        bookingList = new ArrayList<>();

        // The first page asks for 25 bookings from position 0; offset 0 also makes getUserBookings
        // replace whatever is shown.
        int limit = 25;
        int offset = 0;
        // load all the bookings
        getUserBookings(limit, offset);

        bookingsList.setAdapter(myBookingsList);
        bookingsList.setOnItemClickListener(listItemClickListener);

        // Refresh reloads the first page: getUserBookings(25, 0) clears the list, refills it from
        // the local database and then asks the server, whose new bookings go to the top.
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // only load more if previously loading request completed and response received
                if (!loadingMoreData) {
                    getUserBookings(25, 0);
                }
            }
        });

        // EndlessScrollListener passes the count of items already shown, and that count becomes
        // the next offset; with 25 rows shown the next request is 20 bookings from position 25.
        bookingsList.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {

                // only load more if previously loading request completed and response received
                if (!loadingMoreData) {
                    // load next pagination list with page size is 20 and offset is totalItemCount
                    getUserBookings(20, totalItemsCount);
                }
            }
        });

        // get booking guid and reason that was passed with the intent
        Bundle extras = getIntent().getExtras();

        // Only extras holding request_declined set to true open the dialog, with the booking guid
        // and reason from the same extras; any exception while reading them is logged and the
        // screen still opens.
        if (extras != null) {
            try {
                if (extras.containsKey("request_declined")) {
                    if (extras.getBoolean("request_declined")) {
                        String bookingGuid = extras.getString("booking_guid");
                        String reason = extras.getString("reason");
                        new CustomDialog(context, "request_declined", bookingGuid, reason).show();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Loads paginated list of the bookings for current user
     *
     * @param limit     size of pagination list
     * @param offset    position of the first booking to load
     */
    private void getUserBookings(int limit, int offset) {
        // Set before any work so that a refresh or scroll during this load is ignored until
        // onResult or a full local page clears it.
        loadingMoreData = true;
        // Kept for onResult, which inserts new server bookings at the top for offset 0 and at the
        // end for any other offset.
        loadingOffset = offset;

        // Offset 0 always goes on to the server after showing the local rows, so each refresh
        // checks for bookings the database does not hold yet.
        if (offset == 0) {
            // first page is shown from the local database, in place of the rows shown so far
            bookingList.clear();
            bookingList.addAll(Booking.getBookings(limit, offset));
            reloadList();
        } else {
            // bookings can be loaded from local db to avoid extra internet request
            List<Booking> cachedBookingList = Booking.getBookings(limit, offset);
            // Example with limit 20: 20 local bookings end the load here with no request; 7 local
            // bookings are appended and the server is still asked for 20 from the same offset; no
            // local bookings leave the list as it is and only the server is asked.
            if (cachedBookingList.size() > 0) {
                bookingList.addAll(cachedBookingList);
                reloadList();
                // a full page from the local database needs no server request
                if (cachedBookingList.size() >= limit) {
                    // set loading more data to false so it can enter in new request of bookings
                    loadingMoreData = false;
                    return;
                }
            }
        }
        // The "booking" tag is what onResult switches on; until that reply is handled
        // loadingMoreData stays true.
        RestClient restClient = new RestClient("booking", restClientListener);
        restClient.getBookings(context, limit, offset);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // active is true only between onStart and onStop of this activity.
        active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
    }

    /**
     * Verifies current user logged in status
     *
     * @return true if the user is logged in, otherwise shows the login dialog
     */
    private boolean verifyLogin() {
        if (PreferenceData.getUserLoggedInStatus(this)) {
            return true;
        } else {
            // Login state is read through PreferenceData; when the user is not logged in the login
            // dialog is shown and the caller gets false.
            CustomDialog dialog = new CustomDialog(this, "login_booking_view");
            dialog.show();
            return false;
        }
    }

    /**
     * Updates booking status as canceled
     *
     * @param cancelEvent
     */
    @SuppressWarnings("unused")
    public void onEvent(BookingCancelation cancelEvent) {
        Log.i("BOOKING CANCELED", cancelEvent.bookingGuid);
        // getItemPosition gives -1 for a booking not in the list, so a cancellation of a booking
        // that is not shown changes nothing here, not even the stored record.
        int itemPosition = getItemPosition(cancelEvent.bookingGuid);
        if (itemPosition >= 0) {
            Booking booking = (Booking) myBookingsList.getItem(itemPosition);
            // The cancellation time goes into collectedOn, the field getView prints as the date of
            // a cancelled row.
            booking.status = Booking.CANCELLED;
            booking.collectedOn = cancelEvent.cancelledOn;
            booking.lastUpdatedOn = cancelEvent.lastUpdatedOn;
            booking.save();
            reloadList();
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering before the activity is destroyed stops the bus from delivering events to
        // it and from holding a reference to it.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Shows paginated list of all user bookings from server
     *
     * @param tag
     * @param response
     */
    @Override
    public void onResult(String tag, JSONArray response) {
        // Only replies tagged "booking" are handled; any other tag falls through the switch and
        // leaves loadingMoreData as it is.
        switch (tag) {
            case "booking": {
                try {
                    // json api request for get all bookings response
                    Log.i("BOOKINGS RESP", response.toString());
                    // Bookings the database did not know yet; they join bookingList only after the
                    // loop, in the order the server sent them.
                    List<Booking> newBookingList = new ArrayList<>();
                    boolean updatedOldBooking = false;
                    for (int i = 0; i < response.length(); i++) {
                        Booking booking;
                        JSONObject bookingObject = response.getJSONObject(i);
                        // Entries with success false are skipped. Keys read with getString,
                        // getDouble, getInt and getJSONArray must be present; a missing one throws
                        // JSONException, which ends the loop, so the new bookings collected so far
                        // are saved but never added to the list.
                        if (bookingObject.getBoolean("success")) {
                            String guid = bookingObject.getString("guid");
                            // Handle booking data here
                            booking = Booking.getByUUID(guid);
                            // A guid the database does not know becomes a new Booking; a known
                            // guid has its stored record updated in the branch below.
                            if (booking == null) {
                                //In case of new booking, add the booking
                                booking = new Booking(bookingObject, bookingObject.getDouble("rate"), 10.0, null, null, null);
                                // Saved right away, so the next load from the local database
                                // already finds this booking.
                                booking.save();
                                newBookingList.add(booking);
                            } else {
                                //Update local booking with latest status
                                if (bookingObject.getString("status").equalsIgnoreCase("booked")) {
                                    booking.status = Booking.BOOKED;
                                } else if (bookingObject.getString("status").equalsIgnoreCase("awaiting_user")) {
                                    booking.status = Booking.AWAITING_USER;
                                } else if (bookingObject.getString("status").equalsIgnoreCase("completed")) {
                                    booking.status = Booking.COLLECTED;
                                } else if (bookingObject.getString("status").equalsIgnoreCase("cancelled")) {
                                    booking.status = Booking.CANCELLED;
                                } else if (bookingObject.getString("status").equalsIgnoreCase("pending_approval")) {
                                    booking.status = Booking.AWAITING_ACTION;
                                } else if (bookingObject.getString("status").equalsIgnoreCase("expired")) {
                                    booking.status = Booking.EXPIRED;
                                } else if (bookingObject.getString("status").equalsIgnoreCase("rejected")) {
                                    booking.status = Booking.REJECTED;
                                } else if (bookingObject.getString("status").equalsIgnoreCase("payment_requested")) {
                                    booking.status = Booking.PAYMENT_REQUESTED;
                                } else if (bookingObject.getString("status").equalsIgnoreCase("payment_initiated")) {
                                    booking.status = Booking.PAYMENT_INITIATED;
                                } else if (bookingObject.getString("status").equalsIgnoreCase("payment_success")) {
                                    booking.status = Booking.PAYMENT_SUCCESS;
                                } else if (bookingObject.getString("status").equalsIgnoreCase("payment_failed")) {
                                    booking.status = Booking.PAYMENT_FAILED;
                                } else if (bookingObject.getString("status").equalsIgnoreCase("payment_cancelled")) {
                                    booking.status = Booking.PAYMENT_CANCELED;
                                } else if (bookingObject.getString("status").equalsIgnoreCase("refunded")) {
                                    booking.status = Booking.REFUND;
                                } else if (bookingObject.getString("status").equalsIgnoreCase("uncollected")) {
                                    booking.status = Booking.UNCOLLECTED;
                                } else if (bookingObject.getString("status").equalsIgnoreCase("collection_confirmed")) {
                                    booking.status = Booking.COLLECTION_CONFIRMED;
                                } else if (bookingObject.getString("status").equalsIgnoreCase("collection_rejected")) {
                                    booking.status = Booking.COLLECTION_REJECTED;
                                }
                                // Each transaction is matched to a stored Payment by
                                // transactionId, updated from the server and saved with a link to
                                // this booking.
                                if (bookingObject.has("transactionDetails")) {
                                    JSONArray transactionDetails = bookingObject.getJSONArray("transactionDetails");

                                    for (int j = 0; j < transactionDetails.length(); j++) {
                                        JSONObject transactionDetail = transactionDetails.getJSONObject(j);
                                        Payment payment = Payment.getPaymentByTransactionId(transactionDetail.getString("transactionId"));
                                        // A payment made on another device is not stored here yet.
                                        if (payment == null) {
                                            payment = new Payment();
                                            payment.transactionId = transactionDetail.getString("transactionId");
                                        }
                                        // Two-step mapping: the server string gives a code from 0
                                        // to 4, and the code picks the Payment constant;
                                        // "payment_cancelled" gives 4 and then PAYMENT_CANCELED.
                                        // An unknown string keeps -1, which matches no case, so
                                        // the payment status stays as it was.
                                        int status = -1;
                                        switch (transactionDetail.getString("status")) {
                                            case "payment_requested":
                                                status = 0;
                                                break;
                                            case "payment_initiated":
                                                status = 1;
                                                break;
                                            case "payment_success":
                                                status = 2;
                                                break;
                                            case "payment_failed":
                                                status = 3;
                                                break;
                                            case "payment_cancelled":
                                                status = 4;
                                                break;
                                        }

                                        // map the server transaction status to the local payment status
                                        switch (status) {
                                            case 0:
                                                payment.status = Payment.PAYMENT_REQUESTED;
                                                break;
                                            case 1:
                                                payment.status = Payment.PAYMENT_INITIATED;
                                                break;
                                            case 2:
                                                payment.status = Payment.PAYMENT_SUCCESS;
                                                break;
                                            case 4:
                                                payment.status = Payment.PAYMENT_CANCELED;
                                                break;
                                            case 3:
                                                payment.status = Payment.PAYMENT_FAILED;
                                                break;
                                        }
                                        // FpxRefId, bankName, transactionDate and reason are
                                        // required keys; transactionTime is read only when
                                        // present.
                                        payment.fpxId = transactionDetail.getString("FpxRefId");
                                        payment.bankName = transactionDetail.getString("bankName");
                                        // A time that Util.parseDate cannot read is logged and the
                                        // field keeps its earlier value.
                                        if (transactionDetail.has("transactionTime")) {
                                            try {
                                                payment.transactionTime = Util.parseDate(transactionDetail.getString("transactionTime"));
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        payment.booking = booking;
                                        // An empty transactionDate leaves createdOn and
                                        // lastUpdatedOn unchanged; otherwise both get the same
                                        // parsed date.
                                        if (transactionDetail.getString("transactionDate").length() > 0) {
                                            try {
                                                payment.createdOn = Util.parseDate(transactionDetail.getString
                                                        ("transactionDate"));
                                                payment.lastUpdatedOn = Util.parseDate(transactionDetail.getString("transactionDate"));
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        payment.reason = transactionDetail.getString("reason");
                                        payment.save();
                                    }

                                }

                                // Set the scale sent by the server
                                booking.scale = bookingObject.getInt("scale");

                                // collectionBy is kept as the raw string and parsed by getView
                                // when the row is drawn; the scale set above feeds the conversion
                                // figure there.
                                booking.collectBy = bookingObject.getString("collectionBy");
                                booking.save();
                                // A known booking that is on screen is replaced at its position by
                                // the updated object; one that is not shown is only saved, so it
                                // appears updated when its page is later read from the database.
                                int itemPosition = getItemPosition(booking.bookingGuid);
                                if (itemPosition >= 0) {
                                    bookingList.set(itemPosition, booking);
                                    updatedOldBooking = true;
                                }
                            }
                        }
                    }
                    // New bookings of the first page go to the top of the list, those of a later
                    // page to its end, in the order the server sent them. Known bookings that are
                    // on screen were already replaced in place above. Bookings not on screen were
                    // only saved.
                    if (newBookingList.size() > 0) {
                        // Example: loadingOffset 0, list [A, B], reply with updated A and new C. A
                        // is replaced at index 0 during the loop, then C is inserted at 0, giving
                        // [C, A, B]. With any other offset C would go after B.
                        bookingList.addAll(loadingOffset == 0 ? 0 : bookingList.size(), newBookingList);
                    }
                    // The list is redrawn only when a shown row changed or rows were added.
                    if (newBookingList.size() > 0 || updatedOldBooking) {
                        reloadList();
                    }

                } catch (JSONException e) {
                    // A JSON error is logged and ends the handling of this reply; bookings saved
                    // before it stay saved.
                    e.printStackTrace();
                }
                // loading next pagination list is completed and set boolean to false
                loadingMoreData = false;
                break;
            }
        }
    }

    /**
     * Replies that come as a single JSON object get no handling on this screen.
     */
    @Override
    public void onResult(String tag, JSONObject response) {
    }

    /**
     * Updates booking total comment count when a new comment message is added
     *
     * @param conversationEvent
     */
    @SuppressWarnings("unused")
    public void onEvent(BookingConversationEvent conversationEvent) {
        Log.i(TAG, "Comment Count");
        // The shown booking takes the comment total and update time from the event and is saved; a
        // booking not in the list is left alone.
        int itemPosition = getItemPosition(conversationEvent.bookingGuid);
        if (itemPosition >= 0) {
            Booking booking = (Booking) myBookingsList.getItem(itemPosition);
            booking.totalComment = conversationEvent.totalComments;
            booking.lastUpdatedOn = conversationEvent.lastUpdatedOn;
            booking.save();
            reloadList();
        }
    }

    /**
     * Updates the collection state of a booking
     *
     * @param collectionEvent
     */
    @SuppressWarnings("unused")
    public void onEvent(BookingCollectionEvent collectionEvent) {
        Log.i(TAG, "Booking Collection Event");
        int itemPosition = getItemPosition(collectionEvent.bookingGuid);
        if (itemPosition >= 0) {
            Booking booking = (Booking) myBookingsList.getItem(itemPosition);
            // confirmed and rejectionMessage decide which of the three COLLECTED branches getView
            // takes.
            booking.confirmed = collectionEvent.bookingState;
            booking.rejectionMessage = collectionEvent.rejectionMessage;
            booking.lastUpdatedOn = collectionEvent.lastUpdatedOn;
            booking.save();
            reloadList();
        }
    }

    /**
     * Updates amounts, rate and collection date of a completed booking
     *
     * @param completedEvent
     */
    @SuppressWarnings("unused")
    public void onEvent(BookingCompletedEvent completedEvent) {
        Log.i(TAG, "Booking Completed Event");
        int itemPosition = getItemPosition(completedEvent.bookingGuid);
        if (itemPosition >= 0) {
            Booking booking = (Booking) myBookingsList.getItem(itemPosition);
            // The event amounts and rate replace the booked ones, so the row's amounts and
            // conversion figure change on the next draw.
            booking.fromAmount = completedEvent.fromAmount;
            booking.toAmount = completedEvent.toAmount;
            booking.rate = completedEvent.rate;
            booking.collectedOn = completedEvent.collectedOn;
            booking.lastUpdatedOn = completedEvent.lastUpdatedOn;
            booking.save();
            reloadList();
        }
    }

    /**
     * Refreshes the list when a shown booking is updated
     *
     * @param event
     */
    @SuppressWarnings("unused")
    public void onEvent(BookingUpdatedEvent event) {
        Log.i(TAG, "Booking Completed Event");
        // Only redraws; nothing from the event but its guid is used, so the row shows whatever the
        // Booking object in the list already holds.
        int itemPosition = getItemPosition(event.bookingGuid);
        if (itemPosition >= 0) {
            reloadList();
        }
    }

    // Consume the payment status change event
    /*
    PI - Payment Initiated
    PR - Payment Requested
    PS - Payment Success
    PF - Payment Failed
     */
    @SuppressWarnings("unused")
    public void onEvent(PaymentStatusEvent event) {
        Log.i("PAYMENT STATUS UPDATE", event.bookingGuid);
        // The stored record supplies the amounts, rate and update time, while the status change
        // goes onto the instance in the list, which is then saved.
        Booking booking = Booking.getByUUID(event.bookingGuid);
        int itemPosition = getItemPosition(event.bookingGuid);
        // booking is not shown in the list
        if (itemPosition < 0) {
            return;
        }

        Booking oldBooking = ((Booking) myBookingsList.getItem(itemPosition));
        // PR also takes the stored amounts and rate; PI, PS and PF only set the status. Any other
        // code matches no case, and then only the update time is copied before saving.
        switch (event.status) {

            case "PR":
                // Payment Requested
                oldBooking.status = Booking.PAYMENT_REQUESTED;
                // take over the amounts and rate of the payment request
                oldBooking.fromAmount = booking.fromAmount;
                oldBooking.toAmount = booking.toAmount;
                oldBooking.rate = booking.rate;
                break;
            case "PI":
                // Payment Initiated
                oldBooking.status = Booking.PAYMENT_INITIATED;
                break;
            case "PS":
                // Payment Success
                oldBooking.status = Booking.PAYMENT_SUCCESS;
                break;
            case "PF":
                // Payment Fail
                oldBooking.status = Booking.PAYMENT_FAILED;
                break;
        }

        oldBooking.lastUpdatedOn = booking.lastUpdatedOn;
        oldBooking.save();
        reloadList();
    }

    /**
     * Gets the item position of the booking in the list from guid
     *
     * @param bookingGuid
     * @return position of the booking, or -1 if it is not in the list
     */
    private int getItemPosition(String bookingGuid) {
        // Linear search comparing guids ignoring case; the first match wins, and -1 means the
        // booking is not in the list.
        for (int i = 0; i < bookingList.size(); i++) {
            Booking booking = bookingList.get(i);
            if (booking.bookingGuid.equalsIgnoreCase(bookingGuid)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Updates booking status as approved or declined
     *
     * @param approvalEvent
     */
    @SuppressWarnings("unused")
    public void onEvent(BookingApproval approvalEvent) {
        Log.i("NEW BOOKING APPROVAL", approvalEvent.bookingGuid);
        int itemPosition = getItemPosition(approvalEvent.bookingGuid);
        if (itemPosition >= 0) {
            Booking booking = (Booking) myBookingsList.getItem(itemPosition);

            // Only the exact string "accepted" counts as approval; any other value marks the
            // booking rejected. The event date goes into collectedOn.
            if (approvalEvent.approval.equals("accepted")) {
                booking.status = Booking.BOOKED;
            } else {
                booking.status = Booking.REJECTED;
            }

            booking.collectedOn = approvalEvent.date;
            booking.lastUpdatedOn = approvalEvent.lastUpdatedOn;
            booking.save();
            reloadList();
        }
        // Called whether or not the booking is shown, so the list is redrawn on every approval
        // event.
        reloadList();
    }

    /**
     * class for loading booking list item
     */
    class MyBookingsList extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count follows bookingList, so the screen shows a change only after
            // notifyDataSetChanged through reloadList.
            return bookingList.size();
        }

        @Override
        public Object getItem(int position) {
            // A position outside bookingList is logged and gives null; the event handlers only
            // pass positions from getItemPosition, which are in range.
            try {
                return bookingList.get(position);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so a row's id changes when bookings are inserted above it.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder holder = null;
            // Rows are reused: a new row is inflated and its child views cached in a ViewHolder
            // kept as the view tag, while a reused row takes its holder from the tag. Every field
            // the branches below set has to be set again on each call, since a reused row still
            // holds the previous booking's text.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.my_bookings, null);
                holder = new ViewHolder();
                holder.sourceAmount = (TextView) convertView.findViewById(R.id.source_amount);
                holder.destAmount = (TextView) convertView.findViewById(R.id.dest_amount);
                holder.conversionPercent = (TextView) convertView.findViewById(R.id.conversion_percent);
                holder.moneyExchanger = (TextView) convertView.findViewById(R.id.money_exchanger);
                holder.sourceCurrency = (TextView) convertView.findViewById(R.id.source_currency);
                holder.destCurrency = (TextView) convertView.findViewById(R.id.dest_currency);
                holder.bookingCode = (TextView) convertView.findViewById(R.id.bookingCode);
                holder.status = (TextView) convertView.findViewById(R.id.current_status);
                holder.collectByTime = (TextView) convertView.findViewById(R.id.validity_time);
                holder.messageCount = (TextView) convertView.findViewById(R.id.msg_count);
                holder.collectionText = (TextView) convertView.findViewById(R.id.collection_text);
                holder.collectByBlock = (LinearLayout) convertView.findViewById(R.id.collect_by_block);
                holder.fromCurrencyFlag = (ImageView) convertView.findViewById(R.id.source_currency_flag);
                holder.toCurrencyFlag = (ImageView) convertView.findViewById(R.id.dest_currency_flag);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Booking booking = bookingList.get(position);

            // get message count of the current booking
            int messageCount = ChatMessage.getMessageCount(booking.bookingGuid);

            // "#.00" always prints two decimals but no leading zero: 1234.5 gives "1234.50" and
            // 0.5 gives ".50".
            holder.sourceAmount.setText(new DecimalFormat("#.00").format(booking.fromAmount));
            holder.destAmount.setText(new DecimalFormat("#.00").format(booking.toAmount));

            // The figure is per scale units: with rate 0.25 and scale 100, a MYR booking shows (1
            // / 0.25) × 100 = 400.0000, and any other source currency shows 0.25 × 100 = 25.0000.
            if (booking.fromCurrency.equals("MYR")) {
                holder.conversionPercent.setText(new DecimalFormat("0.0000").format((1.0 / booking.rate) * booking.scale));
            } else {
                holder.conversionPercent.setText(new DecimalFormat("0.0000").format(booking.rate * booking.scale));
            }

            holder.moneyExchanger.setText(booking.branchName + " - ");
            holder.destCurrency.setText(booking.toCurrency + " ");
            holder.sourceCurrency.setText(booking.fromCurrency + " ");
            holder.messageCount.setText(String.format(getResources().getString(R.string.n_messages), messageCount));

            // load currency flag
            holder.fromCurrencyFlag.setImageBitmap(Util.getBitmapFromAsset(context, booking.fromCurrency));
            holder.toCurrencyFlag.setImageBitmap(Util.getBitmapFromAsset(context, booking.toCurrency));

            // Codes of one character or none show nothing; longer codes are shown with a leading
            // "#".
            String bookingCodeSymbol = "#" + booking.bookingCode;
            if (booking.bookingCode.length() > 1) {
                holder.bookingCode.setText(bookingCodeSymbol);
            } else {
                holder.bookingCode.setText("");
            }

            // date format for server datetime value
            SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            // date format for display purpose
            SimpleDateFormat showDateFormat = new SimpleDateFormat("dd MMM h:mm a");
            Date collectBy = null;
            try {
                if (booking.collectBy.length() > 0) {
                    // The pattern's Z reads a numeric zone offset such as +0800; an empty
                    // collectBy or one that does not match leaves collectBy null.
                    collectBy = serverDateFormat.parse(booking.collectBy);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The parsed collect-by time is each row's default date text, and the status branches
            // below may replace it; without one the row shows "11:59 PM".
            if (collectBy != null) {
                holder.collectByTime.setText(showDateFormat.format(collectBy));
            } else {
                holder.collectByTime.setText("11:59 PM");
            }

            // The status picks the label, its colour, the caption and which date replaces the
            // default time; the first matching branch wins.
            if (booking.status == Booking.CANCELLED) {
                holder.collectByBlock.setVisibility(View.VISIBLE);
                holder.collectionText.setText(getResources().getString(R.string.cancelled_on));
                holder.status.setText(getResources().getString(R.string.cancelled));

                if (booking.collectedOn != null) {
                    holder.collectByTime.setText(showDateFormat.format(booking.collectedOn));
                }
                holder.status.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
            } else if (booking.status == Booking.AWAITING_ACTION || booking.status == Booking.AWAITING_USER) {
                holder.collectionText.setText(getResources().getString(R.string.collect_by));

                if (booking.status == Booking.AWAITING_ACTION) {
                    holder.status.setText(getResources().getString(R.string.awaiting_action));
                } else {
                    holder.status.setText(getResources().getString(R.string.awaiting_user));
                }
                holder.status.setBackgroundColor(ContextCompat.getColor(context, R.color.light_orange));
                holder.collectByBlock.setVisibility(View.GONE);
            } else if (booking.status == Booking.BOOKED) {
                holder.collectByBlock.setVisibility(View.VISIBLE);
                holder.collectionText.setText(getResources().getString(R.string.collect_by));
                holder.status.setText(getResources().getString(R.string.pending_collection));
                holder.status.setBackgroundColor(ContextCompat.getColor(context, R.color.light_orange));
            } else if (booking.status == Booking.COLLECTED && booking.confirmed && booking.rejectionMessage == null) {
                holder.collectByBlock.setVisibility(View.VISIBLE);
                holder.collectionText.setText(getResources().getString(R.string.collected_on));
                holder.status.setText(getResources().getString(R.string.collection_confirmed));
                // setting collected by and last update on
                if (booking.collectedOn != null) {
                    holder.collectByTime.setText(showDateFormat.format(booking.collectedOn));
                }
                holder.status.setBackgroundColor(ContextCompat.getColor(context, R.color.rate_green_bg));
            } else if (booking.status == Booking.COLLECTED && booking.confirmed) {
                holder.collectByBlock.setVisibility(View.VISIBLE);
                holder.collectionText.setText(getResources().getString(R.string.collected_on));
                holder.collectByTime.setText(showDateFormat.format(booking.lastUpdatedOn));
                holder.status.setText(getResources().getString(R.string.collection_discrepancy));
                holder.status.setBackgroundColor(ContextCompat.getColor(context, R.color.rate_green_bg));
            } else if (booking.status == Booking.COLLECTED) {
                holder.collectByBlock.setVisibility(View.VISIBLE);
                holder.collectionText.setText(getResources().getString(R.string.collected_on));
                holder.status.setText(getResources().getString(R.string.collected));
                if (booking.collectedOn != null) {
                    holder.collectByTime.setText(showDateFormat.format(booking.collectedOn));
                }
                holder.status.setBackgroundColor(ContextCompat.getColor(context, R.color.rate_green_bg));
            } else if (booking.status == Booking.EXPIRED) {
                holder.collectByBlock.setVisibility(View.VISIBLE);
                holder.collectionText.setText(getResources().getString(R.string.expired_on));
                holder.status.setText(getResources().getString(R.string.expired));
                holder.status.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_border));
            } else if (booking.status == Booking.REJECTED) {
                holder.collectByBlock.setVisibility(View.VISIBLE);
                holder.collectionText.setText(getResources().getString(R.string.rejected_on));
                holder.status.setText(getResources().getString(R.string.rejected));
                holder.status.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
                if (booking.rejectedOn != null) {
                    holder.collectByTime.setText(showDateFormat.format(booking.rejectedOn));
                }
            } else if (booking.status == Booking.PAYMENT_REQUESTED) {
                // Payment states show lastUpdatedOn, when set, as the date of the last change.
                holder.collectByBlock.setVisibility(View.VISIBLE);
                holder.collectionText.setText(getResources().getString(R.string.payment_requested_on));
                holder.status.setText(getResources().getString(R.string.payment_requested));
                holder.status.setBackgroundColor(ContextCompat.getColor(context, R.color.light_orange));
                if (booking.lastUpdatedOn != null) {
                    holder.collectByTime.setText(showDateFormat.format(booking.lastUpdatedOn));
                }
                holder.status.setBackgroundColor(ContextCompat.getColor(context, R.color.light_orange));
            } else if (booking.status == Booking.PAYMENT_INITIATED) {
                holder.collectByBlock.setVisibility(View.VISIBLE);
                holder.collectionText.setText(getResources().getString(R.string.payment_initiated_on));
                holder.status.setText(getResources().getString(R.string.payment_initiated));
                if (booking.lastUpdatedOn != null) {
                    holder.collectByTime.setText(showDateFormat.format(booking.lastUpdatedOn));
                }
                // a payment initiated 15 minutes ago or more is shown as cancelled or failed
                if (booking.lastUpdatedOn != null && Util.getCurrentDate().getTime() - booking.lastUpdatedOn.getTime() >= 900000L) {
                    holder.status.setText(getResources().getString(R.string.payment_cancelled_or_failed));
                    holder.collectionText.setText(getResources().getString(R.string.payment_canceled_or_failed_on));
                }
                holder.status.setBackgroundColor(ContextCompat.getColor(context, R.color.light_orange));
            } else if (booking.status == Booking.PAYMENT_FAILED) {
                holder.collectByBlock.setVisibility(View.VISIBLE);
                holder.collectionText.setText(getResources().getString(R.string.payment_failed_on));
                holder.status.setText(getResources().getString(R.string.payment_failed));
                holder.status.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
                if (booking.lastUpdatedOn != null) {
                    holder.collectByTime.setText(showDateFormat.format(booking.lastUpdatedOn));
                }
            } else if (booking.status == Booking.PAYMENT_SUCCESS) {
                holder.collectByBlock.setVisibility(View.VISIBLE);
                holder.collectionText.setText(getResources().getString(R.string.collected_on));
                holder.status.setText(getResources().getString(R.string.waiting_for_collection));
                holder.status.setBackgroundColor(ContextCompat.getColor(context, R.color.rate_green_bg));
                if (booking.lastUpdatedOn != null) {
                    holder.collectByTime.setText(showDateFormat.format(booking.lastUpdatedOn));
                }
            } else if (booking.status == Booking.PAYMENT_CANCELED) {
                holder.collectByBlock.setVisibility(View.VISIBLE);
                holder.collectionText.setText(getResources().getString(R.string.payment_canceled_on));
                holder.status.setText(getResources().getString(R.string.payment_cancelled));
                holder.status.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
                if (booking.lastUpdatedOn != null) {
                    holder.collectByTime.setText(showDateFormat.format(booking.lastUpdatedOn));
                }
                holder.status.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
            } else if (booking.status == Booking.COLLECTION_CONFIRMED) {
                holder.collectByBlock.setVisibility(View.VISIBLE);
                holder.collectionText.setText(getResources().getString(R.string.collected_on));
                holder.status.setText(getResources().getString(R.string.collection_confirmed));
                // setting collected by and last update on
                if (booking.collectedOn != null) {
                    holder.collectByTime.setText(showDateFormat.format(booking.collectedOn));
                }
                holder.status.setBackgroundColor(ContextCompat.getColor(context, R.color.rate_green_bg));
            } else if (booking.status == Booking.COLLECTION_REJECTED) {
                holder.collectByBlock.setVisibility(View.VISIBLE);
                holder.collectionText.setText(getResources().getString(R.string.collected_on));
                holder.status.setText(getResources().getString(R.string.collection_discrepancy));
                // setting collected by and last update on
                if (booking.collectedOn != null) {
                    holder.collectByTime.setText(showDateFormat.format(booking.collectedOn));
                }
                holder.status.setBackgroundColor(ContextCompat.getColor(context, R.color.rate_green_bg));
            } else if (booking.status == Booking.REFUND) {
                // Refunded and uncollected rows keep the collect-by time set above as their date.
                holder.collectByBlock.setVisibility(View.VISIBLE);
                holder.collectionText.setText(getResources().getString(R.string.refunded_on));
                holder.status.setText(getResources().getString(R.string.refunded));
                holder.status.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
            } else if (booking.status == Booking.UNCOLLECTED) {
                holder.collectByBlock.setVisibility(View.VISIBLE);
                holder.collectionText.setText(getResources().getString(R.string.cancelledOn));
                holder.status.setText(getResources().getString(R.string.uncollected));
                holder.status.setBackgroundColor(ContextCompat.getColor(context, R.color.red));
            }

            return convertView;
        }

        /**
         * Holds the view of each booking list
         */
        private class ViewHolder {
            /**
             * Child views of one row, looked up once when the row is inflated and reused each time
             * the row is recycled.
             */
            TextView sourceAmount;
            TextView destAmount;
            TextView conversionPercent;
            TextView moneyExchanger;
            TextView sourceCurrency;
            TextView destCurrency;
            TextView bookingCode;
            TextView status;
            TextView collectByTime;
            TextView messageCount;
            LinearLayout collectByBlock;
            TextView collectionText;
            ImageView fromCurrencyFlag;
            ImageView toCurrencyFlag;

        }
    }
}
