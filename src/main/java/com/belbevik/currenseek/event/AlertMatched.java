/*
 * Immutable event carrying one alert guid, fixed at construction.
 */
package com.belbevik.currenseek.event;

public class AlertMatched {
    public final String alertGuid;

    public AlertMatched(String alertGuid) {
        this.alertGuid = alertGuid;
    }
}
