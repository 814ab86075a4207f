/*
 * Runs the message thread for one booking. It first shows messages already stored for the booking,
 * then asks the server for more when the user is logged in, and sends trimmed typed text.
 * RestClient replies come back to onResult, keyed by the name given to each client. Messages not
 * yet stored are saved, appended to commentsList, and the adapter is refreshed on the UI thread.
 * Messages posted as ChatMessageEvent are appended too, but only for this booking. The static
 * fields record whether the screen is visible and which booking it shows, between onStart and
 * onStop.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevik.currenseek.custom.BaseActivity;
import com.belbevik.currenseek.custom.BookingConversationEvent;
import com.belbevik.currenseek.custom.CustomDialog;
import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.event.ChatMessageEvent;
import com.belbevik.currenseek.model.Booking;
import com.belbevik.currenseek.model.Branch;
import com.belbevik.currenseek.model.ChatMessage;
import com.belbevik.currenseek.ui.ProfilePictureView;
import com.belbevik.currenseek.util.RestClient;
import com.belbevik.currenseek.util.Util;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAlertMessage extends BaseActivity implements RestClientListener {
    /**
     * Keeps the activity in a field so the anonymous callbacks and the adapter can reach it as a
     * Context.
     */
    private final Activity context = this;
    private EditText postedComment;
    private TextView sendBtn;
    private ListView msgList;
    private CommentsListAdapter commentsListAdapter;
    private List<ChatMessage> commentsList;

    private String branchImage;
    private String bookingGuid;

    /**
     * True only between onStart and onStop, so code outside the activity can tell whether the
     * thread is on screen.
     */
    public static boolean active = false;
    /**
     * Holds the visible thread's booking guid while the screen is started, and is reset to an
     * empty string in onStop.
     */
    public static String booking_guid;

    /**
     * Set to this in onCreate and handed to every RestClient, so all server replies arrive at
     * onResult.
     */
    private RestClientListener restClientListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_alert_message);

        restClientListener = this;
        Bundle extras = getIntent().getExtras();
        // Registration lets EventBus call onEvent and keeps a reference to the activity until the
        // matching unregister in onDestroy.
        EventBus.getDefault().register(this);

        // getExtras returns null when the intent has no extras, so the launching intent must carry
        // booking_guid, booking_code and branch_img.
        bookingGuid = extras.getString("booking_guid");
        String bookingCode = extras.getString("booking_code");

        System.out.println("booking_guid " + bookingGuid);
        System.out.println("bookingCode " + bookingCode);

        branchImage = extras.getString("branch_img");

        commentsList = new ArrayList<>();
        msgList = (ListView) findViewById(R.id.msg_list);
        postedComment = (EditText) findViewById(R.id.msg);
        sendBtn = (TextView) findViewById(R.id.send_btn);

        TextView headerText = (TextView)findViewById(R.id.header_booking_code);
        headerText.setText(bookingCode);

        commentsListAdapter = new CommentsListAdapter();
        msgList.setAdapter(commentsListAdapter);

        // Called after the adapter is attached, because reloadList notifies that adapter.
        getMessages(bookingGuid);

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        // Sending is disabled for bookings in status 2 or 5, and for confirmed bookings in status 1
        Booking booking = Booking.getByUUID(bookingGuid);
        if (booking.status == Booking.CANCELLED
                || booking.status == Booking.REJECTED
                || (booking.status == Booking.COLLECTED && booking.confirmed)) {
            sendBtn.setAlpha(0.5f);
            sendBtn.setEnabled(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        active = true;
        // Exposes the current booking through the static field while the screen is visible.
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
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Returns true for a logged-in user. Otherwise it shows the login dialog and returns false, so
     * the caller skips the network request.
     */
    private boolean verifyLogin() {
        if(PreferenceData.getUserLoggedInStatus(this)) {
            return true;
        } else {
            CustomDialog cd = new CustomDialog(this, "login_booking_view");
            cd.show();

            return false;
        }
    }

    /**
     * Stored messages appear at once. The server fetch then adds only messages whose guid is not
     * yet stored, so the cached ones are not shown twice.
     */
    private void getMessages(String bookingGuid) {
        commentsList.addAll(ChatMessage.messages(bookingGuid));
        reloadList();

        // The "messages" name is the key that onResult switches on.
        RestClient client = new RestClient("messages", restClientListener);
        if(verifyLogin()) {
            client.getMessages(context,bookingGuid);
        }
    }

    private void sendMessage() {
        // Trimming makes whitespace-only input count as empty, which shows a toast instead of
        // sending.
        String msg = postedComment.getText().toString().trim();

        if(msg.length() != 0) {
            // Disabled so a second tap can't send the same text again. It is re-enabled below when
            // the login check fails, or in onResult when the reply arrives.
            sendBtn.setEnabled(false);

            RestClient client = new RestClient("sendMessage", restClientListener);
            if (verifyLogin()) {
                client.sendMessage(context, bookingGuid, msg);
            } else {
                sendBtn.setEnabled(true);
            }
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_message_to_send), Toast.LENGTH_LONG).show();
        }
    }

    // Appends a message about this booking delivered through the event bus
    public void onEvent(ChatMessageEvent event) {
        Log.i("NEW BOOKING MSG", event.messageGuid);

        ChatMessage msg = ChatMessage.getByMessageGuid(event.messageGuid);
        // The message is looked up in local storage by guid. A message belonging to another
        // booking is ignored.
        if (!bookingGuid.equalsIgnoreCase(msg.bookingGuid))
            return;

        commentsList.add(msg);
        reloadList();
    }

    private void appendComment(ChatMessage chatMessage) {
        commentsList.add(chatMessage);
        reloadList();
        clearText();
    }

    private void reloadList() {
        // Posting to the UI thread lets this run from callbacks whatever thread they arrive on.
        runOnUiThread(new Runnable() {
            public void run() {
                commentsListAdapter.notifyDataSetChanged();
                scrollListViewToBottom();
            }
        });
    }

    private void scrollListViewToBottom() {
        // Posting to the list delays the selection until the list has taken in the new item count.
        msgList.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                msgList.setSelection(commentsListAdapter.getCount() - 1);
            }
        });
    }

    /**
     * Empties and unfocuses the input, then toggles the soft keyboard's visibility.
     */
    private void clearText() {
        runOnUiThread(new Runnable() {
            public void run() {
                postedComment.setText("");
                postedComment.clearFocus();

                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                im.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });
    }

    @Override
    public void onResult(String apiName, JSONObject response) throws JSONException {
        switch(apiName) {
            case "messages":
                try {
                    Log.i("MESSAGE RESP", response.toString());

                    List<ChatMessage> messageList = new ArrayList<>();
                    if (response.getBoolean("success")) {
                        JSONArray dataArray = response.getJSONArray("data");
                        ChatMessage msg;

                        // Walks the array from its last element to its first. For data [A, B, C],
                        // the order appended is C, B, A.
                        for (int i = dataArray.length() - 1; i >= 0; i--) {
                            JSONObject messageJson = dataArray.getJSONObject(i);

                            // Skips any guid already stored, so cached messages and those
                            // delivered by events are neither saved nor appended again.
                            if (ChatMessage.getByMessageGuid(messageJson.getString("messageGuid")) == null) {
                                msg = new ChatMessage(bookingGuid
                                        , messageJson.getString("message")
                                        , messageJson.getString("messageGuid")
                                        , messageJson.getBoolean("isExchanger")
                                        , messageJson.getString("createdOn"));
                                msg.save();

                                messageList.add(msg);
                            }
                        }
                    }

                    // The list is only refreshed when at least one new message was stored.
                    if (messageList.size() > 0) {
                        commentsList.addAll(messageList);
                        reloadList();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "sendMessage":
                try {
                    Log.i("SENT MESSAGE RESP", response.toString());

                    List<ChatMessage> messageList = new ArrayList<>();
                    if (response.getBoolean("success")) {
                        JSONObject messageJson = response.getJSONObject("data");

                        System.out.println("alert " + messageJson);
                        ChatMessage msg;

                        // If this guid is already stored, for example because it arrived first as
                        // an event, nothing is appended and the input is not cleared.
                        if (ChatMessage.getByMessageGuid(messageJson.getString("messageGuid")) == null) {
                            msg = new ChatMessage(bookingGuid
                                    , messageJson.getString("message")
                                    , messageJson.getString("messageGuid")
                                    , messageJson.getBoolean("isExchanger")
                                    , messageJson.getString("createdOn"));
                            msg.save();

                            messageList.add(msg);
                        }
                    }

                    if (messageList.size() > 0) {
                        commentsList.addAll(messageList);
                        reloadList();
                        clearText();

                        // Tells other subscribers about the booking's new stored message count and
                        // the current date.
                        EventBus.getDefault().post(new BookingConversationEvent(bookingGuid
                                , ChatMessage.getMessageCount(bookingGuid)
                                , Util.getCurrentDate()));
                    }

                    // Re-enables sending once the reply is handled, whether or not it reported
                    // success.
                    sendBtn.setEnabled(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Neither API name is handled here, so array-shaped replies are ignored.
     */
    @Override
    public void onResult(String apiName, JSONArray response) { }

    /**
     * Reads commentsList directly, so every change to that list must be followed by
     * notifyDataSetChanged, which reloadList does.
     */
    class CommentsListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Returns 0 when the list is null.
            if(commentsList != null)
                return commentsList.size();
            else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            // A position outside the list is logged and returns null instead of throwing.
            try {
                return commentsList.get(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A fresh row is inflated only when none is recycled. Its child views are cached in a
            // ViewHolder set as the row's tag and reused on later calls.
            if(convertView == null) {
                convertView = LayoutInflater.from(getBaseContext())
                        .inflate(R.layout.alert_message,null);

                holder = new ViewHolder();
                holder.post_comment = (TextView) convertView.findViewById(R.id.alert_msg);
                holder.user_image = (ProfilePictureView)convertView.findViewById(R.id.user_image);
                holder.status = (TextView)convertView.findViewById(R.id.current_status);
                holder.post_commented_on = (TextView)convertView.findViewById(R.id.msg_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            ChatMessage message = (ChatMessage)getItem(position);
            // The booking is only needed for its branchId, which leads to the branch logo for
            // received messages.
            Booking booking = Booking.getByUUID(message.bookingGuid);

            holder.post_comment.setText(message.message);

            // The pattern gives the day without padding, a short month name, the year, and a
            // 12-hour time with an AM/PM marker.
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy, hh:mm a");
            String messageTime = sdf.format(message.messagedOn);

            holder.post_commented_on.setText(messageTime);

            Branch branch;
            String branchImage;

            // isExchanger false marks the user's own message: it is labelled "sent" in red. The
            // picture comes from the Facebook id for Facebook logins, and otherwise from the
            // stored image URL when that is non-empty.
            if (message.isExchanger == false) {
                holder.status.setText(getResources().getString(R.string.sent));

                if (PreferenceData.getLoggedInUserType(context) == PreferenceData.LoginType.Facebook) {
                    holder.user_image.setProfileId(PreferenceData.getFacebookLoggedInUserId(context));
                } else {
                    String tmpImage = PreferenceData.getUserImageUrl(context);
                    if (!tmpImage.isEmpty()) {
                        holder.user_image.setImageUrl(tmpImage);
                    }
                }

                String userImage = PreferenceData.getUserImageUrl(context);
                System.out.println("userImage " + userImage);

                holder.status.setTextColor(ContextCompat.getColor(context, R.color.red));
            } else {
                // Received messages are labelled in green. The picture is the branch logo, used
                // only when the branch exists and its logo is non-empty.
                holder.status.setText(getResources().getString(R.string.received));

                branch = Branch.getByBranchId(booking.branchId);
                branchImage = (branch == null) ? null : branch.logo;

                if (branchImage != null && !branchImage.isEmpty()) {
                    holder.user_image.setImageUrl(branchImage);
                }

                holder.status.setTextColor(ContextCompat.getColor(context, R.color.rate_green_bg));
            }

            return convertView;
        }

        /**
         * Caches the row's child views so recycled rows skip repeated findViewById lookups.
         */
        class ViewHolder {
            ProfilePictureView user_image;
            TextView post_comment;
            TextView post_commented_on;
            TextView status;
        }
    }
}
