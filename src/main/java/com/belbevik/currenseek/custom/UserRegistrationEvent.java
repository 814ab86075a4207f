/*
 * Event holding a single logged-in flag that is set once at construction.
 */
package com.belbevik.currenseek.custom;

public class UserRegistrationEvent {
    private final boolean loggedIn;

    public UserRegistrationEvent(Boolean loggedIn) {

        this.loggedIn = loggedIn;
    }
}
