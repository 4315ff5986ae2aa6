/*
 * Fetches the current Firebase instance-ID token on a worker thread and stores it, together with
 * the app's version code, through PreferencesManager; the Android ID is read only for logging.
 * InstanceIdService starts it on each token refresh.
 */
package com.elnemex.pinevent.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

public class RegistrationTokenServices extends IntentService {
    public RegistrationTokenServices() {
        super("registrationTokenServices");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PLog.d("onHandleIntent");

        PreferenceManager.getDefaultSharedPreferences(this);

        // The string literal is interned, so every instance locks the same object; IntentService
        // already handles its intents one at a time on a single worker thread.
        synchronized ("registrationTokenServices") {
            try {
                // In the (unlikely) event that multiple refresh operations are occurring simultaneously,
                // ensure that they are processed sequentially.
                String regId = FirebaseInstanceId.getInstance().getToken();
                // save the token
                PreferencesManager.saveSharePreferenceRegId(regId, this);
                PLog.d(this, "REGID: " + regId);
                // getAppVersion yields -1 when the package lookup fails, and that -1 is then
                // stored as the version.
                int appVersion = getAppVersion(this);
                PreferencesManager.saveSharePreferenceAppVersion(this, appVersion);
                String deviceId = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                PLog.d("deviceId: " + deviceId);
                PLog.d( "pushtoken:" + regId + "udid:" + deviceId);

            } catch (Exception e) {
                // Any failure, including one from getToken or the preference writes, is only
                // printed, and the steps after it in the try are skipped.
                e.printStackTrace();
            }
        }
    }

    // @return Application's version code from the {@code PackageManager}.
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            PLog.sendException(e);
        }

        return -1;
    }
}
