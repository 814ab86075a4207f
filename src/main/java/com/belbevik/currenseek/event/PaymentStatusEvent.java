/*
 * Immutable event pairing a booking guid with a payment status string.
 */
package com.belbevik.currenseek.event;

public class PaymentStatusEvent {
    public final String bookingGuid;
    public final String status;

    public PaymentStatusEvent(String bookingGuid, String status) {
        this.bookingGuid = bookingGuid;
        this.status = status;
    }
}
