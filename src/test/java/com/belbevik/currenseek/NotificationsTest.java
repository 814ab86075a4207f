package com.belbevik.currenseek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belbevik.currenseek.custom.CustomActivity;
import com.belbevik.currenseek.util.IntentDataHolder;
import com.onesignal.OneSignal;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/**
 * Job 17: the Notifications and Offers & promotions screens from the menu, with their unread
 * counts, and the offer dialog.
 */
public class NotificationsTest extends IsolatedTestBase {

    @Test
    public void noticesAreListedNewestFirstAndATapOpensTheBookingPage() throws Exception {
        standAt(SEED_LAT, SEED_LNG);
        Activity home = launch().get();
        String cancelled = UUID.randomUUID().toString(), moved = UUID.randomUUID().toString();
        OneSignal.deliver(push("BC", "bookingGuid", cancelled, "cancelledOn", "2024-05-01T10:00:00+0800",
                "description", "Cancelled by the exchanger"), false);
        OneSignal.deliver(push("UBCT", "bookingGuid", moved, "collectionTime", "2099-05-01T10:00:00+0800",
                "title", "New time", "description", "Collect by 10:00", "reason", "Closed early"), false);
        assertEquals("Notifications (2)", menuTitle(home, CustomActivity.MENU_NOTIFICATIONS));

        Activity notices = open(home, CustomActivity.MENU_NOTIFICATIONS);
        ListView list = notices.findViewById(R.id.notifications_list);
        assertEquals("Collection time changed", text(list, 0, R.id.title));
        assertEquals("Booking Cancelled", text(list, 1, R.id.title));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent page = shadowOf(notices).getNextStartedActivity();
        assertEquals(WebViewActivityAds.class.getName(), page.getComponent().getClassName());
        assertTrue(((String) IntentDataHolder.getInstance().getExtra("link")).endsWith("booking/created/" + moved));
        assertEquals("Notifications (1)", menuTitle(home, CustomActivity.MENU_NOTIFICATIONS));
    }

    @Test
    public void offersAreFetchedAndATapShowsTheOfferOrSaysItExpired() throws Exception {
        standAt(SEED_LAT, SEED_LNG);
        Activity home = launch().get();
        OneSignal.deliver(push("OP", "offerGuid", UUID.randomUUID().toString(), "title", "Last week's deal",
                "description", "Gone", "link", "", "offerImageUrl", "", "validity", "2020-01-01T00:00:00+0800"), false);
        assertEquals("Offers & promotions (1)", menuTitle(home, CustomActivity.MENU_OFFERS));

        Activity offers = open(home, CustomActivity.MENU_OFFERS);
        ListView list = offers.findViewById(R.id.notifications_list);
        waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("Zero commission on USD", text(list, 0, R.id.title));
        assertEquals("Last week's deal", text(list, 2, R.id.title));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals("Zero commission on USD", ((TextView) offer.findViewById(R.id.offer_title)).getText().toString());
        assertEquals(View.VISIBLE, offer.findViewById(R.id.offer_link).getVisibility());
        offer.dismiss();

        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertEquals(offers.getString(R.string.this_offer_is_expired), ShadowToast.getTextOfLatestToast());
        assertEquals("Offers & promotions (1)", menuTitle(home, CustomActivity.MENU_OFFERS));
    }

    /** The title of a menu item as the menu shows it when it opens. */
    private static String menuTitle(Activity home, int menuItem) {
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        home.onPrepareOptionsMenu(menu);
        return menu.findItem(menuItem).getTitle().toString();
    }

    private static String text(ListView list, int position, int viewId) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
    }
}
