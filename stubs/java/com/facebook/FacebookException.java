// Stand-in for the Facebook SDK FacebookException (a sign-in and share service, not rebuilt).
package com.facebook;

/**
 * A failed Facebook login or share.
 */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
