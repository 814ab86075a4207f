/*
 * Gson data holder for an outlet: address, contact details, coordinates and charge settings, all
 * held as strings, including latitude, longitude and the charge and commission values. @Expose
 * marks the fields a Gson instance maps when it is set up to require the annotation.
 */
package com.belbevik.currenseek.model;

import com.google.gson.annotations.Expose;

public class Outlet {

    @Expose
    public String memberId;
    @Expose
    public String name;
    @Expose
    public String addressLine1;
    @Expose
    public String addressLine2;
    @Expose
    public String zipCode;
    @Expose
    public String city;
    @Expose
    public String state;
    @Expose
    public String country;
    @Expose
    public String telephone;
    @Expose
    public String branchComment;
    @Expose
    public String latitude;
    @Expose
    public String longitude;
    @Expose
    public String fixedchargeValue;
    @Expose
    public String isHaggle;
    @Expose
    public String commissionPercentage;
    @Expose
    public String closeStatus;
    @Expose
    public String website;
    @Expose
    public String deviceId;
    /**
     * Read from JSON but left out when serialising.
     */
    @Expose(serialize = false)
    public int id;
}
