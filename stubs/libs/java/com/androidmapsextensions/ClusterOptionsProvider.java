// Stand-in for android-maps-extensions' com.androidmapsextensions.ClusterOptionsProvider (Google Maps is not available here).
package com.androidmapsextensions;

import java.util.List;

/** Gives the look of a cluster from the markers grouped in it. */
public interface ClusterOptionsProvider {
    ClusterOptions getClusterOptions(List<Marker> markers);
}
