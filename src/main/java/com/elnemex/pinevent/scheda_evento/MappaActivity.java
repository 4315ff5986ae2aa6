package com.elnemex.pinevent.scheda_evento;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.transition.TransitionInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.elnemex.pinevent.ConversationsActivity;
import com.elnemex.pinevent.NotificationCenterActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts one SchedaEventoMappaFragment and forwards focus, back, resume, pause and push events to
 * it. It also owns the chat and notification badges in the options menu.
 */
public class MappaActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    SchedaEventoMappaFragment fragment;
    public int eid,agenda;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scheda_evento_activity_container);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setSharedElementEnterTransition(TransitionInflater.from(this).inflateTransition(R.transition.iconaevento));
        }
        // getExtras() must be non-null, so the starting intent has to carry extras. An absent
        // "eid" or "agenda" key reads as 0.
        eid=getIntent().getExtras().getInt("eid");
        agenda=getIntent().getExtras().getInt("agenda");
        PLog.d("eid scheda evento: " + eid);
        // after a rotation the fragment manager has brought the fragment back: it is not added again
        fragment = savedInstanceState == null ? new SchedaEventoMappaFragment()
                : (SchedaEventoMappaFragment) getSupportFragmentManager().findFragmentByTag("tag");
        fragment.eid=eid;
        fragment.agenda=agenda;  //passo i parametri da qua, perchè al momento della creazione del fragment questi parametri sono valorizzati
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.frame, fragment, "tag")
                    .commit();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // fragment is assigned only in onCreate, so these forwarding calls rely on onCreate having
        // run first.
        fragment.onWindowFocusChanged(hasFocus);
    }

    //trasferisco l'azione del back button al sotto fragment corrente
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // The activity's own back handling runs first; the fragment is told afterwards.
        fragment.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unread counts are refreshed every time the activity returns to the foreground. The badge
        // views are updated only if the menu already exists.
        CommonFunctions.getUnread(MappaActivity.this,responseListenerPush);
        fragment.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        fragment.onPause();
    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PLog.d("onSaveInstanceState");
    }

    /**
     * These stay null until onCreateOptionsMenu runs. Every update path checks for null, so a
     * response or push that arrives earlier only changes the session counts.
     */
    public TextView chatBadgeTextview,notificheBadgeTextview;


    MenuItem notificheBadge= null;
    MenuItem chatBadge=null;
    /**
     * Both counts are stored in the session before any view is touched, so onCreateOptionsMenu can
     * seed the badges from the session later. A count of 3 shows "3", and 0 hides the badge. A
     * missing "badge" key throws before either count is stored; a missing "push_badge" key throws
     * after the chat count is stored. Both are caught and reported.
     */
    Response.Listener<String> responseListenerPush = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            PLog.d("MyUnreadResponse: " + response);
            JSONObject responseObj = JSONParser.getObject(response);
            if (responseObj != null) {
                try {
                    PineventApplication.getInstance().getSession().setTextBadgeMessages(responseObj.getInt("badge"));
                    PineventApplication.getInstance().getSession().setTextBadgeNotification(responseObj.getInt("push_badge"));
                    PLog.d("unreadMessages, notification: " + PineventApplication.getInstance().getSession().getTextBadgeMessages() + ", " + PineventApplication.getInstance().getSession().getTextBadgeNotification() );
                    if (chatBadgeTextview!=null){
                        if (PineventApplication.getInstance().getSession().getTextBadgeMessages()>0){
                            chatBadgeTextview.setVisibility(TextView.VISIBLE);
                            chatBadgeTextview.setText(String.valueOf(PineventApplication.getInstance().getSession().getTextBadgeMessages()));}
                        else{
                            chatBadgeTextview.setText(String.valueOf(PineventApplication.getInstance().getSession().getTextBadgeMessages()));
                            chatBadgeTextview.setVisibility(TextView.GONE);}
                    }
                    if (notificheBadgeTextview!=null){
                        if (PineventApplication.getInstance().getSession().getTextBadgeNotification()>0){
                            notificheBadgeTextview.setVisibility(TextView.VISIBLE);
                            notificheBadgeTextview.setText(String.valueOf(PineventApplication.getInstance().getSession().getTextBadgeNotification()));}
                        else{
                            notificheBadgeTextview.setText(String.valueOf(PineventApplication.getInstance().getSession().getTextBadgeNotification()));
                            notificheBadgeTextview.setVisibility(TextView.GONE);}
                    }
                } catch (JSONException e) {
                    PLog.sendException(e);
                } catch (Exception e) {
                    PLog.sendException(e);
                }
            }
        }
    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The item's action view must contain menu_badge_text, otherwise the cast or lookup fails.
        chatBadge = menu.findItem(R.id.item_samplebadge);
        View menuItemView = chatBadge.getActionView();
        chatBadgeTextview = (TextView) menuItemView.findViewById(R.id.menu_badge_text);
        // The badge starts from the last count kept in the session; the getUnread call below
        // refreshes it.
        ActionItemBadge.update(MappaActivity.this, menu.findItem(R.id.item_samplebadge), getResources().getDrawable(
                R.drawable.icon_messages_white), ActionItemBadge.BadgeStyles.RED, PineventApplication.getInstance().getSession().getTextBadgeMessages());
        chatBadgeTextview = (TextView) chatBadge.getActionView().findViewById(R.id.menu_badge);
        if (PineventApplication.getInstance().getSession().getTextBadgeMessages()==0)
            chatBadgeTextview.setVisibility(TextView.GONE);
        MenuItem mappa = menu.findItem( R.id.item_mappa);
        mappa.setVisible(false);
        notificheBadge = menu.findItem(R.id.item_notifiche);
        View notificheMenuItemView = notificheBadge.getActionView();
        notificheBadgeTextview = (TextView) notificheMenuItemView.findViewById(R.id.menu_badge_text);
        ActionItemBadge.update(MappaActivity.this, menu.findItem(R.id.item_notifiche), getResources().getDrawable(
                R.drawable.ic_notifications_white_24dp), ActionItemBadge.BadgeStyles.RED, PineventApplication.getInstance().getSession().getTextBadgeNotification());
        notificheBadgeTextview = (TextView) notificheBadge.getActionView().findViewById(R.id.menu_badge);
        if (PineventApplication.getInstance().getSession().getTextBadgeNotification()==0)
            notificheBadgeTextview.setVisibility(TextView.GONE);
        // This request runs once the badge views exist, so the response can update them directly.
        CommonFunctions.getUnread(MappaActivity.this,responseListenerPush);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.item_samplebadge) {
            CommonFunctions.analyticsSendEvent("Centro Messaggi", "Open", "Partecipanti", MappaActivity.this);
            Intent chatActivityIntent = new Intent(MappaActivity.this, ConversationsActivity.class);
            // The chat screen is started for a result with request code 5; the notification center
            // is started without one.
            startActivityForResult(chatActivityIntent, 5);
        } else if(id==R.id.item_notifiche) {
            CommonFunctions.analyticsSendEvent("Centro Notifiche", "Open", "Partecipanti", MappaActivity.this);
            Intent notificationCenterActivityIntent = new Intent(MappaActivity.this, NotificationCenterActivity.class);
            startActivity(notificationCenterActivityIntent);
        } else{
            // Any other item, home/up included, performs back and then lets the base class handle
            // the item.
            onBackPressed();
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void receiverPush(final int pushType,int eid){
        super.receiverPush(pushType,eid);
        PLog.d("receiverPush di SchedaEvento");
        if (pushType==1){
            if (chatBadgeTextview!=null){
                if (PineventApplication.getInstance().getSession().getTextBadgeMessages()>0){
                    chatBadgeTextview.setVisibility(TextView.VISIBLE);
                    chatBadgeTextview .setText(String.valueOf(PineventApplication.getInstance().getSession().getTextBadgeMessages()));}
                else{
                    chatBadgeTextview.setText(String.valueOf(PineventApplication.getInstance().getSession().getTextBadgeMessages()));
                    chatBadgeTextview.setVisibility(TextView.GONE);}
            }
        } else if (pushType==10) {
            fragment.receiverPushUpdateSlide( pushType, eid);
        } else if (pushType==11) {
            fragment.receiverPushUpdatePoll( pushType, eid);
        }
        else{
            if (notificheBadgeTextview!=null){
                if (PineventApplication.getInstance().getSession().getTextBadgeNotification()>0){
                    notificheBadgeTextview.setVisibility(TextView.VISIBLE);
                    notificheBadgeTextview.setText(String.valueOf(PineventApplication.getInstance().getSession().getTextBadgeNotification()));}
                else{
                    notificheBadgeTextview.setText(String.valueOf(PineventApplication.getInstance().getSession().getTextBadgeNotification()));
                    notificheBadgeTextview.setVisibility(TextView.GONE);}
            }
        }

    }
}
