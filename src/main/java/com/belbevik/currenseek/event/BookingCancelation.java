/*
 * Immutable event giving a booking guid, its cancellation time and its last-updated time.
 */
package com.belbevik.currenseek.event;

import java.util.Date;

public class BookingCancelation {
    public final String bookingGuid;
    public final Date cancelledOn;
    public final Date lastUpdatedOn;

    /**
     * The Date arguments are stored by reference, so callers that change them later also change
     * this event.
     */
    public BookingCancelation(String guid, Date cancelledOn,Date lastUpdatedOn) {
        this.bookingGuid = guid;
        this.cancelledOn = cancelledOn;
        this.lastUpdatedOn = lastUpdatedOn;
    }
}
