// Stand-in for Firebase's FirebaseInstanceId: hands out this install's push token, made once and kept on the device
// in SharedPreferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS = "com.google.android.gms.appid";
    private static FirebaseInstanceId instance;

    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token != null) return token;
        SharedPreferences prefs = null;
        Context app = application();
        if (app != null) {
            prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            token = prefs.getString("token", null);
        }
        if (token == null) {
            String iid = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
            token = iid + ":APA91b" + UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
            if (prefs != null) prefs.edit().putString("token", token).apply();
        }
        return token;
    }

    /** getInstance() takes no context, as Firebase's own start provider supplies it; here the running application. */
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
