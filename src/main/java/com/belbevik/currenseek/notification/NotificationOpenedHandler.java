/*
 * Routes taps on OneSignal push notifications to app screens according to the payload's "type"
 * code. notificationOpened first marks the matching stored Notification as read and posts a count
 * update, then, for a logged-in user only, updates local Alert or Booking records and either
 * starts an activity or posts an EventBus event; a logged-out user is sent to MainActivity. Web
 * booking pages get their link through the shared IntentDataHolder singleton, which each path
 * clears before filling. paymentNavigation and openBookingPage serve the payment and
 * booking-update types, reading static fields on BookingConfirmation to choose between opening a
 * page and posting an event.
 */
package com.belbevik.currenseek.notification;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.belbevik.currenseek.AddAlertMessage;
import com.belbevik.currenseek.BookingConfirmation;
import com.belbevik.currenseek.MainActivity;
import com.belbevik.currenseek.MyBookings;
import com.belbevik.currenseek.OutletsActivity;
import com.belbevik.currenseek.PreferenceData;
import com.belbevik.currenseek.RateTracker;
import com.belbevik.currenseek.WebViewActivityAds;
import com.belbevik.currenseek.custom.CurrencySaveApplication;
import com.belbevik.currenseek.event.BookingCompletedEvent;
import com.belbevik.currenseek.event.NotificationCountUpdate;
import com.belbevik.currenseek.event.OfferEvent;
import com.belbevik.currenseek.event.PaymentStatusEvent;
import com.belbevik.currenseek.model.Alert;
import com.belbevik.currenseek.model.Booking;
import com.belbevik.currenseek.model.Notification;
import com.belbevik.currenseek.util.IntentDataHolder;
import com.belbevik.currenseek.util.Util;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with OneSignal as the callback for opened notifications; all routing decisions come
 * from the notification's additionalData JSON.
 */
public class NotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
    /**
     * Used to start every activity here; because it need not be an Activity, each intent carries
     * FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from a non-Activity
     * context.
     */
    private Context context;

    public NotificationOpenedHandler(Context context) {
        this.context = context;
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        OSNotificationAction.ActionType actionType = result.action.type;
        // Notifications sent without custom data carry no additionalData, and such taps are
        // ignored entirely: nothing is marked read and no screen opens.
        JSONObject data = result.notification.payload.additionalData;
        if(data == null)
            return;

        // optString with a null fallback turns a missing "type" key into null, so a payload
        // without a type also ends here.
        String type = data.optString("type",null);
        if(type == null)
            return;
        Log.i("NOTIFICATION OPENED", type);
        Log.i("OneSignal", "Notification type: " + type);
        Log.i("OPENED DATA", data.toString());
        // Mark the notification belonging to the referenced item as read
        try {
            // Each known type looks up its Notification by the guid key it uses ("alertGuid" for
            // RA, "offerGuid" for OP, "bookingGuid" for the payment codes), and any other type
            // falls back to "bookingGuid" with the type as given. A missing key throws
            // JSONException, which skips only the read marking; navigation below still runs.
            if(type.equalsIgnoreCase("RA")){
                Notification notification = Notification.getByRefUUID(data.getString("alertGuid"),"RA");
                notification.readStatus = true;
                notification.save();
                // The NotificationCountUpdate lets listening screens refresh their unread count
                // after the save.
                EventBus.getDefault().post(new NotificationCountUpdate(data.getString("alertGuid")));
            }else if(type.equalsIgnoreCase("OP")){
                Notification notification = Notification.getByRefUUID(data.getString("offerGuid"),"OP");
                notification.readStatus = true;
                notification.save();
                EventBus.getDefault().post(new NotificationCountUpdate(data.getString("offerGuid")));
            }else  if(type.equalsIgnoreCase("PS")){
                Notification notification = Notification.getByRefUUID(data.getString("bookingGuid"),"PS");
                notification.readStatus = true;
                notification.save();
                EventBus.getDefault().post(new NotificationCountUpdate(data.getString("bookingGuid")));
            }else  if(type.equalsIgnoreCase("PR")){
                Notification notification = Notification.getByRefUUID(data.getString("bookingGuid"),"PR");
                notification.readStatus = true;
                notification.save();
                EventBus.getDefault().post(new NotificationCountUpdate(data.getString("bookingGuid")));
            }else  if(type.equalsIgnoreCase("PF")){
                Notification notification = Notification.getByRefUUID(data.getString("bookingGuid"),"PF");
                notification.readStatus = true;
                notification.save();
                EventBus.getDefault().post(new NotificationCountUpdate(data.getString("bookingGuid")));
            } else {
                Notification notification = Notification.getByRefUUID(data.getString("bookingGuid"),type);
                notification.readStatus = true;
                notification.save();
                EventBus.getDefault().post(new NotificationCountUpdate(data.getString("bookingGuid")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Everything below except the final else needs a logged-in user; a logged-out tap only
        // brings MainActivity forward.
        if(PreferenceData.getUserLoggedInStatus(context)){
            // String switch matching is case-sensitive, unlike the equalsIgnoreCase checks above,
            // so "ra" is marked read but opens nothing; type codes not listed here also open
            // nothing.
            switch (type){
                case "UC":
                case "RF":
                case "ODU": {
                    // The intent carries no extras; the target page travels in IntentDataHolder,
                    // cleared first so data from an earlier screen cannot remain alongside the new
                    // link.
                    Intent intent = new Intent(context, WebViewActivityAds.class);

                    try {
                        IntentDataHolder intentDataHolder = IntentDataHolder.getInstance();
                        intentDataHolder.clear();
                        intentDataHolder.putData("link", String.format("%sbooking/created/%s", "https://partner.example/", data.getString("bookingGuid")));
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                    break;
                case "RA":
                    try {
                        // A stored alert is flagged matched and saved before OutletsActivity
                        // opens, searching around the alert's saved location and distance with
                        // results sorted by rate.
                        Alert alert = Alert.getByUUID(data.getString("alertGuid"));
                        if(alert != null){
                            alert.matched = true;
                            alert.save();
                            Intent intentalert = new Intent(context, OutletsActivity.class);
                            Location location = new Location("");
                            // floatValue rounds the coordinate to float before setLatitude widens
                            // it back to double; near 51 degrees a float steps by about 0.0000038,
                            // so the coordinate lands on that grid.
                            location.setLatitude(alert.latitude.floatValue());
                            location.setLongitude(alert.longitude.floatValue());
                            intentalert.putExtra("SEL_LOC", location);
                            intentalert.putExtra("DISTANCE", alert.distance);
                            intentalert.putExtra("sort_by_rate",true);
                            // An alert on an amount the user has is sent as HAVE_AMOUNT, otherwise
                            // as WANT_AMOUNT; either way OutletsActivity also receives from_alert
                            // and the alert guid.
                            if(alert.iHave){
                                intentalert.putExtra("HAVE_AMOUNT", alert.amount);
                                intentalert.putExtra("FROM_CUR", alert.fromCurrency);
                                intentalert.putExtra("TO_CUR", alert.toCurrency);

                            }else {
                                intentalert.putExtra("WANT_AMOUNT", alert.amount);
                                // For a want-alert the amount goes as WANT_AMOUNT; the currencies
                                // pass as stored, as RateTracker's "get it now" passes them.
                                intentalert.putExtra("FROM_CUR", alert.fromCurrency);
                                intentalert.putExtra("TO_CUR", alert.toCurrency);
                            }
                            intentalert.putExtra("from_alert",true);
                            intentalert.putExtra("alert_guid", alert.alertGuid);
                            intentalert.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intentalert);
                        }else{
                            // The alert no longer exists on this device, so the rate tracker is
                            // opened with alert_exists false instead of an outlet search.
                            Intent intentalert = new Intent(context, RateTracker.class);
                            intentalert.putExtra("alert_exists",false);
                            intentalert.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intentalert);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                // Booking approval: a payload status of "booked" (any case) marks the local
                // booking BOOKED and opens its web page; any other status is treated as a decline
                // and shown on MyBookings.
                case "BA":
                    Booking booking = null;
                    try {
                        System.out.println("Booking approved data"+data);
                        // Both bookingGuid and status must be present; a missing one throws and
                        // the whole branch is skipped.
                        booking = Booking.getByUUID(data.getString("bookingGuid"));
                        String status = data.getString("status");
                        System.out.println("status "+status);
                        if (booking != null) {
                            JSONObject branch = new JSONObject(booking.branchDetails);
                            if (status.equalsIgnoreCase("booked")) {
                                if (booking !=null) {
                                    booking.status = Booking.BOOKED;
                                    try {
                                        // A bad or missing lastUpdatedOn is caught separately, so
                                        // the booking is still saved as BOOKED with its previous
                                        // timestamp.
                                        booking.lastUpdatedOn = Util.parseDate(data.getString("lastUpdatedOn"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    booking.save();
                                }

                                if(booking.bookingGuid!=null) {
                                    IntentDataHolder intentDataHolder = IntentDataHolder.getInstance();
                                    intentDataHolder.clear();
                                    intentDataHolder.putData("link", String.format("%sbooking/created/%s", "https://partner.example/", booking.bookingGuid));
                                    Intent intent = new Intent(context, WebViewActivityAds.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                }
                            } else {
                                // MyBookings.active is static state of that screen; when it is
                                // already showing, no second copy is started.
                                if(!MyBookings.active) {
                                    Intent intent = new Intent(context, MyBookings.class);
                                    intent.putExtra("request_declined", true);
                                    intent.putExtra("booking_guid", data.getString("bookingGuid"));
                                    intent.putExtra("reason",data.getString("reason"));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                }

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                // All four payment codes share paymentNavigation, which receives the type to pick
                // the success flag and event.
                case "PR":
                case "PI":
                case "PS":
                case "PF":
                    Log.i("PAYMENT NOTIFICATION", data.toString());
                    try {
                        paymentNavigation(data.getString("bookingGuid"),type);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case "OP":
                    try {
                        // When some app activity is visible the offer is delivered in place
                        // through OfferEvent; otherwise the guid is stored in preferences, not the
                        // intent, before MainActivity is brought forward.
                        if(CurrencySaveApplication.isActivityVisible()) {
                            EventBus.getDefault().post(new OfferEvent(data.getString("offerGuid")));
                        } else {
                            PreferenceData.setOfferGuid(context,data.getString("offerGuid"));
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                // Booking update: with no booking recorded on BookingConfirmation, or one
                // different from this booking while that screen is inactive, the web booking page
                // opens; otherwise MyBookings shows the decline. For example, confirmation last
                // held "A" and is inactive: a notification for "B" opens the page, one for "A"
                // goes to MyBookings.
                case "UBCT": {
                    try {
                        booking = Booking.getByUUID(data.getString("bookingGuid"));
                        JSONObject branch = new JSONObject(booking.branchDetails);
                        String booking_guid = BookingConfirmation.booking_guid;
                        if (booking_guid != null) {
                            if (!BookingConfirmation.active && !booking_guid.equals(data.getString("bookingGuid"))) {
                                openBookingPage(booking,branch,false);
                            } else {
                                if(!MyBookings.active) {
                                    Intent intent = new Intent(context, MyBookings.class);
                                    intent.putExtra("request_declined", true);
                                    intent.putExtra("booking_guid", data.getString("bookingGuid"));
                                    intent.putExtra("reason",data.getString("reason"));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                }
                            }
                        } else {
                            openBookingPage(booking,branch,false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;
                case "BM":{
                    try {
                        String booking_guid = AddAlertMessage.booking_guid;
                        // The message screen opens unless it is recorded for this same booking, or
                        // is active; a booking not stored locally opens nothing.
                        if (booking_guid == null || (!AddAlertMessage.active && !booking_guid.equals(data.getString("bookingGuid")))) {
                            booking = Booking.getByUUID(data.getString("bookingGuid"));
                            if (booking != null) {
                                String booking_code = booking.bookingCode;
                                Intent intent = new Intent(context, AddAlertMessage.class);
                                intent.putExtra("booking_guid", data.getString("bookingGuid"));
                                intent.putExtra("booking_code", booking_code);
                                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        }
                        // Runs whether or not a screen was opened, so the booking's notifications
                        // are marked read even when the message screen was already showing.
                        Notification.markAsRead(data.getString("bookingGuid"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                break;
                case "BCL":
                    try {
                        Log.i("DATA", data.toString());
                        booking = Booking.getByUUID(data.getString("bookingGuid"));
                        // The payload sends amounts as strings; a non-numeric value throws
                        // NumberFormatException, caught below, leaving the booking unsaved.
                        booking.fromAmount = Double.parseDouble(data.getString("fromAmount"));
                        booking.toAmount = Double.parseDouble(data.getString("toAmount"));
                        // Rate is toAmount divided by fromAmount rounded to two decimals: 1234.5 /
                        // 1000 = 1.2345, times 100 is 123.45, Math.round gives 123, divided by 100
                        // gives 1.23. A fromAmount of 0 gives Infinity, which Math.round turns
                        // into Long.MAX_VALUE.
                        booking.rate = Math.round((Double.parseDouble(data.getString("toAmount")) / Double.parseDouble(data.getString("fromAmount")))*100d) / 100d;
                        booking.status = Booking.COLLECTED;
                        booking.collectedOn = Util.parseDate(data.getString("collectedOn"));
                        // The collection time is used as the last-update time as well.
                        booking.lastUpdatedOn = Util.parseDate(data.getString("collectedOn"));
                        booking.save();
                        // Posted after the save so listeners see the collected values both in the
                        // event and in storage.
                        EventBus.getDefault().post(new BookingCompletedEvent(booking.bookingGuid,booking.fromAmount,booking.toAmount,booking.rate,booking.collectedOn,booking.lastUpdatedOn));
                        // Status was just set to COLLECTED, so whether the booking page opens
                        // depends on the confirmed flag alone.
                        if(booking.status == Booking.COLLECTED && !booking.confirmed){
                            IntentDataHolder intentDataHolder = IntentDataHolder.getInstance();
                            intentDataHolder.clear();
                            intentDataHolder.putData("link", String.format("%sbooking/created/%s", "https://partner.example/", data.getString("bookingGuid")));
                            Intent i = new Intent(context, WebViewActivityAds.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(i);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
            }
        }else{
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Opens the booking page for a payment notification, or posts PaymentStatusEvent when
     * BookingConfirmation is active or last held this same booking, so that screen can react in
     * place. PS passes true as the success flag and the other payment codes pass false.
     */
    private void paymentNavigation(String bookingGuid,String type){
        try {
            Booking booking = Booking.getByUUID(bookingGuid);
            // As in the BA branch, a booking not stored on this device opens nothing.
            if (booking == null) return;
            // branchDetails must be valid JSON; otherwise the JSONException is caught and neither
            // a page nor an event follows.
            JSONObject branch = new JSONObject(booking.branchDetails);

            // BookingConfirmation.booking_guid is static and null until that screen has recorded a
            // booking, in which case the page always opens.
            String booking_guid = BookingConfirmation.booking_guid;
            if (booking_guid != null) {
                if (!BookingConfirmation.active && !booking_guid.equals(bookingGuid)) {
                    if(type.equalsIgnoreCase("PS")) {
                        openBookingPage(booking,branch,true);
                    } else {
                        openBookingPage(booking,branch,false);
                    }
                } else {
                    EventBus.getDefault().post(new PaymentStatusEvent(bookingGuid,type));
                }
            } else {
                if(type.equalsIgnoreCase("PS")) {
                    openBookingPage(booking,branch,true);
                } else {
                    openBookingPage(booking,branch,false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the shared IntentDataHolder, stores the web link built from the booking's guid, and
     * starts WebViewActivityAds, which receives the link only through the holder.
     */
    private void openBookingPage(Booking booking,JSONObject branch,boolean success){
        Intent intent = new Intent(context, WebViewActivityAds.class);
        IntentDataHolder intentDataHolder = IntentDataHolder.getInstance();
        intentDataHolder.clear();
        intentDataHolder.putData("link", String.format("%sbooking/created/%s", "https://partner.example/",booking.bookingGuid));
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
