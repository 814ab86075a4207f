/*
 * Handles each OneSignal push notification that arrives while the app runs and brings the local
 * booking, chat, payment and alert records up to date from its custom data. Every notification
 * that carries a "type" is first stored as a Notification and announced on the EventBus. The type
 * code then picks one branch that loads the matching record by its guid, changes it, saves it and
 * usually posts an event so open screens can refresh. Branches share no state apart from the saved
 * records and the Context kept for tracking.
 */
package com.belbevik.currenseek.notification;

import android.content.Context;
import android.util.Log;

import com.belbevik.currenseek.custom.BookingConversationEvent;
import com.belbevik.currenseek.event.AlertMatched;
import com.belbevik.currenseek.event.BookingApproval;
import com.belbevik.currenseek.event.BookingCancelation;
import com.belbevik.currenseek.event.BookingCompletedEvent;
import com.belbevik.currenseek.event.BookingUpdatedEvent;
import com.belbevik.currenseek.event.ChatMessageEvent;
import com.belbevik.currenseek.event.NotificationCountUpdate;
import com.belbevik.currenseek.event.NotificationUpdate;
import com.belbevik.currenseek.event.PaymentStatusEvent;
import com.belbevik.currenseek.model.Alert;
import com.belbevik.currenseek.model.Booking;
import com.belbevik.currenseek.model.ChatMessage;
import com.belbevik.currenseek.model.Notification;
import com.belbevik.currenseek.model.Payment;
import com.belbevik.currenseek.util.Util;
import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

import de.greenrobot.event.EventBus;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OneSignal calls notificationReceived once for each notification it delivers to the app.
 */
public class NotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {
    /**
     * Used only by the tracking call in the "BCL" branch.
     */
    private Context context;
    public NotificationReceivedHandler(Context context){
        this.context = context;
    }
    @Override
    public void notificationReceived(OSNotification notification) {
        // additionalData is the custom key/value payload sent with the push. Without it, or
        // without a "type" key, nothing is stored or posted.
        JSONObject data = notification.payload.additionalData;
        if (data == null) return;
        // The null fallback makes a missing "type" key come back as null, so the next line can
        // return early instead of catching an exception.
        String notificationType = data.optString("type", null);
        if (notificationType == null) return;
        Log.i("NOTIFICATION RECEIVED", notificationType);
        Log.i("OneSignal", "Notification type: " + notificationType);
        Log.i("RECEIVED DATA", data.toString());
        // Storing and announcing come before the switch, so a type that matches no case is still
        // listed and counted, even though no record is changed.
        Notification n = Notification.fromNotification(data);
        n.save();
        EventBus.getDefault().post(new NotificationUpdate(n));
        EventBus.getDefault().post(new NotificationCountUpdate(null));
        switch (notificationType) {
            case "BM":
                System.out.println("RECEIVED - BOOKING MESSAGE");
                try {
                    System.out.println("Booking message data" + data);
                    // A missing key throws JSONException before the message is built, so a partial
                    // payload stores nothing.
                    String guid = data.getString("bookingGuid");
                    Booking b = Booking.getByUUID(guid);
                    // A message for a booking that is not stored on this device is dropped.
                    if (b != null) {
                        ChatMessage chatMessage = ChatMessage.getByMessageGuid(data.getString("messageGuid"));
                        // Lookup by messageGuid makes a repeated delivery of the same message a
                        // no-op, so totalComment is raised only once per message.
                        if (chatMessage == null) {
                            chatMessage = new ChatMessage(
                                    data.getString("bookingGuid"),
                                    data.getString("message"),
                                    data.getString("messageGuid"),
                                    data.getBoolean("isExchanger"),
                                    data.getString("createdOn")
                            );
                            chatMessage.save();
                            EventBus.getDefault().post(new ChatMessageEvent(chatMessage.messageGuid));
                            b.totalComment++;
                            // If the current date cannot be obtained, the old lastUpdatedOn is
                            // kept and the booking is still saved.
                            try {
                                b.lastUpdatedOn = Util.getCurrentDate();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            b.save();
                            // The count sent is recounted from the stored messages for this
                            // booking rather than taken from totalComment.
                            EventBus.getDefault().post(new BookingConversationEvent(b.bookingGuid, ChatMessage.getMessageCount(guid), b.lastUpdatedOn));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "BCL":
                try {
                    //Booking Collected
                    Booking b = Booking.getByUUID(data.getString("bookingGuid"));
                    // Amounts arrive as strings. A non-numeric value throws NumberFormatException,
                    // which the broad catch also takes.
                    b.fromAmount = Double.parseDouble(data.getString("fromAmount"));
                    b.toAmount = Double.parseDouble(data.getString("toAmount"));
                    // Rate is toAmount divided by fromAmount. For example, fromAmount "100" and
                    // toAmount "85.5" give 0.855. A fromAmount of "0" yields Infinity or NaN
                    // rather than an exception, because this is double division.
                    b.rate = Double.parseDouble(data.getString("toAmount")) / Double.parseDouble(data.getString("fromAmount"));
                    b.status = Booking.COLLECTED;
                    System.out.println(Util.parseDate(data.getString("collectedOn")).getDate());
                    System.out.println(Util.parseDate(data.getString("collectedOn")).toString());
                    // Both dates take the server's collectedOn time. A parse failure skips the
                    // save, but the booking object in memory has already changed.
                    b.collectedOn = Util.parseDate(data.getString("collectedOn"));
                    b.lastUpdatedOn = Util.parseDate(data.getString("collectedOn"));
                    b.save();
                    // A failed put is printed, and tracking still fires with whatever properties
                    // were added.
                    JSONObject props = new JSONObject();
                    try {
                        props.put("branchId", b.branchId);
                        props.put("branchName", b.branchName);
                        props.put("bookingGuid", b.bookingGuid);
                        props.put("fromCurrency", b.fromCurrency);
                        props.put("toCurrency", b.toCurrency);
                        props.put("rate", b.rate);
                        props.put("fromAmount", b.fromAmount);
                        props.put("toAmount", b.toAmount);
                        props.put("iHave", b.iHave);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Util.triggerTrackingEvent(context, props, "Collected booking notification");

                    // The event carries the new values, so listeners can update without reloading
                    // the booking.
                    EventBus.getDefault().post(new BookingCompletedEvent(b.bookingGuid, b.fromAmount, b.toAmount, b.rate, b.collectedOn, b.lastUpdatedOn));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case "BC":
                System.out.println("RECEIVED - BOOKING CANCELLED");
                try {
                    System.out.println("Booking cancelled data " + data);
                    // As in "BCL", a booking missing locally ends in the catch without any save.
                    Booking b = Booking.getByUUID(data.getString("bookingGuid"));
                    b.status = Booking.CANCELLED;
                    String bookingNumber = b.branchName;
                    // The cancellation time is kept in collectedOn, while lastUpdatedOn uses the
                    // device's clock rather than the server's.
                    b.collectedOn = Util.parseDate(data.getString("cancelledOn"));
                    b.lastUpdatedOn = Util.getCurrentDate();
                    b.save();
                    EventBus.getDefault().post(new BookingCancelation(b.bookingGuid, b.collectedOn, b.lastUpdatedOn));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "PR":
                try {
                    Log.i("PR RECEIVED", data.toString());
                    Booking b = Booking.getByUUID(data.getString("bookingGuid"));
                    // A booking not stored on this device is skipped, as in the BM branch; it
                    // comes with its status from the web service when the bookings are next
                    // fetched.
                    if (b == null) break;
                    // Amounts and rate are overwritten and the event is posted even when the
                    // status below stays unchanged.
                    b.fromAmount = Double.parseDouble(data.getString("fromAmount"));
                    b.toAmount = Double.parseDouble(data.getString("toAmount"));
                    b.rate = Double.parseDouble(data.getString("toAmount")) / Double.parseDouble(data.getString("fromAmount"));
                    // The status moves to PAYMENT_REQUESTED only from a non-payment status. A late
                    // "PR" that arrives after initiation, failure or success therefore does not
                    // roll the booking back, and lastUpdatedOn changes only with the status.
                    if (b.status != Booking.PAYMENT_INITIATED && b.status != Booking.PAYMENT_FAILED && b.status != Booking.PAYMENT_SUCCESS && b.status != Booking.PAYMENT_REQUESTED) {
                        b.status = Booking.PAYMENT_REQUESTED;
                        b.lastUpdatedOn = Util.getCurrentDate();
                    }
                    b.save();
                    EventBus.getDefault().post(new PaymentStatusEvent(b.bookingGuid, "PR"));
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            case "PI":
                try {
                    // All three keys are read before any lookup, so a payload missing one of them
                    // changes nothing.
                    String transactionId = data.getString("transactionId");
                    String bookingGuid = data.getString("bookingGuid");
                    String bankName = data.getString("bankName");
                    Booking b = Booking.getByUUID(bookingGuid);
                    if (b == null) break;
                    Payment payment = Payment.getPaymentByTransactionId(transactionId);
                    // Only a first-seen transaction moves the booking to PAYMENT_INITIATED. For a
                    // known transaction the booking status is left as it is.
                    if (payment == null) {
                        System.out.println("Payment is null");
                        payment = new Payment();
                        payment.transactionId = transactionId;
                        payment.status = Payment.PAYMENT_INITIATED;
                        payment.createdOn = Util.getCurrentDate();
                        payment.lastUpdatedOn = Util.getCurrentDate();
                        b.status = Booking.PAYMENT_INITIATED;
                    } else {
                        System.out.println("Payment is not null");
                        payment.transactionId = transactionId;
                        // A final failed or successful outcome is not overwritten by an initiation
                        // notice that arrives later.
                        if (payment.status != Payment.PAYMENT_FAILED && payment.status != Payment.PAYMENT_SUCCESS) {
                            payment.status = Payment.PAYMENT_INITIATED;
                            payment.lastUpdatedOn = Util.getCurrentDate();
                        }
                    }
                    payment.bankName = bankName;
                    // An unparseable transactionTime keeps the previous value, and the payment is
                    // still saved.
                    try {
                        payment.transactionTime = Util.parseDate(data.getString("transactionTime"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // The payment is linked to the booking and saved before the booking. This
                    // branch posts no event.
                    payment.booking = b;
                    payment.lastUpdatedOn = Util.getCurrentDate();
                    payment.save();
                    b.lastUpdatedOn = Util.getCurrentDate();
                    b.save();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "PF":
                try {
                    Booking b = Booking.getByUUID(data.getString("bookingGuid"));
                    if (b == null) break;
                    // The booking is saved here only when its status actually changes to failed.
                    if (b.status != Booking.PAYMENT_FAILED) {
                        b.status = Booking.PAYMENT_FAILED;
                        b.lastUpdatedOn = Util.getCurrentDate();
                        b.save();
                    }
                    // The lookup happens after the booking update. A missing "transactionId" then
                    // aborts the payment part, but the booking change is already saved.
                    Payment payment = Payment.getPaymentByTransactionId(data.getString("transactionId"));

                    // A new failed record is created when no record matches the transactionId or
                    // the match is already failed. Otherwise the matching record is switched to
                    // failed in place.
                    if (payment == null || payment.status == Payment.PAYMENT_FAILED) {
                        payment = new Payment();
                        // The new record does not set bankName, while the update below copies it
                        // from the payload.
                        payment.transactionId = data.getString("transactionId");
                        payment.status = Payment.PAYMENT_FAILED;
                        payment.booking = b;
                        payment.createdOn = Util.getCurrentDate();
                        payment.lastUpdatedOn = Util.getCurrentDate();
                        payment.reason = data.getString("description");
                        try {
                            payment.transactionTime = Util.parseDate(data.getString("transactionTime"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        payment.save();
                    } else {
                        payment.status = Payment.PAYMENT_FAILED;
                        payment.booking = b;
                        payment.lastUpdatedOn = Util.getCurrentDate();
                        payment.reason = data.getString("description");
                        payment.bankName = data.getString("bankName");
                        try {
                            payment.transactionTime = Util.parseDate(data.getString("transactionTime"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        payment.save();
                    }
                    // Posted only after both records are written, so a JSONException above
                    // suppresses the event.
                    EventBus.getDefault().post(new PaymentStatusEvent(b.bookingGuid, "PF"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "PS":
                try {
                    Booking b = Booking.getByUUID(data.getString("bookingGuid"));
                    if (b == null) break;
                    // As in "PF", the booking is saved only when its status changes.
                    if (b.status != Booking.PAYMENT_SUCCESS) {
                        b.status = Booking.PAYMENT_SUCCESS;
                        b.lastUpdatedOn = Util.getCurrentDate();
                        b.save();
                    }
                    Payment payment = Payment.getPaymentByTransactionId(data.getString("transactionId"));
                    // A new successful record is created when no record matches or the match has
                    // already succeeded. Otherwise the existing record is switched to success.
                    if (payment == null || payment.status == Payment.PAYMENT_SUCCESS) {
                        payment = new Payment();
                        payment.transactionId = data.getString("transactionId");
                        payment.status = Payment.PAYMENT_SUCCESS;
                        payment.booking = b;
                        payment.createdOn = Util.getCurrentDate();
                        payment.lastUpdatedOn = Util.getCurrentDate();
                        payment.bankName = data.getString("bankName");
                        try {
                            payment.transactionTime = Util.parseDate(data.getString("transactionTime"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        payment.save();
                    } else {
                        payment.status = Payment.PAYMENT_SUCCESS;
                        payment.booking = b;
                        payment.lastUpdatedOn = Util.getCurrentDate();
                        payment.bankName = data.getString("bankName");
                        try {
                            payment.transactionTime = Util.parseDate(data.getString("transactionTime"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        payment.save();
                    }
                    // Listeners receive the same PaymentStatusEvent type for "PR", "PF" and "PS",
                    // and the code string tells them apart.
                    EventBus.getDefault().post(new PaymentStatusEvent(b.bookingGuid, "PS"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "RA":
                try {
                    Alert a = Alert.getByUUID(data.getString("alertGuid"));
                    // An alert that is not stored locally is skipped.
                    if (a == null) break;
                    // Only the matched flag and the event change. Nothing else from the payload is
                    // read.
                    a.matched = true;
                    a.save();
                    EventBus.getDefault().post(new AlertMatched(a.alertGuid));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "BA":
                System.out.println("RECEIVED - BOOKING APPROVED");
                try {
                    System.out.println("Booking approved data" + data);
                    Booking booking = Booking.getByUUID(data.getString("bookingGuid"));
                    if (booking == null) break;
                    // The status is compared ignoring case. Any value other than "booked" or
                    // "rejected" changes nothing and posts nothing.
                    String statusBooking = data.getString("status");
                    System.out.println("status " + statusBooking);
                    if (statusBooking.equalsIgnoreCase("booked")) {
                        booking.status = Booking.BOOKED;
                        // A date parse failure is caught inside, so the booking is still saved
                        // with its new status and its old dates.
                        try {
                            booking.approvedOn = Util.parseDate(data.getString("lastUpdatedOn"));
                            booking.lastUpdatedOn = Util.parseDate(data.getString("lastUpdatedOn"));

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // The booking code is set only on approval, and a missing "bookingCode"
                        // aborts before the save.
                        booking.bookingCode = data.getString("bookingCode");
                        booking.save();
                        // Listeners receive "accepted", not the "booked" string sent by the
                        // server.
                        EventBus.getDefault().post(new BookingApproval(booking.bookingGuid, "accepted", booking.approvedOn, booking.lastUpdatedOn));
                    } else if (statusBooking.equalsIgnoreCase("rejected")) {
                        booking.status = Booking.REJECTED;
                        try {
                            // On rejection the server's lastUpdatedOn fills both rejectedOn and
                            // lastUpdatedOn.
                            booking.rejectedOn = Util.parseDate(data.getString("lastUpdatedOn"));
                            booking.lastUpdatedOn = Util.parseDate(data.getString("lastUpdatedOn"));

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        booking.save();
                        EventBus.getDefault().post(new BookingApproval(booking.bookingGuid, "rejected", booking.rejectedOn, booking.lastUpdatedOn));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "UBCT":
            case "ODU":
                try {
                    //Booking collection time update
                    Booking b = Booking.getByUUID(data.getString("bookingGuid"));
                    if (b != null) {
                        // The raw collectionTime string is kept in collectBy, and its parsed form
                        // fills collectedOn and lastUpdatedOn. A parse failure reaches the broad
                        // catch before the save.
                        b.collectBy = data.getString("collectionTime");
                        b.collectedOn = Util.parseDate(data.getString("collectionTime"));
                        b.lastUpdatedOn = Util.parseDate(data.getString("collectionTime"));
                        // Both type codes set the same status, AWAITING_USER.
                        b.status = Booking.AWAITING_USER;
                        b.save();
                        EventBus.getDefault().post(new BookingUpdatedEvent(b.bookingGuid));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "RF":
            case "UC":
                try {
                    Booking b = Booking.getByUUID(data.getString("bookingGuid"));
                    // Both types read "cancelledOn" into collectedOn, and lastUpdatedOn is left
                    // unchanged. A booking missing locally ends in the catch below.
                    b.collectedOn = Util.parseDate(data.getString("cancelledOn"));
                    // The switch has already matched the exact code, so ignoring case makes no
                    // difference here. "UC" gives UNCOLLECTED and "RF" gives REFUND.
                    if(notificationType.equalsIgnoreCase("UC")) b.status = Booking.UNCOLLECTED;
                    else  b.status = Booking.REFUND;
                    b.save();
                    EventBus.getDefault().post(new BookingUpdatedEvent(b.bookingGuid));

                }
                catch(Exception e){
                    e.printStackTrace();
                }
                break;
        }
    }
}
