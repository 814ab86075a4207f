/*
 * Event carrying an optional guid; the field is null when none is given.
 */
package com.belbevik.currenseek.event;

public class NotificationCountUpdate {
    public String guid;

    public NotificationCountUpdate(String guid) {
        if(guid != null)
        this.guid = guid;
    }
}
