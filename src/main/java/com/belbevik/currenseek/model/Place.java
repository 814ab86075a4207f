package com.belbevik.currenseek.model;

/**
 * One suggestion of the places autocomplete service: the text shown for it and the id its location
 * is looked up by.
 */
public class Place {

    private final String description;
    private final String placeId;

    public Place(String description, String placeId) {
        this.description = description;
        this.placeId = placeId;
    }

    public String getDescription() {
        return description;
    }

    public String getPlaceId() {
        return placeId;
    }

    /**
     * The suggestion list and the search box show a place by this text.
     */
    @Override
    public String toString() {
        return description;
    }
}
