/*
 * Event carrying a booking guid; unlike most of the other events, its field is not final.
 */
package com.belbevik.currenseek.event;

public class BookingUpdatedEvent {
    public String bookingGuid;

    public BookingUpdatedEvent(String guid) {
        this.bookingGuid = guid;
    }
}
