// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi (the library is not available here).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Location updates handed on to the platform's LocationManager: each requested listener gets an
 * android.location.LocationListener on the providers the request's priority asks for, and every
 * fix those providers report reaches the listener on the main looper.
 */
public class FusedLocationProviderApi {

    private final Map<GoogleApiClient, Context> clients = new HashMap<>();
    private final Map<LocationListener, Forwarder> forwarders = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * Returns nothing in this stub, unlike Google Play services, where this call gives a
     * PendingResult with the request's status.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        Context context = clients.get(client);
        if (context == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        removeLocationUpdates(client, listener);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Forwarder forwarder = new Forwarder(client, manager, listener);
        List<String> providers = new ArrayList<>();
        if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        providers.add(LocationManager.NETWORK_PROVIDER);
        List<String> present = manager.getAllProviders();
        for (String provider : providers) {
            if (present.contains(provider)) {
                // Fixes always arrive on the main looper in this stub, unlike Google Play
                // services, where a listener's updates come on the calling thread's looper.
                manager.requestLocationUpdates(provider, request.minTime(), 0f, forwarder, Looper.getMainLooper());
            }
        }
        forwarders.put(listener, forwarder);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Forwarder forwarder = forwarders.remove(listener);
        if (forwarder != null) {
            forwarder.manager.removeUpdates(forwarder);
        }
    }

    void attach(GoogleApiClient client, Context context) {
        clients.put(client, context);
    }

    /** A disconnected client's updates end. */
    void detach(GoogleApiClient client) {
        clients.remove(client);
        Iterator<Forwarder> it = forwarders.values().iterator();
        while (it.hasNext()) {
            Forwarder forwarder = it.next();
            if (forwarder.client == client) {
                forwarder.manager.removeUpdates(forwarder);
                it.remove();
            }
        }
    }

    private static class Forwarder implements android.location.LocationListener {
        final GoogleApiClient client;
        final LocationManager manager;
        final LocationListener listener;

        Forwarder(GoogleApiClient client, LocationManager manager, LocationListener listener) {
            this.client = client;
            this.manager = manager;
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            listener.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
