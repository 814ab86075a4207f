/*
 * Gson data holder for a rating and review text left for a booking; id is read from JSON but never
 * serialised.
 */
package com.belbevik.currenseek.model;

import com.google.gson.annotations.Expose;

public class Outletreview {

    @Expose
    public String bookingGuid;

    @Expose
    public String memberId;

    @Expose
    public String rating;

    @Expose
    public String reviewText;

    @Expose
    public String deviceId;

    @Expose(serialize = false)
    public int id;
}
