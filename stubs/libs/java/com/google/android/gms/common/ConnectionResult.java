// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (the library is not available here).
package com.google.android.gms.common;

/**
 * Outcome of a Play services check or connection. Only the success code is used by the app.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
