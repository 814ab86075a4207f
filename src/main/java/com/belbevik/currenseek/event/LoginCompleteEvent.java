/*
 * Marker event with no fields; only its type carries meaning.
 */
package com.belbevik.currenseek.event;

public class LoginCompleteEvent {
    public LoginCompleteEvent(){

    }
}
