/*
 * Drives login and app sharing through the home screen's options menu. It checks four things: the
 * stored login preferences, the member profile read back from the service, the login events posted
 * on the event bus, and the intents the app starts. The OAuth tests use returnFromBrowser. It
 * follows the sign-in page's redirect and launches whichever activity the manifest gives the
 * callback link, as a browser would. Events must be listening before the action that posts. The
 * finally blocks unregister it, so a failed assertion never leaves it subscribed to the default
 * bus for later tests.
 */
package com.belbevik.currenseek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belbevik.currenseek.custom.CustomActivity;
import com.belbevik.currenseek.custom.LoginLogoutEvent;
import com.belbevik.currenseek.custom.UserRegistrationEvent;
import com.facebook.login.widget.LoginButton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import de.greenrobot.event.EventBus;

/**
 * Log in and out from the menu (Facebook, Google, Twitter through their
 * stand-ins), and share the app (Twitter post with the OAuth round trip, Facebook, Google+).
 */
public class LoginShareTest extends AppTestBase {

    @Test
    public void logInFromMenuKeepsMemberIdThenLogOutFromMenu() throws Exception {
        Activity home = home(SEED_LAT, SEED_LNG);
        // Listening starts before the click so that both the login and the registration events are
        // caught.
        Events events = Events.listen();
        try {
            Dialog login = menuDialog(home, CustomActivity.MENU_LOGIN);
            login.findViewById(R.id.img_login_facebook).performClick();
            // The dialog closes as soon as the button is clicked, before the login has finished,
            // so the status is polled rather than read at once.
            assertFalse(login.isShowing());
            waitUntil(() -> PreferenceData.getUserLoggedInStatus(home));

            String memberId = PreferenceData.getUserMemberId(home);
            JSONObject profile = profile(memberId);
            assertEquals(LoginButton.LOCAL_USER_ID, profile.getString("facebookId"));
            assertEquals("local.user@example.com", profile.getString("email"));
            // The per-user share link ends with this member's id.
            assertTrue(PreferenceData.getUserBasedShareURL(home).endsWith(memberId));
            // Order matters: the login event comes before the registration event, and nothing else
            // is posted in between.
            assertEquals(Arrays.asList("login true", "registration"), events.seen);
            // menu(home) gives the menu as it now stands; once logged in, the login item is
            // hidden.
            assertFalse(menu(home).findItem(CustomActivity.MENU_LOGIN).isVisible());

            shadowOf(home).clickMenuItem(CustomActivity.MENU_LOGOUT);
            assertFalse(PreferenceData.getUserLoggedInStatus(home));
            assertNull(PreferenceData.getUserMemberId(home));
            // Logging out appends a third event, so index 2 checks just that one.
            assertEquals("login false", events.seen.get(2));
            assertTrue(menu(home).findItem(CustomActivity.MENU_LOGIN).isVisible());
        } finally {
            events.stop();
        }
    }

    @Test
    public void shareAppByTwitterPostAfterOAuthRoundTripThenDuplicateIsRefused() throws Exception {
        Activity home = loggedInHome();
        Dialog share = menuDialog(home, CustomActivity.MENU_SHARE_APP);

        // No stored token: the authorisation page opens and its callback posts. Twitter is
        // called off the main thread (here, and below in the callback), as a device requires.
        offMainThread(() -> share.findViewById(R.id.twitter).performClick());
        // The click ran on another thread, so the authorisation page's intent is polled for.
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Activity post = returnFromBrowser(home, "oauth://currenseekpost");
        assertTrue(post instanceof TwitterPostActivity);
        // The posting activity finishes itself once the post is done.
        assertTrue(post.isFinishing());
        assertToast(home, R.string.twitter_post);
        // The access token is kept, which is why the second click below needs no browser.
        assertNotNull(PreferenceData.getTwitterAccessToken(home));

        // The stored token posts the same text again, which Twitter refuses.
        offMainThread(() -> share.findViewById(R.id.twitter).performClick());
        assertToast(home, R.string.duplicate_post);
        // getNextStartedActivity consumes the queue; null shows that no second authorisation page
        // was opened.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void shareAppOnFacebookAndGooglePlusAndLoggedOutShareAsksToLogIn() throws Exception {
        Activity home = home(SEED_LAT, SEED_LNG);
        // While logged out, the share item shows a login-required dialog instead of the share
        // options.
        Dialog login = menuDialog(home, CustomActivity.MENU_SHARE_APP);
        assertEquals(home.getString(R.string.login_required_to_webView), text(login, R.id.login_required_text));
        // Dismissed so that the next menuDialog call sees the share dialog as the latest one.
        login.dismiss();

        logIn(home);
        Dialog share = menuDialog(home, CustomActivity.MENU_SHARE_APP);
        share.findViewById(R.id.gplus).performClick();
        // Google+ sharing is a plain ACTION_SEND whose text ends with the user's share link.
        Intent plus = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, plus.getAction());
        assertTrue(plus.getStringExtra(Intent.EXTRA_TEXT).endsWith(PreferenceData.getUserBasedShareURL(home)));

        share.findViewById(R.id.facebook).performClick();
        // Facebook sharing opens its share URL for a result. Handing back RESULT_OK is what closes
        // the share dialog.
        ShadowActivity.IntentForResult facebook = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(home.getString(R.string.share_facebook_url), facebook.intent.getDataString());
        shadowOf(home).receiveResult(facebook.intent, Activity.RESULT_OK, new Intent());
        assertFalse(share.isShowing());
    }

    @Test
    public void googleSignInAsksPermissionSet5FirstAndItsResultIsHandedOnUnder49404() throws Exception {
        Activity home = home(SEED_LAT, SEED_LNG);
        Dialog login = menuDialog(home, CustomActivity.MENU_LOGIN);
        ViewGroup google = (ViewGroup) login.findViewById(R.id.img_login_gplus);
        assertEquals(home.getString(R.string.login_with_google), ((TextView) google.getChildAt(0)).getText().toString());

        google.performClick();
        // GET_ACCOUNTS is not granted yet, so the click only asks for it, under request code 5.
        assertEquals(5, shadowOf(home).getLastRequestedPermission().requestCode);
        // Only the permission request went out, no sign-in.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(home).getNextStartedActivityForResult()) != null; ) {
            assertEquals(5, started.requestCode);
        }
        assertTrue(login.isShowing());

        // With the permission granted, the next click goes straight to the sign-in intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        google.performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CustomActivity.GOOGLE_SIGN_IN_REQUEST, signIn.requestCode);
        // Backing out of the account chooser logs nobody in.
        shadowOf(home).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        // Idling runs whatever the cancelled result posted before the status is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceData.getUserLoggedInStatus(home));

        menuDialog(home, CustomActivity.MENU_LOGIN).findViewById(R.id.img_login_gplus).performClick();
        signIn = shadowOf(home).getNextStartedActivityForResult();
        // The sign-in intent itself is handed back as the result's data.
        shadowOf(home).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
        waitUntil(() -> PreferenceData.getUserLoggedInStatus(home));
        assertEquals(PreferenceData.LoginType.Google, PreferenceData.getLoggedInUserType(home));
        assertEquals(PreferenceData.getGooglePlusUserId(home), profile(PreferenceData.getUserMemberId(home)).getString("googleId"));
    }

    @Test
    public void twitterLogInCompletesAfterTheBrowserRoundTrip() throws Exception {
        Activity home = home(SEED_LAT, SEED_LNG);
        // The accounts permission is granted before the click. The test then expects a browser
        // page, not a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        Dialog login = menuDialog(home, CustomActivity.MENU_LOGIN);
        login.findViewById(R.id.img_login_twitter).performClick();
        assertFalse(login.isShowing());
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);

        // Listening starts only after the browser opens, so only the events caused by the callback
        // are recorded.
        Events events = Events.listen();
        try {
            returnFromBrowser(home, "oauth://currenseek");
            waitUntil(() -> PreferenceData.getUserLoggedInStatus(home));
            assertEquals(PreferenceData.LoginType.Twitter, PreferenceData.getLoggedInUserType(home));
            assertEquals(PreferenceData.getTwitterLoggedInUserId(home),
                    profile(PreferenceData.getUserMemberId(home)).getString("twitterId"));

            // The token's four keys are stored in one apply; the login still runs once.
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            // Waits until no AsyncTask is running and the main looper is idle. Any late or
            // repeated login has then posted its events before the list is compared.
            waitUntil(() -> pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
            assertEquals(Arrays.asList("login true", "registration"), events.seen);
        } finally {
            events.stop();
        }
    }

    /** Picks a menu item and returns the dialog that it shows. */
    private static Dialog menuDialog(Activity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        // The isShowing check below makes sure this is a dialog the click opened, not an earlier
        // one that was dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Plays the browser: opens the page that the app started, follows the sign-in's redirect to the
     * callback and starts the activity that the manifest gives that link to.
     */
    private static Activity returnFromBrowser(Activity from, String callback) throws Exception {
        Intent page = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The authorisation URL is fetched directly.
        HttpURLConnection connection = (HttpURLConnection) new URL(page.getDataString()).openConnection();
        // Redirects are not followed, so the Location header holding the callback and its
        // oauth_verifier can be read.
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        assertTrue(location, location.startsWith(callback + "?") && location.contains("oauth_verifier="));

        // The BROWSABLE category matches how a browser launches a link, so the manifest's intent
        // filter picks the activity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = from.getPackageManager().resolveActivity(link, 0);
        Class<? extends Activity> type = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
        // A one-element array lets the lambda hand the started activity back.
        Activity[] started = new Activity[1];
        offMainThread(() -> started[0] = start(type, link));
        return started[0];
    }

    /** The member's profile as the replacement stored it. */
    private static JSONObject profile(String memberId) throws Exception {
        // The service's reply is parsed as a JSON object; a reply that is not one fails the test.
        return new JSONObject(callService("GET", "/profile/" + memberId, null));
    }

    /** Records the login events in the order they are posted. */
    public static class Events {
        /**
         * Entries read like "login true" or "registration", in posting order.
         */
        final List<String> seen = new ArrayList<String>();

        static Events listen() {
            Events events = new Events();
            EventBus.getDefault().register(events);
            return events;
        }

        void stop() {
            EventBus.getDefault().unregister(this);
        }

        /**
         * EventBus finds these handlers by the onEvent name and the parameter's event type.
         */
        public void onEvent(LoginLogoutEvent event) {
            seen.add("login " + event.isLoggedIn());
        }

        public void onEvent(UserRegistrationEvent event) {
            seen.add("registration");
        }
    }
}
