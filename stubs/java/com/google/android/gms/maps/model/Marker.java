// Stand-in for the Google Maps Marker (play-services-maps is not served): a marker kept in memory by GoogleMap.
package com.google.android.gms.maps.model;

/**
 * A marker on the map. Markers are compared by identity, as the map hands out one object per
 * marker.
 */
public final class Marker {
    private final LatLng position;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Nothing is drawn, so there is no info window to show.
     */
    public void showInfoWindow() {
    }
}
