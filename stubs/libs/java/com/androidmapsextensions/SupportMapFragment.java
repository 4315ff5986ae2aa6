// Stand-in for android-maps-extensions' com.androidmapsextensions.SupportMapFragment (Google Maps is not available here).
package com.androidmapsextensions;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A support Fragment holding one in-memory map. Its view is an empty FrameLayout (the map draws
 * nothing); getExtendedMapAsync hands the map to the callback on the main looper.
 */
public class SupportMapFragment extends Fragment {

    private final MemoryMap map = new MemoryMap();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        map.view = view;
        return view;
    }

    public void getExtendedMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
