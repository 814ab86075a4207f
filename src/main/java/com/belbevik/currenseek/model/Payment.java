/*
 * Stores one payment attempt per transaction id as an ActiveAndroid row in the Payment table,
 * linked to its Booking, with the status held as one of the int codes below.
 */
package com.belbevik.currenseek.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.belbevik.currenseek.util.Util;

import java.util.Date;

@Table(name = "Payment")
public class Payment extends Model {
    /**
     * Status codes 1 to 5; the status column is a plain int, so nothing here stops other values.
     */
    public static final int PAYMENT_REQUESTED = 1;
    public static final int PAYMENT_INITIATED = 2;
    public static final int PAYMENT_SUCCESS = 3;
    public static final int PAYMENT_FAILED = 4;
    public static final int PAYMENT_CANCELED = 5;


    @Column(name = "booking")
    public Booking booking;
    /**
     * Unique: inserting a row with an existing transaction id is silently ignored.
     */
    @Column(name = "transaction_id", unique = true, notNull = true, onUniqueConflict = Column.ConflictAction.IGNORE)
    public String transactionId;
    @Column(name = "status")
    public int status;
    @Column(name = "reason")
    public String reason;
    @Column(name = "created_on")
    public Date createdOn;
    @Column(name = "last_updated_on")
    public Date lastUpdatedOn;
    @Column(name = "bank_name")
    public String bankName;
    @Column(name = "transaction_time")
    public Date transactionTime;
    @Column(name = "fpx_id")
    public String fpxId;

    public Payment() {
    }

    /**
     * Sets createdOn to now; lastUpdatedOn, reason and the bank fields stay null.
     */
    public Payment(String transactionId, int status, Booking booking) {
        this.transactionId = transactionId;
        this.status = status;
        this.booking = booking;
        this.createdOn = Util.getCurrentDate();
    }

    /**
     * transaction_id is unique, so at most one row matches, and the ordering has nothing to choose
     * between; the result is null when none exists.
     */
    public static Payment getPaymentByTransactionId(String transactionId) {
        return new Select().from(Payment.class).where("Payment.transaction_id = ?", transactionId).orderBy("last_updated_on asc").executeSingle();
    }
}
