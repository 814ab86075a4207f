// Stand-in for the Google Maps MapsInitializer (play-services-maps is not served): nothing needs loading.
package com.google.android.gms.maps;

import android.content.Context;

/**
 * The stand-in map needs no set-up, so initialisation always succeeds.
 */
public final class MapsInitializer {
    private MapsInitializer() {
    }

    /**
     * @return 0, the success code
     */
    public static int initialize(Context context) {
        return 0;
    }
}
