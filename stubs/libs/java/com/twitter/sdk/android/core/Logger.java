// Stand-in for Twitter Kit's Logger: where the kit writes its own log lines.
package com.twitter.sdk.android.core;

public interface Logger {
    void d(String tag, String text);
}
