// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest (the library is not available here).
package com.google.android.gms.location;

/**
 * What a location request asks for. High accuracy listens to the GPS and network providers, any
 * other priority to the network provider alone. Updates come no more often than the fastest
 * interval (by default a sixth of the interval).
 */
public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    /** Balanced power/accuracy, the default priority. */
    static final int PRIORITY_DEFAULT = 102;

    long interval = 3600000L;
    long fastestInterval = -1;
    int priority = PRIORITY_DEFAULT;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    long minTime() {
        return fastestInterval >= 0 ? Math.min(fastestInterval, interval) : interval / 6;
    }
}
