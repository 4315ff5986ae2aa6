// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings (the library is not available here).
package com.google.android.gms.maps;

/** The map's controls and gestures. The stand-in map draws nothing, so these are only kept. */
public final class UiSettings {

    boolean zoomControlsEnabled = false;
    boolean rotateGesturesEnabled = true;
    boolean tiltGesturesEnabled = true;
    boolean myLocationButtonEnabled = true;

    public UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
