// Stand-in for Twitter Kit's SessionManager: holds the active Twitter session and keeps it in SharedPreferences
// across restarts.
package com.twitter.sdk.android.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds one session in this stub, unlike Twitter Kit, whose session manager keeps sessions by user
 * id.
 */
public class SessionManager {
    private static final String PREFS = "com.twitter.sdk.android:session_store";

    private final SharedPreferences prefs;
    private TwitterSession activeSession;

    SessionManager(Context context) {
        prefs = context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("token")) {
            activeSession = new TwitterSession(new TwitterAuthToken(prefs.getString("token", null),
                    prefs.getString("secret", null)), prefs.getLong("user_id", 0), prefs.getString("user_name", null));
        }
    }

    public synchronized TwitterSession getActiveSession() {
        return activeSession;
    }

    public synchronized void setActiveSession(TwitterSession session) {
        activeSession = session;
        if (prefs != null) {
            prefs.edit().putString("token", session.getAuthToken().token).putString("secret", session.getAuthToken().secret)
                    .putLong("user_id", session.getUserId()).putString("user_name", session.getUserName()).apply();
        }
    }
}
