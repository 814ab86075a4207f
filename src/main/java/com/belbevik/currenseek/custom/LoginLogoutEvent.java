/*
 * Immutable event carrying one flag that says whether the user is now logged in.
 */
package com.belbevik.currenseek.custom;

public class LoginLogoutEvent {
    private final boolean loggedIn;

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * The Boolean argument is unboxed into a primitive, so passing null throws
     * NullPointerException.
     */
    public LoginLogoutEvent(Boolean loggedIn) {

        this.loggedIn = loggedIn;
    }
}
