package com.elnemex.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Debug log and error reporting. Debuggable builds write to logcat and print stack traces;
 * the others send exceptions to Crashlytics.
 */
public class PLog {

    private static final String TAG = "PinEvent";

    /**
     * Flag of the running application, read once.
     */
    private static Boolean debuggable;

    public static void d(String msg) {
        if (isDebuggable()) {
            Log.d(TAG, "" + msg);
        }
    }

    public static void d(Context context, String msg) {
        if (context == null ? isDebuggable() : isDebuggable(context)) {
            Log.d(TAG, (context == null ? "" : context.getClass().getSimpleName() + ": ") + msg);
        }
    }

    public static void sendException(Throwable e) {
        if (isDebuggable()) {
            e.printStackTrace();
        } else if (Crashlytics.getInstance() != null) {
            Crashlytics.getInstance().core.logException(e);
        }
    }

    /**
     * Reads the debuggable flag of the running application. It is called from
     * PineventApplication.onCreate before PineventApplication.getInstance() is set, so the
     * application is taken from the framework; false while it cannot be found.
     */
    public static boolean isDebuggable() {
        if (debuggable == null) {
            try {
                Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                if (app == null) {
                    return false;
                }
                debuggable = isDebuggable(app);
            } catch (Exception e) {
                return false;
            }
        }
        return debuggable;
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
