/*
 * Robolectric tests of the chat about a booking, opened from the booking's page. They cover stored
 * and fetched messages, sending, and keeping pushed BM messages of other bookings out of the list.
 * They also cover leaving the event bus on destroy and the login prompt after logout. Each test
 * books first with book and reads the guid with bookingGuid.
 */
package com.belbevik.currenseek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.belbevik.currenseek.custom.CustomActivity;
import com.belbevik.currenseek.model.ChatMessage;

import java.util.UUID;

import de.greenrobot.event.EventBus;

/**
 * The chat about a booking, opened from the booking's page.
 */
public class ChatTest extends AppTestBase {

    /**
     * The pushed reply is stored before the chat opens and shows first. The message sent from
     * elsewhere only comes with the fetch, making two rows, and the user's message becomes the
     * third. On the service the newest message is at index 0.
     */
    @Test
    public void chatShowsStoredMessagesFetchesNewOnesAndSends() throws Exception {
        MainActivity home = loggedInHome();
        BookingConfirmation page = book(home);
        String guid = bookingGuid();
        // One message reached the service from elsewhere; the exchanger's reply came by push.
        ask(c -> c.sendMessage(home, guid, "Sent from my tablet"));
        push("BM", "bookingGuid", guid, "messageGuid", UUID.randomUUID().toString(), "message", "Ready at noon",
                "isExchanger", true, "createdOn", now(), "exchangerName", "Bintang");
        page.findViewById(R.id.alert_money_changer).performClick();
        AddAlertMessage chat = next(page, AddAlertMessage.class);
        ListView list = (ListView) chat.findViewById(R.id.msg_list);
        assertEquals("Ready at noon", ((ChatMessage) list.getAdapter().getItem(0)).message);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("Sent from my tablet", ((ChatMessage) list.getAdapter().getItem(1)).message);

        TextView text = (TextView) chat.findViewById(R.id.msg);
        // Text of spaces only is refused with a toast and nothing is added.
        text.setText("   ");
        chat.findViewById(R.id.send_btn).performClick();
        assertToast(chat, R.string.enter_message_to_send);

        text.setText("See you then");
        chat.findViewById(R.id.send_btn).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("See you then", ((ChatMessage) list.getAdapter().getItem(2)).message);
        assertEquals("", text.getText().toString());
        JSONArray onService = ask(c -> c.getMessages(home, guid)).getJSONArray("data");
        assertEquals(2, onService.length());
        assertEquals("See you then", onService.getJSONObject(0).getString("message"));
    }

    /**
     * A second booking becomes known locally through my bookings, so the push about it is a real
     * message that belongs elsewhere. Only the push for this chat's booking may reach the list.
     */
    @Test
    public void chatShowsOnlyItsBookingsPushedMessagesAndLeavesTheBusWhenClosed() throws Exception {
        MainActivity home = loggedInHome();
        BookingConfirmation page = book(home);
        String guid = bookingGuid();
        // Another booking of the member, made elsewhere and kept here once my bookings lists it.
        String other = ask(c -> c.bookRate(home, 4.38, 100, 438, "USD", "MYR", 2, System.currentTimeMillis() + 3600000L, 60)).getString("guid");
        MyBookings bookings = open(home, CustomActivity.MENU_MY_BOOKINGS, MyBookings.class);
        waitUntil(() -> guids((ListView) bookings.findViewById(R.id.bookings_list)).contains(other));

        page.findViewById(R.id.alert_money_changer).performClick();
        Intent[] opened = new Intent[1];
        waitUntil(() -> (opened[0] = shadowOf(page).getNextStartedActivity()) != null
                && AddAlertMessage.class.getName().equals(opened[0].getComponent().getClassName()));
        // The chat is built with a controller from the intent the page started, so it can be
        // paused, stopped and destroyed below.
        ActivityController<AddAlertMessage> chat = Robolectric.buildActivity(AddAlertMessage.class, opened[0]).setup();
        ListView list = (ListView) chat.get().findViewById(R.id.msg_list);
        push("BM", "bookingGuid", other, "messageGuid", UUID.randomUUID().toString(), "message", "About the other one",
                "isExchanger", true, "createdOn", now(), "exchangerName", "Bintang");
        push("BM", "bookingGuid", guid, "messageGuid", UUID.randomUUID().toString(), "message", "Ready at noon",
                "isExchanger", true, "createdOn", now(), "exchangerName", "Bintang");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Ready at noon", ((ChatMessage) list.getAdapter().getItem(0)).message);

        chat.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(chat.get()));
    }

    @Test
    public void chatAsksALoggedOutUserToLogIn() throws Exception {
        MainActivity home = loggedInHome();
        BookingConfirmation page = book(home);
        // Logging out through the home menu leaves the page open, so opening the chat must now ask
        // for login.
        shadowOf(home).clickMenuItem(CustomActivity.MENU_LOGOUT);

        page.findViewById(R.id.alert_money_changer).performClick();
        next(page, AddAlertMessage.class);
        TextView prompt = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.login_required_text);
        assertNotNull(prompt);
        assertTrue(prompt.getText().length() > 0);
    }
}
