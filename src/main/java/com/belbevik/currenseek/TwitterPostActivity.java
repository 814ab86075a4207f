/*
 * Receives the OAuth callback from Twitter sign-in and posts a share tweet. The application object
 * holds the Twitter client and the request token. Those, plus the oauth_verifier taken from the
 * callback URI, are exchanged for an access token. The user is loaded and stored in
 * PreferenceData, and a status built from a string resource and the user's share URL is posted.
 * All of this runs on a background thread while the activity finishes right away.
 */
package com.belbevik.currenseek;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.belbevik.currenseek.custom.BaseActivity;
import com.belbevik.currenseek.custom.CurrencySaveApplication;

import twitter4j.User;
import twitter4j.auth.AccessToken;

public class TwitterPostActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();

        if (uri != null && uri.toString().startsWith("oauth://currenseek")) {
            final String oauthVerifier = uri.getQueryParameter("oauth_verifier");
            // Twitter's calls go over the network, which the main thread may not use, so they run
            // on a thread of their own; the toasts are shown on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        CurrencySaveApplication app = (CurrencySaveApplication) getApplicationContext();
                        // The exchange needs the same request token that was used to start the
                        // sign-in, which is why it is read from the application object.
                        AccessToken accessToken = app.getTwitter().getOAuthAccessToken(app.getRequestToken(), oauthVerifier);
                        long userID = accessToken.getUserId();
                        final User user = app.getTwitter().showUser(userID);
                        // The user and access token are stored before posting, so the sign-in is
                        // kept even if the tweet fails.
                        PreferenceData.setTwitterUser(TwitterPostActivity.this, user, accessToken);
                        String username = user.getName();
                        String tweetContent = getResources().getString(R.string.share_app_twitter);
                        // The resource string is used as a format pattern, with the user's share
                        // URL filling its placeholder.
                        tweetContent = String.format(tweetContent, PreferenceData.getUserBasedShareURL(TwitterPostActivity.this));
                        app.getTwitter().updateStatus(tweetContent);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.twitter_post, Toast.LENGTH_LONG).show();
                            }
                        });
                        Log.i("Twitter Post", "> " + username);
                    } catch (Exception e) {
                        Log.e("Twitter Login Error", "> " + e.getMessage());
                        // Only Twitter's duplicate-status rejection produces a toast. Every other
                        // error is only logged.
                        if (e.getMessage() != null && e.getMessage().contains("Status is a duplicate")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TwitterPostActivity.this, getResources().getString(R.string.duplicate_post), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
            }).start();
        }
        // This runs whether or not the thread was started. The thread keeps running after the
        // activity finishes.
        finish();
    }
}
