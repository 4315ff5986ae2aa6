// Stand-in for Google Play services' com.google.android.gms.location.LocationServices (the library is not available here).
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Connecting a client built with API attaches it, with its context, to FusedLocationApi;
 * disconnecting detaches it.
 */
public final class LocationServices {

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final Api API = new Api() {
        @Override
        protected void onConnect(GoogleApiClient client, Context context) {
            FusedLocationApi.attach(client, context);
        }

        @Override
        protected void onDisconnect(GoogleApiClient client) {
            FusedLocationApi.detach(client);
        }
    };

    private LocationServices() {
    }
}
