package com.belbevik.currenseek.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.belbevik.currenseek.PreferenceData;
import com.belbevik.currenseek.R;
import com.belbevik.currenseek.custom.CurrencySaveApplication;
import com.belbevik.currenseek.custom.CustomActivity;
import com.belbevik.currenseek.custom.LoginLogoutEvent;
import com.belbevik.currenseek.custom.RestClientListener;
import com.belbevik.currenseek.custom.UserRegistrationEvent;
import com.belbevik.currenseek.event.LoginCompleteEvent;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Signs the user in with Facebook, Google or Twitter. Each sign-in stores the user in
 * PreferenceData, then creates the profile on the web service; its answer gives the member id and
 * the share URL, after which the user counts as logged in and LoginLogoutEvent(true) and
 * UserRegistrationEvent(true) are posted. The helper works on the activity last given to
 * setContext.
 */
public class LoginHelper implements RestClientListener {
    /**
     * The Twitter authorisation returns here; TwitterPostActivity receives it.
     */
    private static final String TWITTER_CALLBACK_URL = "oauth://currenseek";
    private static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    private static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    private static LoginHelper instance;

    private Activity context;
    private boolean googleSigninClicked = false,
                    intentInProgress = false,
                    twitterTokenAwaited = false;

    private LoginHelper() {
        // Receives LoginCompleteEvent, which the activities post after a Google sign-in.
        EventBus.getDefault().register(this);
    }

    public static synchronized LoginHelper getInstance() {
        if (instance == null) {
            instance = new LoginHelper();
        }
        return instance;
    }

    public LoginHelper setContext(Activity context) {
        this.context = context;
        return this;
    }

    public void setGoogleSigninClicked(boolean googleSigninClicked) {
        this.googleSigninClicked = googleSigninClicked;
    }

    public void setIntentInProgress(boolean intentInProgress) {
        this.intentInProgress = intentInProgress;
    }

    /**
     * Asks Facebook for the user's id, name and email, stores them and creates the profile.
     */
    public void getUserDetailsFbLogin(LoginResult loginResult) {
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                Log.i("FACEBOOK LOGIN", String.valueOf(object));
                if (object != null) {
                    PreferenceData.setFacebookLoggedInUser(context, object);
                    createProfile(PreferenceData.LoginType.Facebook);
                }
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email,first_name,last_name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Starts the Google sign-in for a result under CustomActivity.GOOGLE_SIGN_IN_REQUEST. The
     * activity stores the account and posts LoginCompleteEvent, on which onEvent goes on.
     */
    public void loginUsingGoogle(Activity activity) {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        googleSigninClicked = true;
        intentInProgress = true;
        activity.startActivityForResult(GoogleSignIn.getClient(activity, options).getSignInIntent(), CustomActivity.GOOGLE_SIGN_IN_REQUEST);
    }

    /**
     * A Google account stored by the activity goes on to profile creation, if the sign-in was
     * started here and not cancelled since.
     */
    public void onEvent(LoginCompleteEvent event) {
        if (googleSigninClicked) {
            googleSigninClicked = false;
            createProfile(PreferenceData.LoginType.Google);
        }
    }

    /**
     * With a stored Twitter token the user is signed in with it. Otherwise the authorisation page
     * opens in the browser; its callback reaches TwitterPostActivity, which stores the token, and
     * the sign-in goes on from there.
     */
    public void loginUsingTwitter() {
        AccessToken accessToken = PreferenceData.getTwitterAccessToken(context);
        if (accessToken != null) {
            new TwitterUserTask(accessToken).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new TwitterRequestTokenTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * @return a new Twitter client with the app's consumer key, without a user token
     */
    public Twitter getTwitterInstance() {
        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setOAuthConsumerKey(TWITTER_CONSUMER_KEY);
        cb.setOAuthConsumerSecret(TWITTER_CONSUMER_SECRET);
        return new TwitterFactory(cb.build()).getInstance();
    }

    /**
     * Waits for TwitterPostActivity to store the token of the authorisation started by
     * loginUsingTwitter, then signs in with it once: one apply calls it for each key it changes.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener twitterTokenListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            AccessToken accessToken = PreferenceData.getTwitterAccessToken(context);
            if (twitterTokenAwaited && accessToken != null) {
                twitterTokenAwaited = false;
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
                new TwitterUserTask(accessToken).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    /**
     * Gets a request token on the application's Twitter client, where TwitterPostActivity finds
     * both, and opens the authorisation page.
     */
    private class TwitterRequestTokenTask extends AsyncTask<Void, Void, RequestToken> {
        protected RequestToken doInBackground(Void... params) {
            try {
                CurrencySaveApplication application = (CurrencySaveApplication) context.getApplicationContext();
                application.setTwitter(getTwitterInstance());
                RequestToken requestToken = application.getTwitter().getOAuthRequestToken(TWITTER_CALLBACK_URL);
                application.setRequestToken(requestToken);
                return requestToken;
            } catch (TwitterException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(RequestToken requestToken) {
            if (requestToken != null) {
                twitterTokenAwaited = true;
                PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(twitterTokenListener);
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthenticationURL())));
            }
        }
    }

    /**
     * Reads the Twitter user of the token, stores both and creates the profile.
     */
    private class TwitterUserTask extends AsyncTask<Void, Void, User> {
        private final AccessToken accessToken;

        TwitterUserTask(AccessToken accessToken) {
            this.accessToken = accessToken;
        }

        protected User doInBackground(Void... params) {
            try {
                Twitter twitter = getTwitterInstance();
                twitter.setOAuthAccessToken(accessToken);
                return twitter.showUser(accessToken.getUserId());
            } catch (TwitterException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(User user) {
            if (user != null) {
                PreferenceData.setTwitterLoggedInUser(context, user, accessToken);
                createProfile(PreferenceData.LoginType.Twitter);
            }
        }
    }

    private void createProfile(PreferenceData.LoginType loginType) {
        PreferenceData.setLoggedInUserType(context, loginType);
        RestClient restClient = new RestClient("create_profile", this);
        restClient.createUserProfile(context);
    }

    /**
     * The profile answer carries the member id and the user's share URL. Only then is the user
     * logged in.
     */
    @Override
    public void onResult(String tag, JSONObject result) throws JSONException {
        if (tag.equals("create_profile")) {
            Log.i("CREATE PROFILE", result.toString());
            if (result.optBoolean("success") && result.has("memberId")) {
                PreferenceData.setUserMemberId(context, result.getString("memberId"));
                PreferenceData.settUserBasedShareURL(context, result.optString("shareUrl", null));
                PreferenceData.setUserLoggedInStatus(context, true);
                EventBus.getDefault().post(new LoginLogoutEvent(true));
                EventBus.getDefault().post(new UserRegistrationEvent(true));
            } else {
                Toast.makeText(context, R.string.error_message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResult(String tag, JSONArray result) {

    }
}
