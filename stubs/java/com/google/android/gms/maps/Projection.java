// Stand-in for the Google Maps Projection (play-services-maps is not served): what the camera shows.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * The visible region is a square centred on the camera target whose side halves with each zoom
 * level, from 360 degrees at zoom 0; no screen size is taken into account.
 */
public final class Projection {
    private final CameraPosition cameraPosition;

    Projection(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    public VisibleRegion getVisibleRegion() {
        double half = 180.0 / Math.pow(2, cameraPosition.zoom);
        LatLng target = cameraPosition.target;
        LatLng southwest = new LatLng(target.latitude - half, target.longitude - half);
        LatLng northeast = new LatLng(target.latitude + half, target.longitude + half);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }
}
