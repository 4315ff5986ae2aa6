// Stand-in for the Facebook SDK's AccessToken: the token of the signed-in account, its user id and granted permissions;
// the current one is kept in SharedPreferences across restarts.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static final String PREFS = "com.facebook.AccessTokenManager.SharedPreferences";
    private static AccessToken current;

    private final String token;
    private final String userId;
    private final Set<String> permissions;

    public AccessToken(String token, String userId, Collection<String> permissions) {
        this.token = token;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * The new token is only kept and written to the preferences; unlike the SDK, no token-changed
     * broadcast is sent, so an AccessTokenTracker is not told of a login or logout.
     */
    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
        SharedPreferences prefs = prefs();
        if (prefs == null) return;
        if (accessToken == null) {
            prefs.edit().clear().apply();
        } else {
            prefs.edit().putString("token", accessToken.token).putString("user_id", accessToken.userId)
                    .putString("permissions", TextUtils.join(",", accessToken.permissions)).apply();
        }
    }

    static synchronized void load() {
        SharedPreferences prefs = prefs();
        if (current == null && prefs != null && prefs.contains("token")) {
            String perms = prefs.getString("permissions", "");
            current = new AccessToken(prefs.getString("token", null), prefs.getString("user_id", null),
                    perms.isEmpty() ? Collections.<String>emptySet() : Arrays.asList(perms.split(",")));
        }
    }

    private static SharedPreferences prefs() {
        Context c = FacebookSdk.applicationContext;
        return c == null ? null : c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
