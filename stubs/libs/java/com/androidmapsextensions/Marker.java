// Stand-in for android-maps-extensions' com.androidmapsextensions.Marker (Google Maps is not available here).
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * A marker added to the map, or a cluster standing for several of them (isCluster(); its
 * getMarkers() lists them, its position is their mean). Markers are equal only to themselves.
 */
public interface Marker {

    boolean isCluster();

    /** The markers in this cluster, or null for a plain marker. */
    List<Marker> getMarkers();

    LatLng getPosition();

    String getTitle();

    void setIcon(BitmapDescriptor icon);

    void setVisible(boolean visible);
}
