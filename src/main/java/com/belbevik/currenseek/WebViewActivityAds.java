/*
 * Shows a link taken from IntentDataHolder in a WebView and holds links on the partner host behind
 * a login dialog. openWebUrl handles both the first URL and every later navigation. Partner pages
 * load with a member token header for a logged-in user; for a logged-out user the URL is kept in
 * currentUrl and the dialog opens. Google and Facebook sign-in results arrive through
 * onActivityResult, and a LoginLogoutEvent from the EventBus reloads the held page with the
 * header. The activity registers on the bus in onCreate and unregisters in onDestroy.
 */
package com.belbevik.currenseek;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.belbevik.currenseek.custom.CameraActivity;
import com.belbevik.currenseek.custom.CustomActivity;
import com.belbevik.currenseek.custom.CustomDialog;
import com.belbevik.currenseek.custom.LoginLogoutEvent;
import com.belbevik.currenseek.event.LoginCompleteEvent;
import com.belbevik.currenseek.util.IntentDataHolder;
import com.belbevik.currenseek.util.LoginHelper;
import com.belbevik.currenseek.util.Util;

import de.greenrobot.event.EventBus;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class WebViewActivityAds extends Activity {

    private Activity context;
    private WebView webView;
    private ImageView refresh;
    private RelativeLayout header;
    private CustomDialog dialog;
    /**
     * One CallbackManager is shared with the login dialog so onActivityResult can pass Facebook
     * results back to it.
     */
    private CallbackManager callbackManager;
    /**
     * Partner-host URL waiting for login; only openWebUrl sets it, and only while the user is
     * logged out.
     */
    private String currentUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_web_view_ads);
        webView = findViewById(R.id.webview);
        refresh = findViewById(R.id.refresh);
        header = findViewById(R.id.header);
        String url = (String) IntentDataHolder.getInstance().getExtra("link");
        if (callbackManager == null)
            callbackManager = CallbackManager.Factory.create();
        dialog = new CustomDialog(context, "login_alert_webview", callbackManager);
        // Logged-in users never see the header that offers login.
        if (PreferenceData.getUserLoggedInStatus(context))
            header.setVisibility(View.GONE);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh button only opens the login dialog, and only for a logged-out user
                // when the dialog is not already showing.
                if (!dialog.isShowing() && !PreferenceData.getUserLoggedInStatus(context))
                    dialog.show();
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        // The first load passes refreshEnabled true, so a gated link also reveals the header;
        // links followed later pass false.
        if (url != null)
            openWebUrl(url, true);

        webView.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                // openWebUrl loads the link itself (or holds it behind the login gate), so the
                // WebView does not load it again.
                if (urlNewString != null)
                    openWebUrl(urlNewString, false);
                return true;
            }

        });
    }

    private void openWebUrl(String url, boolean refreshEnabled) {
        try {
            // Only the host of this fixed URL is used, as the reference for isOnHost.
            URL partnerUrl = new URL("https://partner.appvendor.example/");
            String host = partnerUrl.getHost();
            if(isOnHost(url, host)) {
                if (PreferenceData.getUserLoggedInStatus(context)) {
                    // The member token header is attached only to requests for the partner host
                    // and its subdomains.
                    Map<String, String> headers = new HashMap();
                    headers.put("memberIdToken", Util.getAuthenticationMemberIdString(PreferenceData.getUserMemberId(context)));
                    webView.loadUrl(url, headers);
                } else {
                    if (refreshEnabled)
                        header.setVisibility(View.VISIBLE);
                    this.currentUrl = url;
                    // Stops the current load so the WebView does not go on showing a page that
                    // needs login.
                    webView.stopLoading();
                    if (!dialog.isShowing())
                        dialog.show();
                }
            } else {
                webView.loadUrl(url);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Matches the host itself or any subdomain, ignoring case: for host p.example, both p.example
     * and a.p.example match, but xp.example does not, because the leading dot is required. A URL
     * that cannot be parsed or has no host gives false.
     */
    private static boolean isOnHost(String url, String host) {
        try {
            String urlHost = new URL(url).getHost();
            if (urlHost == null)
                return false;
            urlHost = urlHost.toLowerCase();
            String expected = host.toLowerCase();
            return urlHost.equals(expected) || urlHost.endsWith("." + expected);
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * EventBus calls this on login or logout; the header is built from the member id stored at
     * that moment.
     */
    public void onEvent(LoginLogoutEvent event) {
        Map<String, String> headers = new HashMap();
        headers.put("memberIdToken", Util.getAuthenticationMemberIdString(PreferenceData.getUserMemberId(context)));
        this.header.setVisibility(View.GONE);
        // currentUrl is set only for a page held behind the login gate; any other page is
        // reloaded as it is.
        if (currentUrl != null)
            webView.loadUrl(currentUrl, headers);
        else
            webView.reload();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A Google result is always parsed, even a cancelled one; a non-OK result first clears the
        // click flag and reopens the dialog for a logged-out user.
        if (requestCode == CustomActivity.GOOGLE_SIGN_IN_REQUEST) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            LoginHelper loginHelper = LoginHelper.getInstance();
            if (resultCode != RESULT_OK) {
                loginHelper.setGoogleSigninClicked(false);
                if (!PreferenceData.getUserLoggedInStatus(context) && !dialog.isShowing())
                    dialog.show();
            }
            handleSignInResult(task);
        } else if (requestCode != CameraActivity.CAPTURE_IMAGE && requestCode != CameraActivity.PICK_IMAGE) {
            if (callbackManager != null)
                callbackManager.onActivityResult(requestCode, resultCode, data);
            if (resultCode == RESULT_CANCELED && !PreferenceData.getUserLoggedInStatus(context) && !dialog.isShowing())
                dialog.show();
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            updateUI(account);
        } catch (ApiException e) {
            // A failed sign-in passes null to updateUI, which then does nothing.
            Log.w("CustomActivity", "signInResult:failed code=" + e.getStatusCode());
            updateUI(null);
        }
    }

    /**
     * Stores the account and posts LoginCompleteEvent, a different event type from the
     * LoginLogoutEvent this activity listens for.
     */
    private void updateUI(GoogleSignInAccount account) {
        if (account != null) {
            PreferenceData.setGoogleLoggedInUser(context, account);
            EventBus.getDefault().post(new LoginCompleteEvent());
        }
    }
}
