// Stand-in for the Google Maps MarkerOptions (play-services-maps is not served): what a new marker looks like.
package com.google.android.gms.maps.model;

/**
 * Position and image of a marker to add; each setter returns this for chaining.
 */
public final class MarkerOptions {
    private LatLng position;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
