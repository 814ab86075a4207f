package com.belbevik.currenseek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * Job 18: the ad dialog shown while a search runs, the ad list and its cached images, the ad page
 * (WebViewActivityAds) with its login gate, and the view report.
 */
public class AdvertisementTest extends AppTestBase {

    /** The seeded adverts: the first links to a page on the vendor's host, the second to its image. */
    private static final String AD_1 = "3f6f7a52-0c1e-4a57-9c57-5c1b8d0a1001", AD_2 = "3f6f7a52-0c1e-4a57-9c57-5c1b8d0a1002";
    private static final String AD_1_LINK = "https://partner.appvendor.example/promotions/usd";

    @Test
    public void adShownWhileSearchingOpensItsPageAndIsReported() throws Exception {
        Activity home = home(SEED_LAT, SEED_LNG);
        // Mend: with nothing stored yet, the first wait fetches the list (it used to fail to parse
        // the empty default and never fetch), stores it and caches each image under its guid.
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

    /** True when the replacement's answer to a view report holds the text. */
    private static boolean reported(String text) {
        return ShadowLog.getLogsForTag("AD VIEWED - POST RESP").stream().anyMatch(l -> l.msg.contains(text));
    }
}
