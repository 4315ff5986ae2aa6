// Stand-in for Twitter Kit's TwitterCore: entry point to the session manager.
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static TwitterCore instance;

    private final SessionManager sessionManager;

    private TwitterCore() {
        sessionManager = new SessionManager(Twitter.getContext());
    }

    public static synchronized TwitterCore getInstance() {
        if (instance == null) {
            instance = new TwitterCore();
        }
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
