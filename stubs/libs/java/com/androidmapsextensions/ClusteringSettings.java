// Stand-in for android-maps-extensions' com.androidmapsextensions.ClusteringSettings (Google Maps is not available here).
package com.androidmapsextensions;

/**
 * Turns clustering on: visible markers that fall in the same square of clusterSize dp on the map,
 * at the current zoom, are shown as one cluster marker.
 */
public class ClusteringSettings {

    ClusterOptionsProvider clusterOptionsProvider;
    double clusterSize = 180.0;

    public ClusteringSettings() {
    }

    public ClusteringSettings clusterOptionsProvider(ClusterOptionsProvider provider) {
        clusterOptionsProvider = provider;
        return this;
    }

    public ClusteringSettings clusterSize(double clusterSize) {
        this.clusterSize = clusterSize;
        return this;
    }
}
