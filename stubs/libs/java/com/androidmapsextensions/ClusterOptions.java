// Stand-in for android-maps-extensions' com.androidmapsextensions.ClusterOptions (Google Maps is not available here).
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;

/**
 * Chained setters that store a cluster's anchor and icon for the map.
 */
public class ClusterOptions {

    float anchorU = 0.5f, anchorV = 1f;
    BitmapDescriptor icon;

    public ClusterOptions() {
    }

    public ClusterOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public ClusterOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
