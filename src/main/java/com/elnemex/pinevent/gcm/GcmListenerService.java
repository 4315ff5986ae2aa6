/*
 * Turns incoming Firebase data messages into system notifications, but only while BaseActivity
 * reports no app screen in the foreground. onMessageReceived reads the numeric type and push_id
 * fields and drops the push if either is missing or not a number. It then routes by type: chat
 * messages (type 1) update the shared session's unread count and last sender and receiver ids
 * before generateNotificationChatMessage posts a notification with a wearable reply action. Type
 * 10 only records an analytics event, and every other type goes to generateNotification. Each
 * notification opens MainActivity with extras that tell it what to show: type, push_id, eventid,
 * checkin, agenda and openMessages.
 */
package com.elnemex.pinevent.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.PLog;

public class GcmListenerService extends FirebaseMessagingService {

    /**
     * Action of the wearable reply intent; it is the same string ResponderService declares and
     * checks in onStartCommand, and EXTRA_REPLY is the RemoteInput key that service reads the
     * typed text from.
     */
    public static final String ACTION_RESPONSE = "com.elnemex.pinevent.gcm.REPLY";
    /**
     * Notification Extra: A result key to get the reply typed by the user
     */
    public static final String EXTRA_REPLY = "reply";

    public GcmListenerService() {
        super();
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Data message
        PLog.d("!!!! Received message: " + remoteMessage.getData().toString());

        // Se l'applicazione è aperta, non lancia nessuna notifica.
        if (BaseActivity.isAppInForeground) {
            PLog.d("app aperta");
            return;
        }
        // Both fields are required: Integer.parseInt throws on a missing (null) or non-numeric
        // value, and the catch then logs and drops the push without a notification. For example
        // type "4" with push_id "17" passes, while a data map lacking "type" ends here.
        int type;
        int push_id;
        try {
            // type 0 -> push generica
            // type 1 -> push messaggio
            // type 2 -> push settimanale
            // type 3 -> push giornaliera
            // type 4 -> push a checkin
            type = Integer.parseInt(remoteMessage.getData().get("type"));
            push_id = Integer.parseInt(remoteMessage.getData().get("push_id"));

        } catch (Exception e) {
            PLog.d(getBaseContext(), e.getMessage());
            return;
        }

        // Null when the map has no "messaggio" key; this text becomes the notification body.
        String message = remoteMessage.getData().get("messaggio");

        PLog.d(this, "type: " + type);

        // Routing: 1 is a chat message, 10 only records an analytics event and shows nothing, and
        // 11 and all other values (including 0, 2, 3, 4 and 5 handled below) go to
        // generateNotification, where the value also picks the actions and the notification id.
        if (type == 1) {
            CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push messaggio", null, this);

            String sid = remoteMessage.getData().get("sender_id");
            String rid = remoteMessage.getData().get("receiver_id");
            // The session is updated before the receiver check below, so the unread badge and last
            // ids change even when no notification is shown; ResponderService later reads
            // getLastSidMessage to address a reply typed on a wearable. The "unread" value must be
            // a number for parseInt.
            PineventApplication.getInstance().getSession().setTextBadgeMessages(Integer.parseInt(remoteMessage.getData().get("unread")));
            PineventApplication.getInstance().getSession().setLastRidMessage(rid);
            PineventApplication.getInstance().getSession().setLastSidMessage(sid);
            PLog.d(this, "id: " + PineventApplication.getInstance().getSession().getId() + ", rid: " + rid + ", sid: " + sid +
                    "unreaed: " + PineventApplication.getInstance().getSession().getTextBadgeMessages());

            // A notification is shown only when rid is present and either the session stores no
            // user id or rid equals it: with session id "42", rid "42" notifies and rid "7" does
            // not.
            if (PineventApplication.getInstance() != null && PineventApplication.getInstance().getSession() != null
                    && rid != null &&
                    (PineventApplication.getInstance().getSession().getId() == null ||
                            rid.compareTo(PineventApplication.getInstance().getSession().getId()) == 0)) {
                // The sender name is the text before the first colon, so "Name: hi" gives "Name";
                // a message with no colon yields the whole message.
                String[] nomeSenderArray = message.split(":");
                String nomeSender = null;
                if (nomeSenderArray != null)
                    nomeSender = nomeSenderArray[0];
                // sid is passed in the rid parameter, so the userId extra of the opened activity
                // carries the sender's id.
                generateNotificationChatMessage(this, message, sid, nomeSender, push_id);
            }
        } else if (type == 10) {
            CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push aggiornamento slide", null, this);
        } else if (type == 11) {
            CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push aggiornamento sondaggio", null, this);
            String eid = remoteMessage.getData().get("eid");
            PLog.d(this, "type, event_id: " + type + ", " + eid);
            generateNotification(this, type, message, eid, push_id);

        } else {
            String eid = remoteMessage.getData().get("eid");
            PLog.d(this, "type, event_id: " + type + ", " + eid);
            generateNotification(this, type, message, eid, push_id);
        }
    }

    /**
     * Builds a tap intent that opens MainActivity on the messages screen for that sender, plus a
     * reply action whose PendingIntent targets the ACTION_RESPONSE service.
     */
    private void generateNotificationChatMessage(Context context, String message, String rid, String nomeSender, int push_id) {
        PLog.d(context, "message: " + message);

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(message);
        bigStyle.setBigContentTitle(getString(R.string.app_name));

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("userId", rid);
        resultIntent.putExtra("username", nomeSender);
        // A fresh action string makes this intent differ from earlier ones under
        // Intent.filterEquals, so FLAG_UPDATE_CURRENT on request code 0 creates a new
        // PendingIntent instead of rewriting the extras of one still held by an older
        // notification.
        resultIntent.setAction(Long.toString(System.currentTimeMillis()));
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntent.putExtra("type", 1);
        resultIntent.putExtra("push_id", push_id);
        resultIntent.putExtra("openMessages", true);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String contentText;

        // With more than one unread message the collapsed text is a generic string, while the
        // expanded big-text style still shows this message.
        if (PineventApplication.getInstance().getSession().getTextBadgeMessages() > 1)
            contentText = getString(R.string.nuovo_messaggio);
        else
            contentText = message;

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.icon_messages)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(contentText)
                        .setAutoCancel(true)
                        .setColor(ContextCompat.getColor(getBaseContext(), R.color.pinevent_blue_accented))
                        .setStyle(bigStyle)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setSmallIcon(R.drawable.icon_launcher)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        Intent replyIntent = new Intent(ACTION_RESPONSE);
        // FLAG_CANCEL_CURRENT revokes the reply PendingIntent held by any earlier chat
        // notification, and FLAG_ONE_SHOT lets the new one fire once, so only the latest
        // notification can send a reply.
        PendingIntent replyPendingIntent =
                PendingIntent.getService(this, 0, replyIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);


        if (mBuilder != null) {
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Reply action shown on wearables, with a remote input for the typed answer.
            Notification notification = new NotificationCompat.WearableExtender()
                    .addAction(new NotificationCompat.Action.Builder(R.drawable.ic_full_reply,
                            getString(R.string.reply), replyPendingIntent)
                            .addRemoteInput(new RemoteInput.Builder(EXTRA_REPLY).setLabel(getString(R.string.reply)).build()).build())
                    .extend(mBuilder)
                    .build();

            // The fixed id makes each new chat notification replace the previous one;
            // generateNotification uses the push type as its id, and type 1 never reaches it from
            // onMessageReceived, so the two do not collide.
            int notificationId = 1;

            // Issue the notification.
            mNotificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Create a notification to inform the user that server has sent a message.
     */
    private void generateNotification(Context context, int type, String message, String eid, int push_id) {
        PLog.d(context, "message: " + message);

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(message);
        bigStyle.setBigContentTitle(getString(R.string.app_name));


        // Main intent: opened on tap for every type, and also used as the follow-offline action
        // for type 4 and the open-event action for general pushes with an event.
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setAction(Long.toString(System.currentTimeMillis()));
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntent.putExtra("type", type);
        resultIntent.putExtra("push_id", push_id);
        // Periodic and check-in pushes (2, 3, 4) mark the main intent as not a check-in; the
        // analytics label depends on the type, and types with no branch here send no event from
        // this method.
        if (type == 3 || type == 2 || type == 4) {
            resultIntent.putExtra("checkin", false);
            if (type == 2) {
                CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push settimanale", null, context);
            } else if (type == 3) {
                CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push giornaliera", null, context);
            } else if (type == 4) {
                CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push checkin", null, context);
            }
        } else if (type == 5) {
            CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push visita profilo", null, context);
        } else if (type == 0) {
            CommonFunctions.analyticsSendEvent("Push notification", "Arrivata push generale", null, this);

        }
        // The main intent always opens without the agenda flag; only the general-with-event action
        // sets agenda to 1.
        resultIntent.putExtra("agenda", 0);

        if (type == 1)
            resultIntent.putExtra("openMessages", true);
        else
            resultIntent.putExtra("openMessages", false);

        // Una push può riferirsi ad un evento. Gli altri casi invece non puntano ad un evento specifico.
        int eidInteger = -1;
        // eventid is -1 when the push carries no eid; a present eid must be a decimal integer
        // string, e.g. "128" becomes 128.
        if (eid != null)
            eidInteger = Integer.parseInt(eid);

        resultIntent.putExtra("eventid", eidInteger);

        PLog.d(context, "setto eid " + eid);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        // Check-in intent: same type, push_id and eventid as the main one but with checkin true;
        // it is attached only to type 4 notifications.
        Intent resultIntentCheckinYes = new Intent(context, MainActivity.class);
        // The time-based action can equal the main intent's, so request code 1 keeps them apart.
        resultIntentCheckinYes.setAction(Long.toString(System.currentTimeMillis()));
        resultIntentCheckinYes.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntentCheckinYes.putExtra("type", type);
        resultIntentCheckinYes.putExtra("push_id", push_id);
        eidInteger = -1;
        if (eid != null)
            eidInteger = Integer.parseInt(eid);
        resultIntentCheckinYes.putExtra("eventid", eidInteger);
        resultIntentCheckinYes.putExtra("checkin", true);
        resultIntentCheckinYes.putExtra("openMessages", false);

        PendingIntent resultCheckinYesPendingIntent = PendingIntent.getActivity(context, 1, resultIntentCheckinYes, PendingIntent.FLAG_UPDATE_CURRENT);

        // Agenda intent: same event extras with agenda 1 and checkin false; attached only to
        // general pushes (type 0) that name an event.
        Intent resultIntentGeneraleConEvento = new Intent(context, MainActivity.class);
        // The time-based action can equal the others', so request code 2 keeps them apart.
        resultIntentGeneraleConEvento.setAction(Long.toString(System.currentTimeMillis()));
        resultIntentGeneraleConEvento.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntentGeneraleConEvento.putExtra("type", type);
        resultIntentGeneraleConEvento.putExtra("push_id", push_id);
        eidInteger = -1;
        if (eid != null)
            eidInteger = Integer.parseInt(eid);
        resultIntentGeneraleConEvento.putExtra("eventid", eidInteger);
        resultIntentGeneraleConEvento.putExtra("checkin", false);
        resultIntentGeneraleConEvento.putExtra("agenda", 1);
        resultIntentGeneraleConEvento.putExtra("openMessages", false);

        PendingIntent resultIntentGeneraleConEventoPendingIntent = PendingIntent.getActivity(context, 2, resultIntentGeneraleConEvento, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder;

        // Type 4 adds two actions, follow offline and check in; type 0 with an eid adds agenda and
        // open event; every other type gets no actions.
        if (type == 4) {

            mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.icon_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setStyle(bigStyle)
                    .setColor(ContextCompat.getColor(getBaseContext(), R.color.pinevent_blue_accented))
                    .addAction(R.drawable.notification_twitter, getString(R.string.segui_offline), resultPendingIntent)
                    .addAction(R.drawable.notification_checkin, getString(R.string.fai_checkin_notification), resultCheckinYesPendingIntent)
                    .setDefaults(Notification.DEFAULT_LIGHTS | Notification.FLAG_SHOW_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.FLAG_AUTO_CANCEL);

        } else if (type == 0 && eid != null) {
            mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.icon_launcher)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(message)
                            .setAutoCancel(true)
                            .setPriority(Notification.PRIORITY_HIGH)
                            .setStyle(bigStyle)
                            .addAction(R.drawable.notification_bookmark, getString(R.string.agenda_action), resultIntentGeneraleConEventoPendingIntent)
                            .addAction(R.drawable.notification_slide, getString(R.string.apri_evento_action), resultPendingIntent)
                            .setColor(ContextCompat.getColor(getBaseContext(), R.color.pinevent_blue_accented))
                            .setDefaults(Notification.DEFAULT_LIGHTS | Notification.FLAG_SHOW_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.FLAG_AUTO_CANCEL);

        } else {
            mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.icon_launcher)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(message)
                            .setAutoCancel(true)
                            .setColor(ContextCompat.getColor(getBaseContext(), R.color.pinevent_blue_accented))
                            .setPriority(Notification.PRIORITY_HIGH)
                            .setStyle(bigStyle)
                            .setDefaults(Notification.DEFAULT_LIGHTS | Notification.FLAG_SHOW_LIGHTS | Notification.DEFAULT_VIBRATE);
        }

        if (mBuilder != null) {
            mBuilder.setContentIntent(resultPendingIntent);

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The push type is the notification id, so a new push of the same type replaces the
            // one still shown while different types stack; two daily (type 3) pushes leave one
            // notification.
            Notification notification = mBuilder.build();

            // Issue the notification.
            mNotificationManager.notify(type, notification);
        }
    }
}
