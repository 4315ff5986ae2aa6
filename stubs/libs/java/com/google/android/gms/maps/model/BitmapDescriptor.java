// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor (the library is not available here).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** An image for a marker: a drawable resource or a bitmap. Nothing is drawn, it is only kept. */
public final class BitmapDescriptor {

    final int resourceId;
    final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
