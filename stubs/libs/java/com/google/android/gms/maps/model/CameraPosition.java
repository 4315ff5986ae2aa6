// Stand-in for Google Maps' com.google.android.gms.maps.model.CameraPosition (the library is not available here).
package com.google.android.gms.maps.model;

/** Where the camera looks: the point at the centre of the map and the zoom level. */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }
}
