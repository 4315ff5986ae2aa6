// Stand-in for Crashlytics' Crashlytics kit: logging only (android.util.Log) through its CrashlyticsCore.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static Crashlytics unregistered;

    public final CrashlyticsCore core = new CrashlyticsCore();

    /** The kit started with Fabric.with; as reports are only logged, a logging kit also serves when none was started. */
    public static synchronized Crashlytics getInstance() {
        Crashlytics kit = Fabric.getKit(Crashlytics.class);
        if (kit != null) return kit;
        if (unregistered == null) unregistered = new Crashlytics();
        return unregistered;
    }

    public static void logException(Throwable throwable) {
        getInstance().core.logException(throwable);
    }
}
