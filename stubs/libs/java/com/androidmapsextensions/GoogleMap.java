// Stand-in for android-maps-extensions' com.androidmapsextensions.GoogleMap (Google Maps is not available here).
package com.androidmapsextensions;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.List;

/**
 * A map kept in memory: markers, clusters, camera and listeners. Nothing is drawn. Listeners are
 * called on the main looper, as the map would after a frame.
 */
public interface GoogleMap {

    interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    interface OnMarkerClickListener {
        /** @return true when the click is handled; false lets the map centre the camera on it */
        boolean onMarkerClick(Marker marker);
    }

    interface CancelableCallback {
        void onFinish();
    }

    Marker addMarker(MarkerOptions options);

    void clear();

    /** Every marker added (never clusters). */
    List<Marker> getMarkers();

    /** What the map shows now: clusters and the visible markers that are in none. */
    List<Marker> getDisplayedMarkers();

    /**
     * Test hook: a tap on the given marker or cluster. Runs the OnMarkerClickListener; when there
     * is none or it returns false, the camera is centred on the marker.
     */
    void clickMarker(Marker marker);

    void setClustering(ClusteringSettings settings);

    CameraPosition getCameraPosition();

    void moveCamera(CameraUpdate update);

    void animateCamera(CameraUpdate update);

    void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback);

    UiSettings getUiSettings();

    void setMyLocationEnabled(boolean enabled);

    void setOnMapLoadedCallback(OnMapLoadedCallback callback);

    void setOnCameraChangeListener(OnCameraChangeListener listener);

    void setOnMarkerClickListener(OnMarkerClickListener listener);
}
