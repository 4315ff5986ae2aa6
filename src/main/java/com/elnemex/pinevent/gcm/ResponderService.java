package com.elnemex.pinevent.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.PLog;

/**
 * Service responding to Android Wear public interactions made
 * with the RemoteInput API.
 */
public class ResponderService extends Service {

    /**
     * Must stay equal to GcmListenerService.ACTION_RESPONSE, which builds the reply PendingIntent
     * with this action.
     */
    public static final String ACTION_RESPONSE = "com.elnemex.pinevent.gcm.REPLY";
    /**
     * Notification Extra: A result key to get the reply typed by the user
     */
    public static final String EXTRA_REPLY = "reply";

    private LocalBroadcastManager mBroadcastManager;

    Response.Listener<String> responseListenerMessages = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            PLog.d("MyMsgResponse: " + response);
            stopSelf();
        }
    };

    Response.ErrorListener errorListenerMessages = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            PLog.d("MyMsgResponse error ");
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        PLog.d("Chat Service started");
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Not used as it is the basic startService() call is used, meaning this service is not bound
     * see <a href="http://developer.android.com/guide/components/services.html#StartingAService">Android Service Guide</a>
     * @param intent The Intent that was used to bind to this service,
     * as given to {@link android.content.Context#bindService
     * Context.bindService}.  Note that any extras that were included with
     * the Intent at that point will <em>not</em> be seen here.
     *
     * @return null, as no binding used.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting a sticky service; it is ignored and the
        // service stays sticky.
        if (intent == null || intent.getAction() == null) {
            return Service.START_STICKY;
        }

        String action = intent.getAction();
        PLog.d("action: " + action);

        if (action.equals(ACTION_RESPONSE)) {
            Bundle remoteInputResults = RemoteInput.getResultsFromIntent(intent);

            // Stays empty when the intent carries no RemoteInput results.
            CharSequence message = "";

            if (remoteInputResults != null) {
                message = remoteInputResults.getCharSequence(EXTRA_REPLY);
            }

            // The reply goes to the sender of the last chat push, as stored by GcmListenerService.
            String sid = PineventApplication.getInstance().getSession().getLastSidMessage();

            CommonFunctions.getMessages(message.toString(), sid, 0, 0,
                    responseListenerMessages, errorListenerMessages, getBaseContext());

            // Removes every notification of the app, not only the chat one.
            NotificationManagerCompat.from(this).cancelAll();
        }

        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        PLog.d("Chat Service stopped");

        // Id 0 is the id of type 0 pushes, which are posted with their type as id; chat
        // notifications use id 1.
        int id = 0; // The id of the notification to cancel
        NotificationManagerCompat.from(this).cancel(id );
        mBroadcastManager = null;
        super.onDestroy();
    }

}
