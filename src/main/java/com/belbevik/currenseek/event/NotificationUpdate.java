/*
 * Immutable event wrapping one Notification model instance, held by reference.
 */
package com.belbevik.currenseek.event;

import com.belbevik.currenseek.model.Notification;

public class NotificationUpdate {
    public final Notification notification;

    public NotificationUpdate(Notification notification) {
        this.notification = notification;
    }
}
