/*
 * ActiveAndroid model for an exchange booking, stored in the Booking table and keyed by a unique
 * booking guid. The JSON constructor maps a server response onto the columns and turns status and
 * payment-mode strings into the int codes declared here. For each entry in transactionDetails it
 * also creates and saves a linked Payment row. Static queries list bookings by last update, either
 * all of them or a limited slice, and fetch one by guid. Payments are read back through the
 * booking's row id.
 */
package com.belbevik.currenseek.model;

import android.location.Location;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.belbevik.currenseek.util.Util;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "Booking")
public class Booking extends Model {

    /**
     * These codes are what the status and paymentMode columns store. Renumbering them changes the
     * meaning of rows that are already saved. Status codes and payment-mode codes share one number
     * range: 11 and 12 are modes, all others are statuses.
     */
    public static final int BOOKED = 0;
    public static final int COLLECTED = 1;
    public static final int CANCELLED = 2;
    public static final int PENDING = 3;
    public static final int EXPIRED = 4;
    public static final int REJECTED = 5;
    public static final int PAYMENT_REQUESTED = 6;
    public static final int PAYMENT_INITIATED = 7;
    public static final int PAYMENT_SUCCESS = 8;
    public static final int PAYMENT_FAILED = 9;
    public static final int PAYMENT_CANCELED = 10;

    public static final int PAYMENT_MODE_ONLINE = 11;
    public static final int PAYMENT_MODE_CASH = 12;
    public static final int AWAITING_ACTION = 13;
    public static final int AWAITING_USER = 14;
    public static final int REFUND = 15;
    public static final int UNCOLLECTED = 16;

    public static final int COLLECTION_CONFIRMED = 17;
    public static final int COLLECTION_REJECTED = 18;


    /**
     * A duplicate guid makes SQLite ignore the conflicting insert, leaving the earlier row in
     * place.
     */
    @Column(name = "booking_guid", notNull = true, unique = true, onUniqueConflict = Column.ConflictAction.IGNORE)
    public String bookingGuid;
    @Column(name = "branch_id", notNull = true)
    public String branchId;
    @Column(name = "from_amount", notNull = true)
    public double fromAmount;

    @Column(name = "to_amount", notNull = true)
    public double toAmount;
    /**
     * Filled from the response's rate key. The rate column below holds the rate supplied by the
     * caller instead.
     */
    @Column(name = "receiving_rate", notNull = true)
    public Double receivingRate;

    @Column(name = "booking_code", notNull = true)
    public String bookingCode;
    @Column(name = "distance")
    public Double distance;
    @Column(name = "rate", notNull = true)
    public Double rate;
    @Column(name = "scale")
    public int scale;

    @Column(name = "collected_on")
    public Date collectedOn;
    /**
     * Defaults to 0, which equals BOOKED, so a status string the constructor does not recognise is
     * read as BOOKED.
     */
    @Column(name = "status")
    public int status;
    /**
     * Stays 0, which is neither mode constant, when the response has no paymentMode or an
     * unrecognised one.
     */
    @Column(name = "payment_mode")
    public int paymentMode;

    @Column(name = "alert_guid")
    public String alertGuid;
    @Column(name = "i_have")
    public Boolean iHave;

    @Column(name = "from_currency", notNull = true)
    public String fromCurrency;
    @Column(name = "to_currency", notNull = true)
    public String toCurrency;

    @Column(name = "branch_details")
    public String branchDetails;
    @Column(name = "branch_name")
    public String branchName;
    @Column(name = "collect_by")
    public String collectBy;
    @Column(name = "latitude")
    public Double latitude;
    @Column(name = "longitude")
    public Double longitude;

    @Column(name = "created_on")
    public Date createdOn;
    @Column(name = "last_updated_on")
    public Date lastUpdatedOn;

    @Column(name = "rejection_message")
    public String rejectionMessage;

    @Column(name = "rejected_on")
    public Date rejectedOn;

    @Column(name = "approved_on")
    public Date approvedOn;

    @Column(name="total_comments")
    public int totalComment;

    @Column(name="branch_image")
    public String branchImage;

    @Column(name="confirmed")
    public Boolean confirmed;

    @Column(name="transaction_purpose")
    public String transactionPurpose;


    /**
     * ActiveAndroid needs a no-argument constructor to build instances from rows.
     */
    public Booking() {
        totalComment = 0;
        iHave = false;
        confirmed = false;
    }

    /**
     * All parsing runs inside one try block. The first missing key or wrong type throws
     * JSONException, which is only printed. Every field after that point keeps its default, so the
     * object can come back partly filled. Rate and distance come from the caller; receivingRate
     * comes from the response.
     */
    public Booking(JSONObject response, Double rate, Double distance, Location currentLocation, Boolean iHave, String alertGuid) {
        totalComment = 0;
        this.iHave = false;
        confirmed = false;

        try {

            // getString, getDouble and getInt throw when a key is absent, so guid, branch,
            // fromAmount, toAmount, rate, bookingCode and scale are all required.
            bookingGuid = response.getString("guid");
            branchName = response.getJSONObject("branch").getString("name");
            // The numeric branch id is stored as text, so an id of 42 becomes "42".
            branchId = String.valueOf(response.getJSONObject("branch").getInt("id"));
            fromAmount = response.getDouble("fromAmount");
            toAmount = response.getDouble("toAmount");
            receivingRate = response.getDouble("rate");
            bookingCode = response.getString("bookingCode");

            this.distance = distance;
            this.rate = rate;

            this.scale = response.getInt("scale");

            if(response.has("paymentMode")){
                // Both comparisons ignore case, so "Online" and "CASH" are matched as well.
                if (response.getString("paymentMode").equalsIgnoreCase("online")) {
                    paymentMode = PAYMENT_MODE_ONLINE;
                } else if (response.getString("paymentMode").equalsIgnoreCase("cash")) {
                    paymentMode = PAYMENT_MODE_CASH;
                }
            }

            // The coordinates are the caller's current location, not the branch's. They stay null
            // when no location is given.
            if (currentLocation != null) {
                latitude = currentLocation.getLatitude();
                longitude = currentLocation.getLongitude();
            }

            // This replaces the false set above only if parsing gets this far. A null argument is
            // stored as null.
            this.iHave = iHave;

            // Matching ignores case. "completed" maps to COLLECTED, "pending_approval" to
            // AWAITING_ACTION and "refunded" to REFUND. PENDING and the two payment-mode codes are
            // never produced here. A value not listed, such as "booked " with a trailing space,
            // leaves status at 0.
            if (response.getString("status").equalsIgnoreCase("booked")) {
                status = BOOKED;

            } else if (response.getString("status").equalsIgnoreCase("awaiting_user")) {
                status = AWAITING_USER;

            } else if (response.getString("status").equalsIgnoreCase("completed")) {
                status = COLLECTED;
            } else if (response.getString("status").equalsIgnoreCase("cancelled")) {
                status = CANCELLED;
            } else if (response.getString("status").equalsIgnoreCase("pending_approval")) {
                status = AWAITING_ACTION;
            } else if (response.getString("status").equalsIgnoreCase("expired")) {
                status = EXPIRED;
            } else if (response.getString("status").equalsIgnoreCase("rejected")) {
                status = REJECTED;
            } else if (response.getString("status").equalsIgnoreCase("payment_requested")) {
                status = PAYMENT_REQUESTED;
            } else if (response.getString("status").equalsIgnoreCase("payment_initiated")) {
                status = PAYMENT_INITIATED;
            } else if (response.getString("status").equalsIgnoreCase("payment_cancelled")) {
                status = PAYMENT_CANCELED;
            } else if (response.getString("status").equalsIgnoreCase("payment_success")) {
                status = PAYMENT_SUCCESS;
            } else if (response.getString("status").equalsIgnoreCase("payment_failed")) {
                status = PAYMENT_FAILED;
            } else if (response.getString("status").equalsIgnoreCase("refunded")) {
                status = REFUND;
            } else if (response.getString("status").equalsIgnoreCase("uncollected")) {
                status = UNCOLLECTED;
            } else if (response.getString("status").equalsIgnoreCase("collection_confirmed")) {
                status = COLLECTION_CONFIRMED;
            }else if (response.getString("status").equalsIgnoreCase("collection_rejected")) {
                status = COLLECTION_REJECTED;
            }
            if(alertGuid != null){
                this.alertGuid = alertGuid;
            }

            // Only the shortCode of each currency object is kept.
            fromCurrency = response.getJSONObject("fromCurrency").getString("shortCode");
            toCurrency = response.getJSONObject("toCurrency").getString("shortCode");

            // The whole branch object is kept as JSON text, so fields not mapped to columns can
            // still be read later.
            branchDetails = response.getJSONObject("branch").toString();

            collectBy = response.getString("collectionBy");


            // A date parse failure is caught here, so parsing continues. If createdOn fails,
            // lastUpdatedOn is not attempted and both stay null; if only lastUpdatedOn fails,
            // createdOn is kept.
            try {

                createdOn = Util.parseDate(response.getString("createdOn"));
                lastUpdatedOn = Util.parseDate(response.getString("lastUpdatedOn"));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if(response.has("image")){
                branchImage = response.getString("image");
            }

            if (response.has("purposeOfTransaction")){
                transactionPurpose = response.getString("purposeOfTransaction");
            }

            // This is the last step of the constructor. When the key is absent or the array is
            // empty, nothing is saved here and the caller must save the booking.
            if(response.has("transactionDetails")){
                JSONArray transactions = response.getJSONArray("transactionDetails");

                if(transactions.length() > 0){
                    for (int i=0; i < transactions.length();i++){
                        JSONObject transactionObject = transactions.getJSONObject(i);
                        Payment payment = new Payment();
                        payment.transactionId = transactionObject.getString("transactionId");
                        // transactionId, FpxRefId, status, transactionDate and reason are all
                        // required in each entry. A missing one aborts this entry and every entry
                        // after it.
                        payment.fpxId = transactionObject.getString("FpxRefId");

                        // Unlike the booking status, this match is case-sensitive. An unlisted
                        // value leaves the payment's status at its default.
                        switch (transactionObject.getString("status")){
                            case "payment_success" :
                                payment.status = Payment.PAYMENT_SUCCESS;
                                break;
                            case "payment_failed" :
                                payment.status = Payment.PAYMENT_FAILED;


                                break;
                            case "payment_initiated" :
                                payment.status = Payment.PAYMENT_INITIATED;

                                break;
                            case "payment_cancelled" :
                                payment.status = Payment.PAYMENT_CANCELED;

                                break;
                            case "payment_requested" :
                                payment.status = Payment.PAYMENT_REQUESTED;

                                break;

                        }

                        try {
                            // An empty transactionDate falls back to the booking's lastUpdatedOn
                            // for both payment dates. For example, "" uses the response's
                            // lastUpdatedOn string.
                            if(transactionObject.getString("transactionDate").length() > 0){
                                payment.createdOn = Util.parseDate(transactionObject.getString("transactionDate"));
                                payment.lastUpdatedOn = Util.parseDate(transactionObject.getString("transactionDate"));
                            }else{
                                payment.createdOn = Util.parseDate(response.getString("lastUpdatedOn"));
                                payment.lastUpdatedOn = Util.parseDate(response.getString("lastUpdatedOn"));
                            }

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        
                        // An empty reason leaves payment.reason unset.
                        if(transactionObject.getString("reason").length() > 0){
                            payment.reason = transactionObject.getString("reason");
                        }
                        
                        // The booking is saved before each payment so that it has a row id to be
                        // referenced. The save repeats once per transaction entry.
                        this.save();

                        payment.booking = this;
                        payment.save();
                    }
                }


            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    public List<Payment> getTransactions(){
        // Payments are matched on this booking's row id, with the most recently updated first. An
        // unsaved booking has no id to match.
        return new Select().from(Payment.class).where("booking = ? ",getId()).orderBy("Payment.last_updated_on desc").execute();
    }

    public static List<Booking> getBookings() {
        // Returns every booking, with the most recently updated first.
        return new Select().from(Booking.class).orderBy("Booking.last_updated_on desc").execute();
    }

    public static List<Booking> getBookings(int size, int page) {
        // page is passed straight to offset as a row count, not multiplied by size. For example,
        // size 10 and page 20 skips 20 rows and returns rows 21 to 30.
        return new Select().from(Booking.class).orderBy("Booking.last_updated_on desc").limit(size).offset(page).execute();
    }

    public static Booking getByUUID(String uuid) {
        // Returns null when no booking has this guid.
        return new Select().from(Booking.class).where("Booking.booking_guid = ?", uuid).executeSingle();
    }
}
