// Stand-in for the Facebook SDK's FacebookSdk: keeps the application context and reloads the saved access token.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        AccessToken.load();
    }
}
