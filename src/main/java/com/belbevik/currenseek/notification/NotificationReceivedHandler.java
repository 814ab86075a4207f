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
 * This handler turns OneSignal payloads into local saves of bookings, payments, alerts and chat
 * messages, then posts EventBus events so the screens can refresh.
 */
public class NotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {
    private Context context;
    /**
     * The context is used only to send the tracking event in the BCL branch.
     */
    public NotificationReceivedHandler(Context context){
        this.context = context;
    }
    /**
     * This runs once for each received notification. Each branch handles its own errors, so a
     * failure is printed and does not reach OneSignal.
     */
    @Override
    public void notificationReceived(OSNotification notification) {
        JSONObject data = notification.payload.additionalData;
        // Notifications without additionalData or a "type" key are ignored entirely. Nothing is
        // saved or posted for them.
        if (data == null) return;
        String notificationType = data.optString("type", null);
        if (notificationType == null) return;
        Log.i("NOTIFICATION RECEIVED", notificationType);
        Log.i("OneSignal", "Notification type: " + notificationType);
        Log.i("RECEIVED DATA", data.toString());
        // Every notification that has a type is stored and counted before the switch. This
        // includes unknown types and ones whose branch later fails.
        Notification n = Notification.fromNotification(data);
        n.save();
        EventBus.getDefault().post(new NotificationUpdate(n));
        EventBus.getDefault().post(new NotificationCountUpdate(null));
        switch (notificationType) {
            case "BM":
                System.out.println("RECEIVED - BOOKING MESSAGE");
                try {
                    System.out.println("Booking message data" + data);
                    String guid = data.getString("bookingGuid");
                    Booking b = Booking.getByUUID(guid);
                    if (b != null) {
                        ChatMessage chatMessage = ChatMessage.getByMessageGuid(data.getString("messageGuid"));
                        // A messageGuid that is already stored changes nothing. A repeated
                        // delivery therefore neither adds a second message nor raises totalComment
                        // again.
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
                            try {
                                // If the date cannot be made, the booking keeps its previous
                                // lastUpdatedOn but is still saved.
                                b.lastUpdatedOn = Util.getCurrentDate();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            b.save();
                            // The count is read after chatMessage.save(), so it includes the
                            // message just stored.
                            EventBus.getDefault().post(new BookingConversationEvent(b.bookingGuid, ChatMessage.getMessageCount(guid), b.lastUpdatedOn));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "BCL":
                // This branch catches every Exception, so a missing booking or an unparsable
                // amount or date ends it without saving or posting.
                try {
                    //Booking Collected
                    Booking b = Booking.getByUUID(data.getString("bookingGuid"));
                    b.fromAmount = Double.parseDouble(data.getString("fromAmount"));
                    b.toAmount = Double.parseDouble(data.getString("toAmount"));
                    // The rate is always toAmount divided by fromAmount, for example 85 / 100 =
                    // 0.85. Double division does not throw, so a fromAmount of "0" stores Infinity
                    // or NaN.
                    b.rate = Double.parseDouble(data.getString("toAmount")) / Double.parseDouble(data.getString("fromAmount"));
                    b.status = 1;
                    // These parses only feed the log. If collectedOn fails to parse here, the
                    // branch ends before b.save(), and the amounts set above stay in memory only.
                    System.out.println(Util.parseDate(data.getString("collectedOn")).getDate());
                    System.out.println(Util.parseDate(data.getString("collectedOn")).toString());
                    b.collectedOn = Util.parseDate(data.getString("collectedOn"));
                    b.lastUpdatedOn = Util.parseDate(data.getString("collectedOn"));
                    b.save();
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

                    EventBus.getDefault().post(new BookingCompletedEvent(b.bookingGuid, b.fromAmount, b.toAmount, b.rate, b.collectedOn, b.lastUpdatedOn));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case "BC":
                System.out.println("RECEIVED - BOOKING CANCELLED");
                try {
                    System.out.println("Booking cancelled data " + data);
                    Booking b = Booking.getByUUID(data.getString("bookingGuid"));
                    b.status = 2;
                    String bookingNumber = b.branchName;
                    // collectedOn is given the cancellation time from the payload, while
                    // lastUpdatedOn is given the local current date.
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
                    b.fromAmount = Double.parseDouble(data.getString("fromAmount"));
                    b.toAmount = Double.parseDouble(data.getString("toAmount"));
                    b.rate = Double.parseDouble(data.getString("toAmount")) / Double.parseDouble(data.getString("fromAmount"));
                    // A booking already at status 6, 7, 8 or 9 keeps its status and timestamp. Its
                    // amounts and rate are still overwritten and saved, and the event is still
                    // posted.
                    if (b.status != 7 && b.status != 9 && b.status != 8 && b.status != 6) {
                        b.status = 6;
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
                    String transactionId = data.getString("transactionId");
                    String bookingGuid = data.getString("bookingGuid");
                    String bankName = data.getString("bankName");
                    Booking b = Booking.getByUUID(bookingGuid);
                    if (b == null) break;
                    Payment c = Payment.getPaymentByTransactionId(transactionId);
                    if (c == null) {
                        System.out.println("Payment is null");
                        c = new Payment();
                        c.transactionId = transactionId;
                        c.status = 2;
                        c.createdOn = Util.getCurrentDate();
                        c.lastUpdatedOn = Util.getCurrentDate();
                        // The booking status changes only when no payment for this transactionId
                        // exists yet. The booking is still saved on the other path, with only a
                        // new lastUpdatedOn.
                        b.status = 7;
                    } else {
                        System.out.println("Payment is not null");
                        c.transactionId = transactionId;
                        // A payment already at status 3 or 4 keeps its status. Only its bank name,
                        // transaction time and timestamp are refreshed.
                        if (c.status != 4 && c.status != 3) {
                            c.status = 2;
                            c.lastUpdatedOn = Util.getCurrentDate();
                        }
                    }
                    c.bankName = bankName;
                    try {
                        // If transactionTime cannot be parsed, the payment keeps its earlier time,
                        // or none, and is still saved.
                        c.transactionTime = Util.parseDate(data.getString("transactionTime"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    c.booking = b;
                    c.lastUpdatedOn = Util.getCurrentDate();
                    c.save();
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
                    // The booking is saved only when its status actually changes. The payment
                    // below is written every time.
                    if (b.status != 9) {
                        b.status = 9;
                        b.lastUpdatedOn = Util.getCurrentDate();
                        b.save();
                    }
                    Payment c = Payment.getPaymentByTransactionId(data.getString("transactionId"));

                    // A stored payment already at status 4 is left untouched. A new record with
                    // the same transactionId is saved instead, so each repeat of this notification
                    // adds one more row.
                    if (c == null || c.status == 4) {
                        c = new Payment();
                        c.transactionId = data.getString("transactionId");
                        c.status = 4;
                        c.booking = b;
                        c.createdOn = Util.getCurrentDate();
                        c.lastUpdatedOn = Util.getCurrentDate();
                        c.reason = data.getString("description");
                        try {
                            c.transactionTime = Util.parseDate(data.getString("transactionTime"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        c.save();
                    } else {
                        c.status = 4;
                        c.booking = b;
                        c.lastUpdatedOn = Util.getCurrentDate();
                        c.reason = data.getString("description");
                        c.bankName = data.getString("bankName");
                        try {
                            c.transactionTime = Util.parseDate(data.getString("transactionTime"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        c.save();
                    }
                    EventBus.getDefault().post(new PaymentStatusEvent(b.bookingGuid, "PF"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "PS":
                try {
                    Booking b = Booking.getByUUID(data.getString("bookingGuid"));
                    if (b == null) break;
                    // The booking is saved only when its status changes to 8.
                    if (b.status != 8) {
                        b.status = 8;
                        b.lastUpdatedOn = Util.getCurrentDate();
                        b.save();
                    }
                    Payment c = Payment.getPaymentByTransactionId(data.getString("transactionId"));
                    // This matches the PF branch but with status 3. A stored payment already at 3
                    // is left as it is, and a new record with the same transactionId is saved.
                    if (c == null || c.status == 3) {
                        c = new Payment();
                        c.transactionId = data.getString("transactionId");
                        c.status = 3;
                        c.booking = b;
                        c.createdOn = Util.getCurrentDate();
                        c.lastUpdatedOn = Util.getCurrentDate();
                        c.bankName = data.getString("bankName");
                        try {
                            c.transactionTime = Util.parseDate(data.getString("transactionTime"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        c.save();
                    } else {
                        c.status = 3;
                        c.booking = b;
                        c.lastUpdatedOn = Util.getCurrentDate();
                        c.bankName = data.getString("bankName");
                        try {
                            c.transactionTime = Util.parseDate(data.getString("transactionTime"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        c.save();
                    }
                    EventBus.getDefault().post(new PaymentStatusEvent(b.bookingGuid, "PS"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "RA":
                try {
                    Alert a = Alert.getByUUID(data.getString("alertGuid"));
                    if (a == null) break;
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
                    Booking bookings = Booking.getByUUID(data.getString("bookingGuid"));
                    if (bookings == null) break;
                    String statusBooking = data.getString("status");
                    System.out.println("status " + statusBooking);
                    // Statuses are matched without regard to case. Any value other than "booked"
                    // or "rejected" saves nothing and posts no event.
                    if (statusBooking.equalsIgnoreCase("booked")) {
                        bookings.status = 0;
                        // If lastUpdatedOn fails to parse, the older dates are kept, and the
                        // booking is still saved and the approval posted.
                        try {
                            bookings.approvedOn = Util.parseDate(data.getString("lastUpdatedOn"));
                            bookings.lastUpdatedOn = Util.parseDate(data.getString("lastUpdatedOn"));

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        bookings.bookingCode = data.getString("bookingCode");
                        bookings.save();
                        EventBus.getDefault().post(new BookingApproval(bookings.bookingGuid, "accepted", bookings.approvedOn, bookings.lastUpdatedOn));
                    } else if (statusBooking.equalsIgnoreCase("rejected")) {
                        bookings.status = 5;
                        try {
                            bookings.rejectedOn = Util.parseDate(data.getString("lastUpdatedOn"));
                            bookings.lastUpdatedOn = Util.parseDate(data.getString("lastUpdatedOn"));

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        bookings.save();
                        EventBus.getDefault().post(new BookingApproval(bookings.bookingGuid, "rejected", bookings.rejectedOn, bookings.lastUpdatedOn));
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
                    // A bookingGuid with no stored booking is skipped here. Other failures are
                    // caught by the Exception handler below.
                    if (b != null) {
                        // collectBy keeps the raw string. collectedOn and lastUpdatedOn both take
                        // the parsed form of the same value.
                        b.collectBy = data.getString("collectionTime");
                        b.collectedOn = Util.parseDate(data.getString("collectionTime"));
                        b.lastUpdatedOn = Util.parseDate(data.getString("collectionTime"));
                        b.status = 14;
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
                    b.collectedOn = Util.parseDate(data.getString("cancelledOn"));
                    // Case labels match exactly, so the type here is always "UC" or "RF".
                    // lastUpdatedOn is not changed in this branch.
                    if(notificationType.equalsIgnoreCase("UC")) b.status = 16;
                    else  b.status = 15;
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
