// Stand-in for Google Play services' com.google.android.gms.common.api.Api (the library is not available here).
package com.google.android.gms.common.api;

import android.content.Context;

/**
 * An API a GoogleApiClient is built with (e.g. LocationServices.API). The client tells it when it
 * connects and disconnects, so the API can start and drop its own work for that client.
 */
public abstract class Api {

    protected Api() {
    }

    protected void onConnect(GoogleApiClient client, Context context) {
    }

    protected void onDisconnect(GoogleApiClient client) {
    }
}
