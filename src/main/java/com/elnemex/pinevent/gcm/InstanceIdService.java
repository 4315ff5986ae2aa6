/*
 * Starts RegistrationTokenServices whenever Firebase reports a refreshed instance-ID token, so the
 * new token gets fetched and stored.
 */
package com.elnemex.pinevent.gcm;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class InstanceIdService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationTokenServices.class);
        startService(intent);
    }
}
