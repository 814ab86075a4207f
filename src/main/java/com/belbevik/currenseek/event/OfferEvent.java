/*
 * Immutable event carrying one offer guid.
 */
package com.belbevik.currenseek.event;

public class OfferEvent {
    public final String offerGuid;

    public OfferEvent(String offerGuid) {
        this.offerGuid = offerGuid;
    }
}
