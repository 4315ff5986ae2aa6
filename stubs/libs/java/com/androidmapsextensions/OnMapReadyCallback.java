// Stand-in for android-maps-extensions' com.androidmapsextensions.OnMapReadyCallback (Google Maps is not available here).
package com.androidmapsextensions;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
