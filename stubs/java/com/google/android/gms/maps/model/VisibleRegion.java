// Stand-in for the Google Maps VisibleRegion (play-services-maps is not served): the part of the map in view.
package com.google.android.gms.maps.model;

/**
 * The part of the map that the camera shows.
 */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
