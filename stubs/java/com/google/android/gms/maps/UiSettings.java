// Stand-in for the Google Maps UiSettings (play-services-maps is not served): the map's on-screen controls.
package com.google.android.gms.maps;

/**
 * Switches for the map's controls. The stand-in draws no controls and only keeps the switch.
 */
public final class UiSettings {
    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
