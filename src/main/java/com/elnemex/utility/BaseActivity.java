/*
 * Base activity that wires up Facebook login and sharing callbacks and, while on screen, handles
 * push broadcasts. onCreate creates one CallbackManager and registers on it both the login
 * callback and the callback of a ShareDialog kept on the FacebookClient singleton; a successful
 * login hands its access token to FacebookClient's graph request. onResume and onPause flip the
 * static foreground flag and register or unregister the receiver, so pushes are handled only
 * between those two calls. The receiver parses type and push_id, stores them and any sender and
 * receiver ids in fields, updates a badge count for most types, then calls receiverPush, which
 * sends an analytics event for each known type.
 */
package com.elnemex.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
import com.elnemex.facebook.FacebookClient;
import com.elnemex.pinevent.PineventApplication;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

public class BaseActivity extends AppCompatActivity{

    /**
     * The flag is static, so it is shared by every subclass instance and can be read anywhere as
     * "some BaseActivity is between onResume and onPause".
     */
    public static boolean isAppInForeground =  false;
    /**
     * The Facebook SDK delivers login and share results to the callbacks below only when the
     * activity's onActivityResult passes them to this manager.
     */
    public CallbackManager callbackManager;
    public LoginButton loginFB;
    ShareDialog shareDialog;
    /**
     * type, sid and push_id stay public so subclasses can read the last push. Each broadcast
     * resets them before parsing, and -1 or null means no value was parsed.
     */
    public int type = -1;
    public String sid= null;
    String rid= null;
    public int push_id = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    PLog.d("onsuccess");
                    // Prendo i dati facebook utili
                    FacebookClient.getInstance().fbGraphRequest(loginResult.getAccessToken());
                }

                @Override
                public void onCancel() {
                    PLog.d("oncancel");
                }

                @Override
                public void onError(FacebookException exception) {
                    PLog.d("onerror");
                }
            });

        // The ShareDialog is stored on the FacebookClient singleton, so the BaseActivity created
        // last owns it. Its results arrive through this activity's callbackManager.
        FacebookClient.getInstance().shareDialog = new ShareDialog(this);
        FacebookClient.getInstance().shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                PLog.d("onsuccess");
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                PLog.d("onError");
            }
        });
    }

    protected void onPause(){
        super.onPause();
        isAppInForeground = false;
        PLog.d(this, "isAppInForeground: " + isAppInForeground);
        // This pairs with the registration in onResume. Unregistering a receiver that was never
        // registered throws IllegalArgumentException, and the lifecycle guarantees that onResume
        // ran first.
        unregisterReceiver(broadcastReceiver);
    }

    protected void onResume(){
        super.onResume();
        isAppInForeground = true;
        PLog.d(this, "isAppInForeground: " + isAppInForeground);
        // The receiver accepts only the GCM RECEIVE action, and only from broadcasters that hold
        // the c2dm SEND permission passed as the third argument.
        registerReceiver(broadcastReceiver, new IntentFilter("com.google.android.c2dm.intent.RECEIVE"), "com.google.android.c2dm.permission.SEND", null);
    }

    public void buttonTwitterLogin(TwitterLoginButton twitterButton, Callback<TwitterSession> callback){
        twitterButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){}
        });
        // The caller's callback is what receives the Twitter login result or failure.
        twitterButton.setCallback(callback);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
        public void onReceive(Context context, Intent intent){
            PLog.d(context, "broadcastReceiver di BaseActivity");
            Vibrator vibrator= (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            // Resetting before parsing means a failed parse never leaves values from the previous
            // push behind.
            type = -1;
            push_id = -1;
            rid= null;
            sid= null;

            try{
                // type and push_id must both be numeric strings. Missing extras throw
                // NullPointerException, and a missing or non-numeric key throws
                // NumberFormatException; either way handling stops with no vibration, badge update
                // or analytics. If only push_id fails, type keeps its parsed value.
                type= Integer.parseInt(intent.getExtras().getString("type"));
                push_id= Integer.parseInt(intent.getExtras().getString("push_id"));
            }catch(Exception e){
                PLog.d(context, e.getMessage());
                return;
            }

            PLog.d(context, "type: " + type);
            // eid changes from -1 only in the type 10 and 11 branch below.
            int eid = -1;
            // Arrivato notifica push relativa a:
            if(type == 1){
                // Message push: vibrate, store the sender and receiver ids, and update the
                // unread-messages badge. A missing or non-numeric "unread" keeps the badge as it is.
                vibrator.vibrate(500);
                // The sender and receiver ids are kept as strings, not parsed, so any value,
                // including null, is stored as it arrived.
                sid= intent.getExtras().getString("sender_id");
                rid= intent.getExtras().getString("receiver_id");

                // Aggiorno il numero dei messaggi non letti
                try{
                    PineventApplication.getInstance().getSession().setTextBadgeMessages(Integer.parseInt((intent.getExtras().getString("unread"))));
                }catch(NumberFormatException e){
                    PLog.d(context, e.getMessage());
                }
                receiverPush(type, eid);

            }else if(type == 10 || type == 11){
                String eid_t = intent.getExtras().getString("eid");
                PLog.d("eid: " + eid_t);
                // Integer.decode also accepts hex with 0x and octal with a leading 0, e.g. "010"
                // gives 8. Without an eid it stays -1, which matches no event.
                if(eid_t != null) eid = Integer.decode(eid_t);
                PLog.d("int eid: " + eid);
                receiverPush(type, eid);

            }else{
                // Every other type, unknown ones included, vibrates and updates the notification
                // badge (kept as it is when "unread" is missing or not a number).
                vibrator.vibrate(500);
                // update del conteggio delle notifiche
                try{
                    PineventApplication.getInstance().getSession().setTextBadgeNotification(Integer.parseInt((intent.getExtras().getString("unread"))));
                }catch(NumberFormatException e){
                    PLog.d(context, e.getMessage());
                }
                receiverPush(type, eid);
            }
        }
    };

    /**
     * This lets a subclass that overrides onBackPressed still reach AppCompatActivity's default
     * back behaviour.
     */
    public void superOnBackPressed(){
        PLog.d("superOnBackPressed di schedaEventoActivity");
        super.onBackPressed();
    }

    /**
     * This version only records the push in analytics: types 1, 10, 11, 2, 3, 4, 5 and 0 each send
     * their own action label, and any other type sends nothing. Subclasses can override it to
     * react to the parsed type and event id.
     */
    public void receiverPush(int type, int eid){
        if(type == 1){
            // Message - Push notification
            CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push messaggio", null, BaseActivity.this);
        }else if(type == 10){
            // Aggiornamento slide - Push notification
            CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push aggiornamento slide", null, BaseActivity.this);
        }else if(type == 11){
            // Aggiornamento sondaggio - Push notification
            CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push aggiornamento sondaggio", null, BaseActivity.this);
        }else if(type == 2){
            // Evento più vicino secondo settimana - Push notification
            CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push settimanale", null, BaseActivity.this);
        }else if(type == 3){
            // Evento più vicino secondo giorno - Push notification
            CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push giornaliera", null, BaseActivity.this);
        }else if(type == 4){
            //Checkin mattutino - Push notification
            CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push checkin", null, BaseActivity.this);
        }else if(type == 5){
            // Visita profilo utente - Push notification
            CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push visita profilo", null, BaseActivity.this);
        }else if(type == 0){
            // Generale - Push notification
            CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push generale", null, BaseActivity.this);
        }
    }
}
