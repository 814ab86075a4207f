// Stand-in for the Google Maps BitmapDescriptor (play-services-maps is not served): the image of a marker.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image, given either as a drawable resource id or as a bitmap.
 */
public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
