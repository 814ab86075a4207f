// Stand-in for the Google Maps Circle (play-services-maps is not served): a circle kept in memory by GoogleMap.
package com.google.android.gms.maps.model;

/**
 * A circle on the map.
 */
public final class Circle {
    private final LatLng center;
    private final double radius;

    public Circle(CircleOptions options) {
        this.center = options.getCenter();
        this.radius = options.getRadius();
    }

    public LatLng getCenter() {
        return center;
    }

    /**
     * The radius in metres.
     */
    public double getRadius() {
        return radius;
    }
}
