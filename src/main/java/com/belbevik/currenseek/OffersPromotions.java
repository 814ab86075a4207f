/*
 * Shows a list of notifications, newest first, and lets the user open offers from it. The list
 * starts with locally stored notifications, then a server request for offers adds only entries
 * whose guid is not already stored; it saves every such entry but shows only those of type "OP".
 * NotificationUpdate events from EventBus also prepend entries. Tapping a row marks it read, saves
 * it, posts a NotificationCountUpdate, and either opens an offer dialog or reports that the offer
 * has expired. notificationList is the single list shared by the adapter, the server callback, the
 * event handler and the click listener.
 */
package com.belbevik.currenseek;

import android.app.Activity;
import android.content.Context;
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
import android.widget.Toast;

import com.belbevik.currenseek.custom.BaseActivity;
import com.belbevik.currenseek.custom.CustomDialog;
import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.event.NotificationCountUpdate;
import com.belbevik.currenseek.event.NotificationUpdate;
import com.belbevik.currenseek.model.Notification;
import com.belbevik.currenseek.util.RestClient;
import com.belbevik.currenseek.util.Util;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffersPromotions extends BaseActivity implements RestClientListener {

    /**
     * New entries are always inserted at index 0, so the top of the list is the most recently
     * added.
     */
    private List<Notification> notificationList = new ArrayList<>();
    private RestClientListener restClientListener;

    private final Activity context = this;
    private NotificationListAdapter notificationListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offers_promotions);

        // Registration is undone in onDestroy.
        EventBus.getDefault().register(this);

        restClientListener = this;

        setupView();
    }

    private void setupView() {

        // Stored notifications appear at once; the request started next only adds guids that are
        // not yet stored.
        notificationList.addAll(Notification.getNotifications(true));

        getAllOffers();

        ListView notificationListView = (ListView) findViewById(R.id.notifications_list);
        notificationListAdapter = new NotificationListAdapter();
        notificationListView.setAdapter(notificationListAdapter);
        notificationListView.setOnItemClickListener(listItemClickListener);
    }

    private void reloadList() {
        // notifyDataSetChanged must run on the UI thread, and EventBus delivers onEvent on the
        // posting thread, so the refresh is posted through runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                notificationListAdapter.notifyDataSetChanged();
            }
        });
    }

    private void getAllOffers() {
        RestClient restClient = new RestClient("offers_promotions", restClientListener);
        restClient.getOffers(context);
    }

    @Override
    public void onResult(String tag, JSONArray response) {

    }

    @Override
    public void onResult(String tag, JSONObject response) throws JSONException {
        Log.i("OFFERS", response.toString());

        boolean success = response.getBoolean("success");

        if(success) {
            JSONArray notificationArray = response.getJSONArray("offers");

            List<Notification> newOffers = new ArrayList<>();

            Notification notification;
            for (int i = 0; i < notificationArray.length(); i++) {

                // An offer whose guid is already stored is skipped entirely, so repeated fetches
                // add no duplicate rows; from three offers with one guid already stored, only two
                // are handled.
                if(Notification.getByReferenceUUID(notificationArray.getJSONObject(i).getString("guid")) == null) {
                    notification = Notification.fromJson(notificationArray.getJSONObject(i));
                    notification.save();

                    // Each new entry is saved whatever its type, but only type "OP" is added to
                    // this screen's list.
                    if(notificationArray.getJSONObject(i).getString("type").equals("OP"))
                        newOffers.add(notification);
                }
            }

            if(newOffers.size() > 0) {
                // Inserting at index 0 keeps the server's order above existing entries: [A, B]
                // plus new [X, Y] gives [X, Y, A, B].
                notificationList.addAll(0, newOffers);
                reloadList();
            }
        }
    }

    /**
     * Prepends the posted notification without checking its type or guid.
     */
    public void onEvent(NotificationUpdate notificationUpdate) {
        notificationList.add(0, notificationUpdate.notification);
        reloadList();
    }

    private class NotificationListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return notificationList.size();
        }

        @Override
        public Object getItem(int position) {
            // A position out of range yields null instead of throwing.
            try {
                return notificationList.get(position);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so a row's id shifts whenever entries are prepended.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ViewHolder holder;

            // A row is inflated only when no recycled view is offered, and its child views are
            // cached in the tag so later binds skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.notification_item, null);

                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.description = (TextView) convertView.findViewById(R.id.description);
                holder.icon = (ImageView) convertView.findViewById(R.id.notification_icon);
                holder.readStatus = (ImageView) convertView.findViewById(R.id.read_status);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.offerItem = (LinearLayout) convertView.findViewById(R.id.offer_item);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Notification notification = notificationList.get(position);

            holder.title.setText(notification.title);
            holder.description.setText(notification.description);
            // The pattern gives day, abbreviated month, year and 12-hour time with an AM/PM
            // marker. Clearing the text when receivedOn is null matters because a recycled row may
            // still show the previous row's date.
            if(notification.receivedOn != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy, hh:mm aaa");
                String formattedDate = sdf.format(notification.receivedOn);
                holder.date.setText(formattedDate);
            } else
                holder.date.setText("");

            // Type RA gets the rate-alert icon; every other type gets the money-changer icon.
            if(notification.type == Notification.NotificationType.RA) {
                holder.icon.setImageResource(R.drawable.noti_ratealert);
            } else if(notification.type == Notification.NotificationType.BM) {
                holder.icon.setImageResource(R.drawable.noti_moneychanger);
            } else {
                holder.icon.setImageResource(R.drawable.noti_moneychanger);
            }

            // Both branches set the background and the indicator, so a recycled row never keeps
            // the other state.
            if (notification.readStatus) {
                holder.offerItem.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                holder.readStatus.setImageResource(android.R.color.transparent);
            } else {
                holder.offerItem.setBackgroundColor(ContextCompat.getColor(context, R.color.unread_bg));
                holder.readStatus.setImageResource(R.drawable.noti_unread);
            }

            return convertView;
        }
    }

    private class ViewHolder {
        TextView date, title, description;
        LinearLayout offerItem;
        ImageView icon, readStatus;
    }

    private final AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // The row is marked read and saved before the refresh, whether or not the offer has
            // expired, and the null NotificationCountUpdate prompts subscribers to recount unread
            // items.
            final Notification notification = notificationList.get(position);
            notification.readStatus = true;
            notification.save();

            notificationListAdapter.notifyDataSetChanged();

            EventBus.getDefault().post(new NotificationCountUpdate(null));

            // The dialog opens only while validity is strictly after the current date; an offer
            // whose validity equals that instant counts as expired.
            if (notification.validity.after(Util.getCurrentDate()))
                new CustomDialog(context, "offer", notification.notificationGuid).show();
            else
                Toast.makeText(context, getResources().getString(R.string.this_offer_is_expired), Toast.LENGTH_SHORT).show();

        }
    };

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
