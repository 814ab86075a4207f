// Stand-in for the Facebook SDK AccessToken (a sign-in service, not rebuilt): the token of a local account.
package com.facebook;

/**
 * The token a login hands out, with the id of the user it belongs to.
 */
public final class AccessToken {
    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
