/*
 * Immutable event with a completed booking's guid, its from and to amounts, the rate, the
 * collection time and the last-updated time.
 */
package com.belbevik.currenseek.event;

import java.util.Date;

public class BookingCompletedEvent {
    public final String bookingGuid;
    public final double fromAmount;
    public final double toAmount;
    public final double rate;
    public final Date collectedOn;
    public final Date lastUpdatedOn;

    /**
     * The amounts and rate are primitive doubles, so they can never be null. Only the two dates
     * can be missing.
     */
    public BookingCompletedEvent(String guid, double fromAmount, double toAmount, double rate, Date collectedOn,Date lastUpdatedOn) {
        this.bookingGuid = guid;
        this.fromAmount = fromAmount;
        this.toAmount = toAmount;
        this.rate = rate;
        this.collectedOn = collectedOn;
        this.lastUpdatedOn = lastUpdatedOn;
    }
}
