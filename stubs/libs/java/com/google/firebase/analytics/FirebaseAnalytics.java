// Stand-in for Firebase's FirebaseAnalytics: records user properties and events to the log (android.util.Log);
// each event is logged with the user properties set so far.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeMap;
import java.util.TreeSet;

public final class FirebaseAnalytics {
    private static final String TAG = "FA";
    private static FirebaseAnalytics instance;

    private final TreeMap<String, String> userProperties = new TreeMap<String, String>();

    /**
     * The context is ignored in this stub, unlike Firebase, which uses it to reach the app.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void setUserProperty(String name, String value) {
        if (value == null) userProperties.remove(name);
        else userProperties.put(name, value);
        Log.i(TAG, "user property " + name + "=" + value);
    }

    /**
     * This stub logs any name and parameter unchecked, unlike Firebase, which drops events whose
     * names break its rules.
     */
    public synchronized void logEvent(String name, Bundle params) {
        StringBuilder sb = new StringBuilder("event " + name + " {");
        if (params != null) {
            for (String key : new TreeSet<String>(params.keySet())) {
                sb.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, sb.append(" } user ").append(userProperties).toString());
    }
}
