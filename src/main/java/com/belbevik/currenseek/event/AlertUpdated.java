/*
 * Immutable event wrapping one Alert model instance, held by reference.
 */
package com.belbevik.currenseek.event;

import com.belbevik.currenseek.model.Alert;

public class AlertUpdated {
    public final Alert alert;

    public AlertUpdated(Alert alert) {
        this.alert = alert;
    }
}
