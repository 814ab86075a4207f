/*
 * Pushes notification payloads of several types and checks three things: how the Notifications and
 * Offers screens list them, how the menu titles count unread items, and what a tap opens. push
 * takes a type code followed by key/value pairs. The menu title carries the unread count in
 * parentheses, and opening a notice lowers it by one. Offers come partly from a fetch and partly
 * from the push, so the offers list is polled until it holds all three.
 */
package com.belbevik.currenseek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.belbevik.currenseek.custom.CustomActivity;
import com.belbevik.currenseek.util.IntentDataHolder;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

/**
 * The Notifications and Offers & promotions screens from the menu, with their unread
 * counts, and the offer dialog.
 */
public class NotificationsTest extends AppTestBase {

    @Test
    public void noticesAreListedNewestFirstAndATapOpensTheBookingPage() throws Exception {
        Activity home = home(SEED_LAT, SEED_LNG);
        // Random guids keep each run's bookings apart from those of earlier runs.
        String cancelled = UUID.randomUUID().toString(), moved = UUID.randomUUID().toString();
        push("BC", "bookingGuid", cancelled, "cancelledOn", "2024-05-01T10:00:00+0800",
                "description", "Cancelled by the exchanger");
        // Pushed second, so it is expected at the top of the list.
        push("UBCT", "bookingGuid", moved, "collectionTime", "2099-05-01T10:00:00+0800",
                "title", "New time", "description", "Collect by 10:00", "reason", "Closed early");
        // Both notices are unread, so the title counts two.
        assertEquals("Notifications (2)", menuTitle(home, CustomActivity.MENU_NOTIFICATIONS));

        Activity notices = open(home, CustomActivity.MENU_NOTIFICATIONS, Notifications.class);
        ListView list = notices.findViewById(R.id.notifications_list);
        assertEquals("Collection time changed", text(row(list, 0), R.id.title));
        assertEquals("Booking Cancelled", text(row(list, 1), R.id.title));

        // The tap opens the booking page with its link held in IntentDataHolder rather than in the
        // intent, and marks the notice read.
        list.performItemClick(row(list, 0), 0, 0);
        Intent page = shadowOf(notices).getNextStartedActivity();
        assertEquals(WebViewActivityAds.class.getName(), page.getComponent().getClassName());
        // The link ends with the guid of the notice that was tapped.
        assertTrue(((String) IntentDataHolder.getInstance().getExtra("link")).endsWith("booking/created/" + moved));
        assertEquals("Notifications (1)", menuTitle(home, CustomActivity.MENU_NOTIFICATIONS));
    }

    @Test
    public void offersAreFetchedAndATapShowsTheOfferOrSaysItExpired() throws Exception {
        Activity home = home(SEED_LAT, SEED_LNG);
        // An offer whose validity has already passed, with an empty link and image.
        push("OP", "offerGuid", UUID.randomUUID().toString(), "title", "Last week's deal",
                "description", "Gone", "link", "", "offerImageUrl", "", "validity", "2020-01-01T00:00:00+0800");
        assertEquals("Offers & promotions (1)", menuTitle(home, CustomActivity.MENU_OFFERS));

        Activity offers = open(home, CustomActivity.MENU_OFFERS, OffersPromotions.class);
        ListView list = offers.findViewById(R.id.notifications_list);
        // Two offers come from the fetch and one from the push; the pushed, expired offer lands
        // last.
        waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("Zero commission on USD", text(row(list, 0), R.id.title));
        assertEquals("Last week's deal", text(row(list, 2), R.id.title));

        // The offer's image is read off the main thread, where a device refuses it, and shown.
        offMainThread(() -> list.performItemClick(row(list, 0), 0, 0));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals("Zero commission on USD", text(offer, R.id.offer_title));
        ImageView image = offer.findViewById(R.id.offer_image);
        // The image loads in the background, so the test waits for a decoded bitmap.
        waitUntil(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        assertEquals(View.VISIBLE, offer.findViewById(R.id.offer_link).getVisibility());
        offer.dismiss();

        // The expired offer only shows a toast. The unread count still stands at one after both
        // taps.
        list.performItemClick(row(list, 2), 2, 2);
        assertToast(offers, R.string.this_offer_is_expired);
        assertEquals("Offers & promotions (1)", menuTitle(home, CustomActivity.MENU_OFFERS));
    }

    /** The title of a menu item as the menu shows it when it opens. */
    private static String menuTitle(Activity home, int menuItem) {
        // menu(home) builds the menu as it appears when opened, so the title includes the current
        // unread count.
        return menu(home).findItem(menuItem).getTitle().toString();
    }
}
