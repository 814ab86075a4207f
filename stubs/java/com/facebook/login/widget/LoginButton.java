// Stand-in for the Facebook SDK LoginButton (a sign-in service, not rebuilt): a button that signs in a local
// account at once.
package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A button usable in a layout. A click completes a login with the local account (a fresh token
 * for LOCAL_USER_ID) and hands it to the registered callback's onSuccess; with no callback
 * registered a click does nothing. No Facebook screen is opened, so the fragment and the read
 * permissions are only kept.
 */
public class LoginButton extends Button {
    public static final String LOCAL_USER_ID = "100000000000001";

    private List<String> readPermissions = new ArrayList<String>();
    private Fragment fragment;
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        if (getText().length() == 0) {
            setText("Log in with Facebook");
        }
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    AccessToken accessToken = new AccessToken(UUID.randomUUID().toString(), LOCAL_USER_ID);
                    callback.onSuccess(new LoginResult(accessToken));
                }
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
