// Part of the stand-in for android-maps-extensions (com.androidmapsextensions; Google Maps is not available here):
// the GoogleMap the SupportMapFragment hands out, kept in memory.
package com.androidmapsextensions;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps markers, camera and listeners in memory and draws nothing. Adding or clearing markers,
 * showing or hiding a plain marker, new clustering settings and camera moves all call invalidate.
 * invalidate marks the displayed list stale and posts at most one pending regrouping to the main
 * looper, and getDisplayedMarkers regroups at once if the list is still stale. Camera updates are
 * resolved against the fragment view's size, or the screen size before layout. The change
 * listener, the load callback and finish callbacks all run on a later turn of the main looper.
 */
class MemoryMap implements GoogleMap {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private List<Marker> displayed = new ArrayList<>();
    private boolean clustersStale = false;
    private ClusteringSettings clustering = null;
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private boolean myLocationEnabled = false;
    /** The fragment's view, whose size the camera fits bounds into. */
    View view;

    @Override
    public Marker addMarker(MarkerOptions options) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position in MarkerOptions");
        }
        Marker marker = new MemoryMarker(this, options.position, options.icon, null);
        markers.add(marker);
        invalidate();
        return marker;
    }

    @Override
    public void clear() {
        markers.clear();
        invalidate();
    }

    @Override
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    @Override
    public List<Marker> getDisplayedMarkers() {
        if (clustersStale) {
            clustersStale = false;
            displayed = group();
        }
        return new ArrayList<>(displayed);
    }

    @Override
    public void clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(marker.getPosition(), camera.zoom)));
    }

    @Override
    public void setClustering(ClusteringSettings settings) {
        clustering = settings;
        invalidate();
    }

    @Override
    public CameraPosition getCameraPosition() {
        return camera;
    }

    @Override
    public void moveCamera(CameraUpdate update) {
        setCamera(update.resolve(viewWidth(), viewHeight()));
    }

    @Override
    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /** The camera is at its goal at once; the callback hears of it on the main looper. */
    @Override
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        setCamera(update.resolve(viewWidth(), viewHeight()));
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    @Override
    public UiSettings getUiSettings() {
        return uiSettings;
    }

    @Override
    public void setMyLocationEnabled(boolean enabled) {
        // The flag is only stored; unlike the real map, no location dot or button appears.
        myLocationEnabled = enabled;
    }

    /** The map has nothing to load, so the callback comes with the next turn of the main looper. */
    @Override
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }

    @Override
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    @Override
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    private void setCamera(final CameraPosition position) {
        camera = position;
        invalidate();
        final OnCameraChangeListener listener = cameraChangeListener;
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCameraChange(position);
                }
            });
        }
    }

    private int viewWidth() {
        return view != null && view.getWidth() > 0 ? view.getWidth() : Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    private int viewHeight() {
        return view != null && view.getHeight() > 0 ? view.getHeight() : Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /** Markers, visibility, clustering or camera changed: the clusters are made again on the next turn. */
    void invalidate() {
        if (!clustersStale) {
            clustersStale = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    getDisplayedMarkers();
                }
            });
        }
    }

    /**
     * Groups the visible markers by the square of clusterSize dp they fall in on the Web Mercator
     * world (256 * 2^zoom dp wide). A square holding two or more markers becomes a cluster, whose
     * icon the ClusterOptionsProvider gives.
     */
    private List<Marker> group() {
        List<Marker> result = new ArrayList<>();
        Map<String, List<Marker>> squares = new LinkedHashMap<>();
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        double world = 256 * metrics.density * Math.pow(2, camera.zoom);
        double square = clustering != null ? clustering.clusterSize * metrics.density : 0;
        for (Marker m : markers) {
            if (!((MemoryMarker) m).visible) {
                continue;
            }
            if (clustering == null) {
                result.add(m);
                continue;
            }
            LatLng p = m.getPosition();
            double x = (p.longitude + 180) / 360 * world;
            double s = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, p.latitude))));
            double y = (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
            String key = (long) Math.floor(x / square) + ":" + (long) Math.floor(y / square);
            List<Marker> inSquare = squares.get(key);
            if (inSquare == null) {
                inSquare = new ArrayList<>();
                squares.put(key, inSquare);
            }
            inSquare.add(m);
        }
        for (List<Marker> inSquare : squares.values()) {
            if (inSquare.size() == 1) {
                result.add(inSquare.get(0));
                continue;
            }
            double lat = 0, lng = 0;
            for (Marker m : inSquare) {
                lat += m.getPosition().latitude;
                lng += m.getPosition().longitude;
            }
            List<Marker> members = Collections.unmodifiableList(inSquare);
            BitmapDescriptor icon = null;
            if (clustering.clusterOptionsProvider != null) {
                ClusterOptions options = clustering.clusterOptionsProvider.getClusterOptions(members);
                if (options != null) {
                    icon = options.icon;
                }
            }
            result.add(new MemoryMarker(this, new LatLng(lat / inSquare.size(), lng / inSquare.size()), icon, members));
        }
        return result;
    }

    static final class MemoryMarker implements Marker {
        private final MemoryMap map;
        private final LatLng position;
        private final List<Marker> members;
        private BitmapDescriptor icon;
        boolean visible = true;

        MemoryMarker(MemoryMap map, LatLng position, BitmapDescriptor icon, List<Marker> members) {
            this.map = map;
            this.position = position;
            this.icon = icon;
            this.members = members;
        }

        @Override
        public boolean isCluster() {
            return members != null;
        }

        @Override
        public List<Marker> getMarkers() {
            return members == null ? null : new ArrayList<>(members);
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        /** No title is ever given to a marker here (MarkerOptions carries none), and clusters have none. */
        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public void setIcon(BitmapDescriptor icon) {
            // The icon is only stored and nothing is redrawn, unlike the real map, which changes
            // the marker's look.
            this.icon = icon;
        }

        @Override
        public void setVisible(boolean visible) {
            if (this.visible != visible) {
                this.visible = visible;
                if (members == null) {
                    map.invalidate();
                }
            }
        }
    }
}
