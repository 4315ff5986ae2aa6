// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (the library is not available here).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection to the stand-in services. connect() completes on the main looper: the client becomes
 * connected, its APIs are started and every ConnectionCallbacks gets onConnected(null).
 * disconnect() stops the APIs (location updates requested through this client end).
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /** Connecting cannot fail here, so the listener is never called and not kept. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            // Play services hands failures such as missing or outdated services to this listener;
            // here it is dropped.
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<Api> apis;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected = false;
    private Runnable pendingConnect = null;

    private GoogleApiClient(Builder builder) {
        Context app = builder.context.getApplicationContext();
        context = app != null ? app : builder.context;
        apis = new ArrayList<>(builder.apis);
        callbacks = new ArrayList<>(builder.callbacks);
    }

    public void connect() {
        if (connected || pendingConnect != null) {
            return;
        }
        pendingConnect = new Runnable() {
            @Override
            public void run() {
                pendingConnect = null;
                connected = true;
                for (Api api : apis) {
                    api.onConnect(GoogleApiClient.this, context);
                }
                for (ConnectionCallbacks c : new ArrayList<>(callbacks)) {
                    if (!connected) {
                        break;
                    }
                    c.onConnected(null);
                }
            }
        };
        mainHandler.post(pendingConnect);
    }

    public void disconnect() {
        if (pendingConnect != null) {
            mainHandler.removeCallbacks(pendingConnect);
            pendingConnect = null;
        }
        if (connected) {
            connected = false;
            for (Api api : apis) {
                api.onDisconnect(this);
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }
}
