// Stand-in for Twitter Kit's Twitter: keeps the configuration given at start (context, consumer key/secret, logger).
package com.twitter.sdk.android.core;

import android.content.Context;
import android.util.Log;

public class Twitter {
    private static TwitterConfig config;

    public static void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
        getLogger().d("Twitter", "initialized, debug=" + twitterConfig.debug);
    }

    static Context getContext() {
        return config == null ? null : config.context;
    }

    static TwitterAuthConfig getAuthConfig() {
        return config == null ? null : config.twitterAuthConfig;
    }

    /** Lines go to the configured logger only in debug mode, as the kit does. */
    public static Logger getLogger() {
        if (config != null && config.debug && config.logger != null) {
            return config.logger;
        }
        return new Logger() {
            @Override
            public void d(String tag, String text) {
                if (Log.isLoggable(tag, Log.DEBUG)) Log.d(tag, text);
            }
        };
    }
}
