// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate (the library is not available here).
package com.google.android.gms.maps;

import android.content.res.Resources;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move: to a given position, or to the position that fits some bounds in the map view.
 * Zoom follows the Web Mercator tiling: at zoom z the world is 256 * 2^z dp wide.
 */
public final class CameraUpdate {

    static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera position this update leads to, for a map view of the given size in pixels (the
     * stand-in map calls it; a real map does this internally).
     */
    public CameraPosition resolve(int widthPx, int heightPx) {
        if (position != null) {
            return position;
        }
        double density = Resources.getSystem().getDisplayMetrics().density;
        double x1 = mercatorX(bounds.southwest.longitude), x2 = mercatorX(bounds.northeast.longitude);
        double y1 = mercatorY(bounds.southwest.latitude), y2 = mercatorY(bounds.northeast.latitude);
        double dx = Math.abs(x2 - x1), dy = Math.abs(y2 - y1);
        double w = Math.max(1, widthPx - 2 * padding), h = Math.max(1, heightPx - 2 * padding);
        double zoom = MAX_ZOOM;
        if (dx > 0) {
            zoom = Math.min(zoom, log2(w / (256 * density * dx)));
        }
        if (dy > 0) {
            zoom = Math.min(zoom, log2(h / (256 * density * dy)));
        }
        LatLng center = new LatLng(latitudeOf((y1 + y2) / 2), (x1 + x2) / 2 * 360 - 180);
        return CameraPosition.fromLatLngZoom(center, (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    /** Longitude as a fraction (0..1) of the world's width. */
    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction (0 at the north edge .. 1 at the south edge) of the world's height. */
    private static double mercatorY(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private static double latitudeOf(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
