package com.belbevik.currenseek.custom;

import android.location.Location;

/**
 * Receives the location found for a place picked from the place search.
 */
public interface LocationChangeListener {
    void onLocationChanged(Location location);
}
