/*
 * Shows the list of locally stored notifications and merges in new ones from the server and from
 * EventBus. setupView loads the stored notifications into notificationList, requests the server's
 * offers, and attaches NotificationListAdapter, which draws its rows straight from that list.
 * Server items not seen before are saved and put at the front of the list, unless their type is
 * "OP". Events can either put a notification at the front or mark one as read by its guid. Tapping
 * a row marks it read, posts a count update, and opens a screen chosen by the notification's type.
 */
package com.belbevik.currenseek;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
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
import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.event.NotificationCountUpdate;
import com.belbevik.currenseek.event.NotificationUpdate;
import com.belbevik.currenseek.model.Alert;
import com.belbevik.currenseek.model.Booking;
import com.belbevik.currenseek.model.Notification;
import com.belbevik.currenseek.util.IntentDataHolder;
import com.belbevik.currenseek.util.RestClient;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notifications extends BaseActivity implements RestClientListener {

    /**
     * The only data source for the adapter. New items are inserted at index 0, so the most
     * recently added appear first.
     */
    private List<Notification> notificationList = new ArrayList<>();

    private NotificationListAdapter notificationListAdapter;

    /**
     * Holds this activity. It is assigned in onCreate before setupView runs, because getAllOffers
     * passes it to RestClient.
     */
    private RestClientListener restClientListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications);
        EventBus.getDefault().register(this);

        restClientListener = this;
        setupView();
    }

    @Override
    public void onResult(String restApi, JSONArray jsonResponse) {

    }

    /**
     * Each offer is looked up by its guid, and those already stored are skipped, so a repeated
     * response adds nothing. New offers are saved, including type "OP" ones, which are stored but
     * not shown. For example, three offers where one is already stored and one is "OP" give two
     * saves and one row at the front. The restApi name is not checked.
     */
    @Override
    public void onResult(String restApi, JSONObject jsonResponse) throws JSONException {

        Log.i("NOTIFICATIONS", jsonResponse.toString());

        if (jsonResponse.getBoolean("success")) {
            JSONArray notificationArray = jsonResponse.getJSONArray("offers");
            List<Notification> notifications = new ArrayList<>();
            for (int i = 0; i < notificationArray.length(); i++) {
                if (Notification.getByReferenceUUID(notificationArray.getJSONObject(i).getString("guid")) == null) {
                    Notification notification = Notification.fromJson(notificationArray.getJSONObject(i));
                    notification.save();
                    if (!notificationArray.getJSONObject(i).getString("type").equals("OP"))
                        notifications.add(notification);
                }
            }
            if (notifications.size() > 0) {
                // New items are inserted together at the front, keeping their order from the
                // response.
                notificationList.addAll(0, notifications);
                reloadList();
            }
        }

    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Stored notifications are loaded before the request is made, so the list has content before
     * any reply arrives.
     */
    private void setupView() {
        notificationList.addAll(Notification.getNotifications(false));
        getAllOffers();
        ListView listView = (ListView) findViewById(R.id.notifications_list);
        notificationListAdapter = new NotificationListAdapter();
        listView.setAdapter(notificationListAdapter);
        listView.setOnItemClickListener(listItemClickListener);
    }

    /**
     * Posts the refresh to the UI thread, so it can be called from whichever thread delivers a
     * reply or an event.
     */
    private void reloadList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notificationListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Puts the notification at the front without a guid check, unlike the server path.
     */
    public void onEvent(NotificationUpdate notificationUpdate) {
        notificationList.add(0, notificationUpdate.notification);
        reloadList();
    }

    /**
     * A null guid changes no row; the click listener posts exactly that. A guid that matches no
     * row returns -1 and is ignored. A match is marked read, saved and redrawn.
     */
    public void onEvent(final NotificationCountUpdate notificationCountUpdate) {

        Log.i("NOTIFICATION", "NOTIFICATION READ STATUS UPDATE");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (notificationCountUpdate.guid != null) {
                    int position = getItemPosition(notificationCountUpdate.guid);
                    if (position < 0) {
                        return;
                    }
                    Notification n = notificationList.get(position);
                    n.readStatus = true;
                    n.save();
                    reloadList();
                }
            }
        });
    }

    /**
     * Linear scan with a case-insensitive comparison. It returns the first matching index, or -1
     * when nothing matches.
     */
    private int getItemPosition(String guid) {
        for (int i = 0; i < notificationList.size(); i++) {
            if (notificationList.get(i).referenceGuid.equalsIgnoreCase(guid)) {
                return i;
            }
        }
        return -1;
    }

    private final AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            // The click position indexes notificationList directly, since the adapter's rows and
            // ids are list positions.
            Notification notification = notificationList.get(i);
            notification.readStatus = true;
            notification.save();
            notificationListAdapter.notifyDataSetChanged();
            // The null guid asks receivers to update their counts only; this activity's own
            // handler does nothing for null.
            EventBus.getDefault().post(new NotificationCountUpdate(null));

            // The type's string form selects the target screen. Types with no case here are only
            // marked read.
            switch (String.valueOf(notification.type)) {
                case "PR":
                case "PI":
                case "PS":
                case "PF":
                case "BC":
                case "BA":
                case "BCL":
                case "UBCT":
                case "ODU":
                case "UC":
                case "RF": {
                    IntentDataHolder intentData = IntentDataHolder.getInstance();
                    // The shared holder is cleared before the link is stored, so only this link is
                    // carried to the next screen.
                    intentData.clear();
                    String reference = notification.referenceGuid;
                    // The notification's reference guid is appended after the booking/created/
                    // path.
                    String url = String.format("%sbooking/created/%s", "https://partner.example/", reference);
                    intentData.putData("link", url);

                    Intent intent = new Intent(context, WebViewActivityAds.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);

                    break;
                }

                // If a stored alert matches the reference guid, its saved search is opened in
                // OutletsActivity. Otherwise RateTracker opens with alert_exists false. Any
                // exception is printed, and no screen opens.
                case "RA":
                    try {
                        Alert alert = Alert.getByUUID(notification.referenceGuid);
                        if (alert != null) {
                            // readStatus is always true at this point, because it was set at the
                            // top of the handler, so the alert is saved as matched.
                            alert.matched = notification.readStatus;
                            alert.save();

                            Intent goToOutlets = new Intent(context, OutletsActivity.class);
                            // The empty provider name does not matter here; the Location only
                            // carries the alert's coordinates.
                            Location location = new Location("");
                            location.setLatitude(alert.latitude);
                            location.setLongitude(alert.longitude);
                            goToOutlets.putExtra("SEL_LOC", location);
                            goToOutlets.putExtra("DISTANCE", alert.distance);
                            goToOutlets.putExtra("sort_by_rate", true);
                            // With iHave set, the amount is what the user holds; otherwise it is
                            // what they want. The currencies pass as stored either way, as
                            // RateTracker's "get it now" passes them.
                            if (alert.iHave) {
                                goToOutlets.putExtra("HAVE_AMOUNT", alert.amount);
                                goToOutlets.putExtra("FROM_CUR", alert.fromCurrency);
                                goToOutlets.putExtra("TO_CUR", alert.toCurrency);
                            } else {
                                goToOutlets.putExtra("WANT_AMOUNT", alert.amount);
                                goToOutlets.putExtra("FROM_CUR", alert.fromCurrency);
                                goToOutlets.putExtra("TO_CUR", alert.toCurrency);
                            }
                            goToOutlets.putExtra("from_alert", true);
                            goToOutlets.putExtra("alert_guid", alert.alertGuid);
                            goToOutlets.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            context.startActivity(goToOutlets);
                        } else {
                            Intent intent = new Intent(context, RateTracker.class);
                            intent.putExtra("alert_exists", false);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            context.startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // With a stored booking, the message screen opens with its guid and code, and the
                // reference is marked read again through Notification.markAsRead. With no booking,
                // the tap only marks the row read.
                case "BM":
                    Booking bookingItem = Booking.getByUUID(notification.referenceGuid);
                    if (bookingItem != null) {
                        String reference_code = bookingItem.bookingCode;

                        Intent goToMessages = new Intent(context, AddAlertMessage.class);
                        goToMessages.putExtra("booking_guid", notification.referenceGuid);
                        goToMessages.putExtra("booking_code", reference_code);
                        goToMessages.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        context.startActivity(goToMessages);
                        Notification.markAsRead(notification.referenceGuid);
                        notificationListAdapter.notifyDataSetChanged();
                    }
                    break;
            }

        }
    };

    /**
     * Read only when handlers run, after construction has finished, so it does not matter that
     * this field is declared after the listener that uses it.
     */
    private final Activity context = this;

    private class NotificationListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return notificationList.size();
        }

        @Override
        public Object getItem(int i) {
            try {
                return notificationList.get(i);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Rows are recycled through the ViewHolder stored in each view's tag, so findViewById runs
         * only when a row is first inflated.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder viewHolder;
            if (view == null) {
                view = inflater.inflate(R.layout.notification_item, null);
                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) view.findViewById(R.id.title);
                viewHolder.description = (TextView) view.findViewById(R.id.description);
                viewHolder.icon = (ImageView) view.findViewById(R.id.notification_icon);
                viewHolder.readStatus = (ImageView) view.findViewById(R.id.read_status);
                viewHolder.date = (TextView) view.findViewById(R.id.date);
                viewHolder.offerItem = (LinearLayout) view.findViewById(R.id.offer_item);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            Notification notification = notificationList.get(i);
            viewHolder.title.setText(notification.title);

            viewHolder.description.setText(notification.description);

            if (notification.receivedOn != null) {
                // Formats as day, short month name, year, then 12-hour time with an AM/PM marker,
                // using the default locale. A missing date shows as empty.
                String dateText = new SimpleDateFormat("d MMM yyyy, hh:mm aaa").format(notification.receivedOn);
                viewHolder.date.setText(dateText);
            } else {
                viewHolder.date.setText("");
            }

            // Type RA gets the rate-alert icon; every other type, BM included, gets the
            // money-changer icon.
            if (notification.type == Notification.NotificationType.RA) {
                viewHolder.icon.setImageResource(R.drawable.noti_ratealert);
            } else if (notification.type == Notification.NotificationType.BM) {
                viewHolder.icon.setImageResource(R.drawable.noti_moneychanger);
            } else {
                viewHolder.icon.setImageResource(R.drawable.noti_moneychanger);
            }

            // Read rows get a white background and a transparent marker; unread rows get the
            // unread background and the unread dot.
            if (notification.readStatus) {
                viewHolder.offerItem.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                viewHolder.readStatus.setImageResource(android.R.color.transparent);
            } else {
                viewHolder.offerItem.setBackgroundColor(ContextCompat.getColor(context, R.color.unread_bg));
                viewHolder.readStatus.setImageResource(R.drawable.noti_unread);
            }

            return view;
        }
    }

    private class ViewHolder {
        TextView title;
        TextView description;
        TextView date;
        ImageView icon;
        LinearLayout offerItem;
        ImageView readStatus;
    }

    /**
     * The reply arrives at onResult under the name "offers_promotions".
     */
    private void getAllOffers() {
        RestClient restClient = new RestClient("offers_promotions", restClientListener);
        restClient.getOffers(this);
    }

    /**
     * Copies the booking's fields into the shared holder and opens BookingConfirmation.
     * branchDetails must be JSON with a "telephone" key; otherwise JSONException is caught and
     * printed, and nothing opens. A guid with no stored booking does nothing.
     */
    private void paymentDetailsNavigation(String bookingUUID) {
        try {
            Booking booking = Booking.getByUUID(bookingUUID);
            if (booking != null) {
                IntentDataHolder intentData = IntentDataHolder.getInstance();
                intentData.clear();
                JSONObject branchDetails = new JSONObject(booking.branchDetails);
                intentData.putData("branch_name", booking.branchName);
                intentData.putData("booking_code", booking.bookingCode);
                intentData.putData("telephone", branchDetails.getString("telephone"));
                intentData.putData("branch_img", booking.branchImage);
                intentData.putData("fromCurr", booking.fromCurrency);
                intentData.putData("toCurr", booking.toCurrency);
                intentData.putData("rate", booking.rate);
                intentData.putData("fromAmount", booking.fromAmount);
                intentData.putData("toAmount", booking.toAmount);
                intentData.putData("booking_guid", booking.bookingGuid);
                intentData.putData("myBookings", false);
                intentData.putData("collection_by", booking.collectBy);
                intentData.putData("lat", booking.latitude);
                intentData.putData("lng", booking.longitude);

                Intent intent = new Intent(context, BookingConfirmation.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
