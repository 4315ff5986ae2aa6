// Stand-in for the Facebook SDK's CallbackManager: routes an activity result to the callback registered for its
// request code (64206 login, 64207 share).
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
    public interface ResultCallback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, ResultCallback> callbacks = new HashMap<Integer, ResultCallback>();

    private CallbackManager() {
    }

    public synchronized void registerCallback(int requestCode, ResultCallback callback) {
        callbacks.put(requestCode, callback);
    }

    /**
     * Only callbacks registered on this manager are found, unlike the SDK's manager, which also
     * tries its statically registered callbacks; any other request code gives false.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultCallback callback;
        synchronized (this) {
            callback = callbacks.get(requestCode);
        }
        return callback != null && callback.onActivityResult(resultCode, data);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
