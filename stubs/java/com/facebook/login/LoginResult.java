// Stand-in for the Facebook SDK LoginResult (a sign-in service, not rebuilt).
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * A completed Facebook login.
 */
public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
