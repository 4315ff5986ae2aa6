// Stand-in for Crashlytics' CrashlyticsCore: logging only (android.util.Log); the user set here is named in each report.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {
    private static final String TAG = "Crashlytics";
    private String userIdentifier, userName, userEmail;

    public synchronized void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal (user " + userIdentifier + ", " + userName + ", " + userEmail + ")", throwable);
    }

    public synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public synchronized void setUserName(String name) {
        userName = name;
    }

    public synchronized void setUserEmail(String email) {
        userEmail = email;
    }
}
