/*
 * Event with final fields carrying a booking's GUID, its comment total and the time it was last
 * updated.
 */
package com.belbevik.currenseek.custom;

import java.util.Date;

public class BookingConversationEvent {
    public final String bookingGuid;
    public final int totalComments;
    public final Date lastUpdatedOn;

    public BookingConversationEvent(String bookingGuid, int totalComments, Date lastUpdatedOn) {
        this.bookingGuid = bookingGuid;
        this.totalComments = totalComments;
        this.lastUpdatedOn = lastUpdatedOn;
    }
}
