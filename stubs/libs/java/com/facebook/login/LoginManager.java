// Stand-in for the Facebook SDK's login.LoginManager. Facebook's login is a service that is not rebuilt: a login
// signs in the one configured account (settings facebook.user.id, facebook.token) with the asked read permissions
// plus public_profile, makes its token current, and hands the login result (request code 64206) to the
// CallbackManager of the latest registerCallback, whose callback gets onSuccess(LoginResult) on the main looper.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {
    static final int LOGIN_REQUEST_CODE = 64206;
    private static LoginManager instance;

    private CallbackManager callbackManager;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.ResultCallback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                AccessToken token = AccessToken.getCurrentAccessToken();
                if (resultCode == Activity.RESULT_OK && token != null) {
                    callback.onSuccess(new LoginResult(token));
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
        this.callbackManager = callbackManager;
    }

    /** The activity would host the login screen; the stand-in's login needs none. */
    public void logInWithReadPermissions(Activity activity, Collection<String> readPermissions) {
        Set<String> granted = new HashSet<String>(readPermissions);
        granted.add("public_profile");
        AccessToken.setCurrentAccessToken(new AccessToken(System.getProperty("facebook.token", "fb-token-0001"),
                System.getProperty("facebook.user.id", "2001"), granted));
        final CallbackManager manager = callbackManager;
        if (manager != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    manager.onActivityResult(LOGIN_REQUEST_CODE, Activity.RESULT_OK, new Intent());
                }
            });
        }
    }
}
