// Stand-in for Firebase's FirebaseMessagingService: the Service base that turns a delivered push (an intent with
// action com.google.firebase.MESSAGING_EVENT and the message as extras) into onMessageReceived, on a worker thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        onMessageReceived(new RemoteMessage(intent.getExtras()));
                    } finally {
                        stopSelf(startId);
                    }
                }
            }, "Firebase-Messaging").start();
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
