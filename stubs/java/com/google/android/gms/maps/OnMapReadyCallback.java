// Stand-in for the Google Maps OnMapReadyCallback (play-services-maps is not served).
package com.google.android.gms.maps;

/**
 * Receives the map once it is ready, on the main thread.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
