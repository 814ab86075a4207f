package com.belbevik.currenseek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belbevik.currenseek.util.IntentDataHolder;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.UUID;

import de.greenrobot.event.EventBus;

/**
 * The ad dialog shown while a search runs, the ad list and its cached images, the ad page
 * (WebViewActivityAds) with its login gate, and the view report.
 */
public class AdvertisementTest extends AppTestBase {

    /** The seeded adverts: the first links to a page on the vendor's host, the second to its image. */
    private static final String AD_1 = "3f6f7a52-0c1e-4a57-9c57-5c1b8d0a1001", AD_2 = "3f6f7a52-0c1e-4a57-9c57-5c1b8d0a1002";
    private static final String AD_1_LINK = "https://partner.appvendor.example/promotions/usd";

    @Test
    public void adShownWhileSearchingOpensItsPageAndIsReported() throws Exception {
        Activity home = home(SEED_LAT, SEED_LNG);
        // With nothing stored yet, the first wait fetches the list, stores it and caches each
        // image under its guid.
        search(home, "100", false);
        File cache = home.getExternalCacheDir() != null ? home.getExternalCacheDir() : home.getCacheDir();
        waitUntil(() -> new File(cache, AD_1 + ".jpg").length() > 0 && new File(cache, AD_2 + ".jpg").length() > 0);
        assertTrue(PreferenceData.getPrefAdvertisements(home).contains(AD_1));
        assertTrue(PreferenceData.getPrefAdvertisements(home).contains(AD_2));

        // The next wait shows the first advert of the list; a tap opens its link.
        Activity results = search(home, "100", false);
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        ad.findViewById(R.id.ad).performClick();
        Activity page = next(results, WebViewActivityAds.class);

        // A guest on the vendor's page gets the login gate; the page loads, with the member's
        // token, once the login through it is done.
        WebView web = page.findViewById(R.id.webview);
        Dialog gate = ShadowDialog.getLatestDialog();
        assertTrue(gate.isShowing());
        assertEquals(View.VISIBLE, page.findViewById(R.id.header).getVisibility());
        assertNull(shadowOf(web).getLastLoadedUrl());
        gate.findViewById(R.id.img_login_facebook).performClick();
        waitUntil(() -> AD_1_LINK.equals(shadowOf(web).getLastLoadedUrl()));
        assertTrue(shadowOf(web).getLastAdditionalHttpHeaders().get("memberIdToken")
                .contains("Username=\"" + PreferenceData.getUserMemberId(page) + "\""));
        assertEquals(View.GONE, page.findViewById(R.id.header).getVisibility());

        // The results close the wait; the close button then reports the view.
        View close = ad.findViewById(R.id.close_ad);
        waitUntil(() -> close.getVisibility() == View.VISIBLE);
        close.performClick();
        waitUntil(() -> !ad.isShowing() && reported("\"success\":true"));
        assertTrue(ShadowLog.getLogsForTag("RESTCLIENT AD VIEWED").stream().anyMatch(l -> l.msg.endsWith("/adv/" + AD_1)));
    }

    @Test
    public void aClosedAdvertIsReportedOnceAndAnExpiredOneKeepsNoLinkOrGuidOfTheLast() throws Exception {
        Activity home = home(SEED_LAT, SEED_LNG);
        // The list as fetched earlier (its first advert under a guid of this test's own, apart from
        // other tests' reports), its second advert expired since.
        JSONArray adverts = new JSONArray(callService("GET", "/adv/?category=store_specific", null));
        String first = UUID.randomUUID().toString();
        adverts.getJSONObject(0).put("guid", first);
        adverts.getJSONObject(1).put("validity", "2020-01-01T00:00:00+0800");
        PreferenceData.setPrefAdvertisements(home, adverts.toString());
        PreferenceData.setPrefAdCurrentIndex(home, 0);

        // A screen's wait shows the first advert; its answer comes in and the user closes the ad.
        Advertisement advertisement = new Advertisement(home);
        long shown = System.currentTimeMillis();
        advertisement.displayAdvert("Searching", 3000);
        Dialog ad = ShadowDialog.getLatestDialog();
        advertisement.close();
        ad.findViewById(R.id.close_ad).performClick();
        assertFalse(ad.isShowing());
        // The dismissed dialog leaves the event bus, and the ad's timer reports no second view.
        assertFalse(EventBus.getDefault().isRegistered(ad));
        waitUntil(() -> System.currentTimeMillis() > shown + 4000);
        assertEquals(1, reports(first));

        // The next wait drops the expired advert for the default one, which keeps neither
        // the last advert's link (a tap opens nothing) nor its guid (its view is not reported as the
        // first's).
        advertisement.displayAdvert("Searching", 3000);
        shadowOf(home).clearNextStartedActivities();
        ShadowDialog.getLatestDialog().findViewById(R.id.ad).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        advertisement.close();
        advertisement.close();
        assertEquals(1, reports(first));
    }

    @Test
    public void theAdPageLoadsFollowedLinksItselfAndReloadsAfterALoginFromRefresh() throws Exception {
        Activity home = home(SEED_LAT, SEED_LNG);
        String other = "https://www.example.org/travel-money";
        IntentDataHolder.getInstance().clear();
        IntentDataHolder.getInstance().putData("link", other);
        ActivityController<WebViewActivityAds> controller =
                Robolectric.buildActivity(WebViewActivityAds.class, new Intent(home, WebViewActivityAds.class)).setup();
        Activity page = controller.get();
        WebView web = page.findViewById(R.id.webview);
        assertEquals(other, shadowOf(web).getLastLoadedUrl());

        // A guest on a page off the vendor's host taps refresh and logs in through the gate;
        // the page shown is reloaded (the gate, dismissed, leaves the event bus).
        page.findViewById(R.id.refresh).performClick();
        Dialog gate = ShadowDialog.getLatestDialog();
        gate.findViewById(R.id.img_login_facebook).performClick();
        waitUntil(() -> shadowOf(web).getReloadInvocations() == 1);
        assertEquals(View.GONE, page.findViewById(R.id.header).getVisibility());
        assertFalse(EventBus.getDefault().isRegistered(gate));

        // A followed link is loaded by the page (the vendor's with the member's token), and
        // not by the WebView once more.
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, AD_1_LINK));
        assertEquals(AD_1_LINK, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getLastAdditionalHttpHeaders().containsKey("memberIdToken"));

        // The closed page leaves the event bus.
        controller.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(page));
    }

    /** The number of views of the advert reported so far. */
    private static long reports(String guid) {
        return ShadowLog.getLogsForTag("RESTCLIENT AD VIEWED").stream().filter(l -> l.msg.endsWith("/adv/" + guid)).count();
    }

    /** True when the replacement's answer to a view report holds the text. */
    private static boolean reported(String text) {
        return ShadowLog.getLogsForTag("AD VIEWED - POST RESP").stream().anyMatch(l -> l.msg.contains(text));
    }
}
