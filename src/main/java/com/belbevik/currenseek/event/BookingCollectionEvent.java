/*
 * Event reporting a booking's collection outcome: the booking guid, a rejection message, a
 * nullable Boolean state and the last-updated time.
 */
package com.belbevik.currenseek.event;

import java.util.Date;

public class BookingCollectionEvent {
    public final String bookingGuid;
    public final String rejectionMessage;
    public final Boolean bookingState;
    public final Date lastUpdatedOn;

    /**
     * The parameters guid, rejection and state fill bookingGuid, rejectionMessage and
     * bookingState.
     */
    public BookingCollectionEvent(String guid,String rejection,Boolean state,Date lastUpdatedOn) {
        this.bookingGuid = guid;
        this.rejectionMessage = rejection;
        this.bookingState = state;
        this.lastUpdatedOn = lastUpdatedOn;
    }
}
