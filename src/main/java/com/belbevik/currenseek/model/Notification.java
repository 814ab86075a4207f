/*
 * Stores app notifications as ActiveAndroid rows in the Notification table, built either from a
 * push payload keyed by its "type" string or from an offer JSON object. The static
 * fromNotification and fromJson helpers construct a row and save it at once. The query helpers
 * then read rows back, split into offers (type OP) and everything else, count unread rows, and
 * mark rows read by the guid of the booking, alert or offer they point at. Rows start unread, and
 * markAsRead is the only method here that sets them read.
 */
package com.belbevik.currenseek.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.belbevik.currenseek.util.Util;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "Notification")
public class Notification extends Model {

    /**
     * Constant names match the push payload's "type" strings exactly, and rows store the
     * constant's name, which is why the queries compare the type column with strings such as "OP".
     */
    public enum NotificationType {
        BC,//Booking cancelled
        BM,//Booking message
        BA,//Booking Approved or Declined
        BCL,//Booking Completed
        RA,//Rate Tracker
        UBCT, // Booking Collection time
        OP, // Offer
        PR,//Payment Requested
        PI,//Payment Initiated
        PS,//Payment Success
        PF,//Payment Failed
        UC,
        RF,
        ODU
    }

    /**
     * Local row identity: each constructor fills it with a fresh random UUID, so it identifies
     * this stored copy, not the remote event; the id the server sent goes to referenceGuid. An
     * insert that repeats an existing value is silently ignored by the column's conflict rule.
     */
    @Column(name = "notification_guid", unique = true, notNull = true, onUniqueConflict = Column.ConflictAction.IGNORE)
    public String notificationGuid;
    /**
     * Guid of the alert, booking or offer the notification refers to; several rows can share it,
     * and markAsRead and the reference lookups match on it.
     */
    @Column(name = "reference_guid")
    public String referenceGuid;
    @Column(name = "title")
    public String title;
    /**
     * Only the two offer paths set link, imageUrl and validity; every other type leaves them null.
     */
    @Column(name = "link")
    public String link;
    @Column(name = "description")
    public String description;
    @Column(name = "image_url")
    public String imageUrl;
    /**
     * New rows start unread; the unread counters count rows where this is false.
     */
    @Column(name = "read_status")
    public Boolean readStatus = false;
    /**
     * Sort key for getNotifications; BM and BC take it from the payload, the other types from the
     * clock.
     */
    @Column(name = "received_on")
    public Date receivedOn;
    @Column(name = "validity")
    public Date validity;
    @Column(name = "type")
    public NotificationType type;


    public Notification() {

    }

    /**
     * Maps a push payload by its "type". Each branch reads the reference guid key (alertGuid,
     * bookingGuid or offerGuid), a title and a description. The title is fixed text for RA, BC,
     * BA, BCL and UBCT, built from exchangerName for BM, and read from the payload otherwise. The
     * flag argument is not read. Any missing key throws JSONException out of the switch, so the
     * fields after it stay null, but the object is still returned.
     */
    public Notification(JSONObject notificationBody, Boolean fromNotification) {
        try {
            // Read before the guid is generated, so a payload without "type" leaves even
            // notificationGuid null.
            String notifType = notificationBody.getString("type");
            this.notificationGuid = String.valueOf(UUID.randomUUID());
            // The String switch is case-sensitive and has no default branch, so an unknown type
            // such as "XX" leaves every field except notificationGuid null.
            switch (notifType){
                case "RA":
                    this.referenceGuid =   notificationBody.getString("alertGuid");
                    this.title = "Rate Tracker Alert";
                    this.description = notificationBody.getString("description");
                    this.type = NotificationType.RA;
                    this.receivedOn = Util.getCurrentDate();
                    break;
                case "ODU" :
                    this.referenceGuid =   notificationBody.getString("bookingGuid");
                    this.type = NotificationType.ODU;
                    this.title = notificationBody.getString("title");
                    this.description = notificationBody.getString("description");
                    this.receivedOn = Util.getCurrentDate();
                    break;
                case "RF":
                // RF and UC share one body; only the enum value differs.
                case "UC":
                    this.referenceGuid = notificationBody.getString("bookingGuid");
                    if (notifType.equalsIgnoreCase("UC")) {
                        this.type = NotificationType.UC;
                    } else {
                        this.type = NotificationType.RF;
                    }
                    this.title = notificationBody.getString("title");
                    this.description = notificationBody.getString("description");
                    this.receivedOn = Util.getCurrentDate();
                    break;
                case "PF":  //Payment failed
                    this.referenceGuid =   notificationBody.getString("bookingGuid");
                    this.type = NotificationType.PF;
                    this.title = notificationBody.getString("title");
                    this.description = notificationBody.getString("description");
                    this.receivedOn = Util.getCurrentDate();
                    break;
                case "PR":
                    this.referenceGuid = notificationBody.getString("bookingGuid");
                    this.type = NotificationType.PR;
                    this.title = notificationBody.getString("title");
                    this.description = notificationBody.getString("description");
                    this.receivedOn = Util.getCurrentDate();
                    break;
                case "PI": //Payment  Initiated
                    this.referenceGuid =   notificationBody.getString("bookingGuid");
                    this.type = NotificationType.PI;
                    this.title = notificationBody.getString("title");
                    this.description = notificationBody.getString("description");
                    this.receivedOn = Util.getCurrentDate();
                    break;
                case "PS": //Payment success
                     this.referenceGuid =   notificationBody.getString("bookingGuid");
                    this.type = NotificationType.PS;
                    this.title = notificationBody.getString("title");
                    this.description = notificationBody.getString("description");
                    this.receivedOn = Util.getCurrentDate();
                    break;
                case "BM": //booking message
                    this.referenceGuid = notificationBody.getString("bookingGuid");
                    // When exchangerName is "Alpha", the title becomes "Message from Alpha"; the
                    // description comes from "message", not "description".
                    this.title = String.format("Message from %s", notificationBody.getString("exchangerName"));
                    this.description = notificationBody.getString("message");
                    this.type = NotificationType.BM;
                    try {
                        // A ParseException here leaves receivedOn null while the other fields stay
                        // set; BC handles "cancelledOn" the same way.
                        this.receivedOn = Util.parseDate(notificationBody.getString("createdOn"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
                case "BC":
                    this.referenceGuid = notificationBody.getString("bookingGuid");
                    this.title = "Booking Cancelled";
                    this.description = notificationBody.getString("description");
                    this.type = NotificationType.BC;
                    try {
                        this.receivedOn = Util.parseDate(notificationBody.getString("cancelledOn"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
                case "BA":
                    this.referenceGuid = notificationBody.getString("bookingGuid");
                    // Any status other than "rejected", matched ignoring case, gets the approved
                    // title.
                    if(notificationBody.getString("status").equalsIgnoreCase("rejected")){
                        this.title = "Booking Declined";
                    }else{
                        this.title = "Booking Approved";
                    }
                    this.description = notificationBody.getString("description");
                    this.type = NotificationType.BA;
                    this.receivedOn = Util.getCurrentDate();
                    break;
                case "BCL":
                    this.referenceGuid = notificationBody.getString("bookingGuid");
                    this.title = "Booking Completed";
                    this.description = notificationBody.getString("description");
                    this.type = NotificationType.BCL;
                    this.receivedOn = Util.getCurrentDate();
                    break;
                case "UBCT":
                    this.referenceGuid = notificationBody.getString("bookingGuid");
                    this.title = "Collection time changed";
                    this.description = notificationBody.getString("description");
                    this.type = NotificationType.UBCT;
                    this.receivedOn = Util.getCurrentDate();
                    break;
                case "OP":
                    this.referenceGuid =   notificationBody.getString("offerGuid");
                    this.title = notificationBody.getString("title");
                    this.description = notificationBody.getString("description");
                    this.type = NotificationType.OP;
                    this.receivedOn = Util.getCurrentDate();
                    if (notificationBody.getString("link").startsWith("http://") || notificationBody.getString("link").startsWith("https://")) {
                        this.link = notificationBody.getString("link");
                    } else {
                        this.link = "http://" + notificationBody.getString("link");
                    }
                    this.imageUrl = notificationBody.getString("offerImageUrl");
                    try {
                        // This is the last case, so no break is needed; a bad validity date leaves
                        // validity null but keeps the rest.
                        this.validity = Util.parseDate(notificationBody.getString("validity"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an offer row from an offer object whose keys differ from the push payload ("guid" and
     * "image" instead of "offerGuid" and "offerImageUrl"); receivedOn is the current time, as with
     * pushed offers.
     */
    public Notification(JSONObject offerBody) {
        try {
            this.notificationGuid = String.valueOf(UUID.randomUUID());
            this.referenceGuid =   offerBody.getString(
                    "guid");


            this.title = offerBody.getString("title");
            if (offerBody.getString("link").startsWith("http://") || offerBody.getString("link").startsWith("https://"))
                this.link = offerBody.getString("link");
            else
                this.link = "http://" + offerBody.getString("link");
            this.description = offerBody.getString("description");
            this.imageUrl = offerBody.getString("image");
            try {
                // receivedOn is set before the validity parse, so a ParseException leaves only
                // validity null, and type is still set to OP below.
                this.receivedOn = Util.getCurrentDate();
                this.validity = Util.parseDate(offerBody.getString("validity"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Skipped if any getString above threw JSONException, leaving type null.
            this.type = NotificationType.OP;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up by the local random guid; executeSingle gives one matching row, or null when none
     * exists.
     */
    public static Notification getByUUID(String uuid) {
        return new Select().from(Notification.class).where("Notification.notification_guid = ?", uuid).executeSingle();
    }

    /**
     * Several notifications can share a reference guid, such as several events for one booking;
     * with no ordering, the query does not fix which one comes back.
     */
    public static Notification getByReferenceUUID(String uuid) {
        return new Select().from(Notification.class).where("Notification.reference_guid = ?", uuid).executeSingle();
    }

    /**
     * Narrows the reference lookup by type, passed as the enum name, for example "BM" for booking
     * messages.
     */
    public static Notification getByRefUUID(String uuid, String type) {
        return new Select().from(Notification.class).where("Notification.reference_guid = ? and Notification.type = ?", uuid, type).executeSingle();
    }

    /**
     * Splits rows into offers (type OP) and all other notifications, newest first. Rows with a
     * null receivedOn sort last under SQLite's DESC ordering. Rows with a null type appear in
     * neither list, because SQL comparisons with NULL are never true.
     */
    public static List<Notification> getNotifications(boolean isOffers) {
        if (isOffers)
            return new Select().from(Notification.class).where("Notification.type = ?", "OP").orderBy("Notification.received_on desc").execute();
        else
            return new Select().from(Notification.class).where("Notification.type != ?", "OP").orderBy("Notification.received_on desc").execute();

    }

    /**
     * Loads every matching row and returns the list size; getUnreadNotifications gives the same
     * count for non-offer types, mirroring the getNotifications split.
     */
    public static int getUnreadOffers() {
        return new Select().from(Notification.class).where("Notification.read_status = ? and Notification.type = ?", false, "OP").execute().size();
    }

    public static int getUnreadNotifications() {
        return new Select().from(Notification.class).where("Notification.read_status = ? and Notification.type != ?", false, "OP").execute().size();
    }

    /**
     * Builds a row from a push payload and saves it at once, even when parsing stopped part-way
     * and some fields are null.
     */
    public static Notification fromNotification(JSONObject notification) {
        Notification obj = new Notification(notification, true);
        obj.save();
        return obj;
    }

    /**
     * Same as fromNotification, but for offer objects, through the one-argument constructor.
     */
    public static Notification fromJson(JSONObject notification) {
        Notification obj = new Notification(notification);
        obj.save();
        return obj;
    }

    /**
     * Marks every row that shares the reference guid as read, saving each row separately, so all
     * notifications about one booking are cleared together; no match does nothing.
     */
    public static void markAsRead(String referenceGuid) {
        List<Notification> notifications = new Select().from(Notification.class).where("Notification.reference_guid = ?", referenceGuid).execute();
        if (notifications.size() > 0) {
            for (Notification notification :
                    notifications) {
                notification.readStatus = true;
                notification.save();
            }
        }
    }
}
