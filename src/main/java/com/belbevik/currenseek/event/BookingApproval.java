/*
 * Immutable event naming a booking by guid, with an approval string, an associated date and the
 * booking's last-updated time.
 */
package com.belbevik.currenseek.event;

import java.util.Date;

public class BookingApproval {
    public final String bookingGuid;
    public final String approval;
    public final Date date;
    public final Date lastUpdatedOn;

    /**
     * Only the references are final; the Date objects passed in are stored as given.
     */
    public BookingApproval(String guid, String approval, Date date,Date lastUpdatedOn) {
        this.bookingGuid = guid;
        this.approval = approval;
        this.date = date;
        this.lastUpdatedOn = lastUpdatedOn;
    }
}
