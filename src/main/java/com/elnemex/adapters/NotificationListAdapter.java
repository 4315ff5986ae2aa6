/*
 * Shows the session's notification list in a RecyclerView, draws unread rows as selected and opens
 * the screen a notification points to when its cell is tapped. onCreateViewHolder inflates each
 * row, onBindViewHolder takes the notification at that position from PineventApplication's session
 * list, and the view holder fills the message, a relative date and an arrow icon. A tap asks
 * CommonFunctions.readNotification to mark the notification read; only that call's response sets
 * the local read flag and redraws the list, while gestionePush starts navigation straight away.
 * gestionePush also writes the static MainActivity.eventidFromPush and
 * MainActivity.typeNotification fields before it opens an event.
 */
package com.elnemex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.elnemex.models.PinEventNotification;
import com.elnemex.pinevent.ChiTiHaVisitatoActivity;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.scheda_evento.SchedaEventoActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.PLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationListAdapter
        extends RecyclerView.Adapter<NotificationListAdapter.ListItemViewHolder> {
    MainActivity parent = null;
    /**
     * Serves as the context for the readNotification call and runs the slide transition after
     * gestionePush starts a screen.
     */
    Activity activity = null;

    public NotificationListAdapter(Activity c, MainActivity parent) {
        activity = c;
        this.parent = parent;
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_list_item, null);

        return new ListItemViewHolder(view, parent.getContext());
    }

    @Override
    public void onBindViewHolder(ListItemViewHolder holder, int position) {
        // Reads straight from the shared session list, so the item count and each bind follow any
        // change to that list once notifyDataSetChanged runs.
        PinEventNotification notifica = (PineventApplication.getInstance().getSession().listaNotifiche).get(position);
        holder.bindListItemViewHolder(notifica, position);

    }

    @Override
    public int getItemCount() {
        return  PineventApplication.getInstance().getSession().listaNotifiche.size();
    }

    public class ListItemViewHolder extends RecyclerView.ViewHolder {
        TextView row;
        TextView data;
        ImageView image;
        RelativeLayout eventCell;
        View rowView;
        Context context;

        public ListItemViewHolder(View rowView, Context context) {
            super(rowView);
            this.rowView = rowView;
            row = (TextView) rowView.findViewById(R.id.row);
            data = (TextView) rowView.findViewById(R.id.date);
            image = (ImageView) rowView.findViewById(R.id.image);
            eventCell = (RelativeLayout) rowView.findViewById(R.id.cell);

            this.context = context;
        }

        /**
         * Every bind replaces the cell's click listener, so a recycled row always acts on the
         * notification it now shows.
         */
        public void bindListItemViewHolder(final PinEventNotification notifica, final int position) {
            // set data

            PLog.d(context, "bind ");


            if (notifica != null) {
                // read == 0 means unread, and unread rows are drawn selected; both branches set
                // the state so a recycled row never keeps the value of the notification it showed
                // before.
                if (notifica.read == 0)
                    rowView.setSelected(true); // ancora da leggere
                else
                    rowView.setSelected(false); // già letta


                row.setText(notifica.message);
                if (notifica.timestamp != null) {
                    // The timestamp is parsed in the device's default time zone and shown as a
                    // span relative to now, such as "3 hours ago"; if parsing fails, only the
                    // stack trace is printed and the date text is not set.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        Date date = sdf.parse(notifica.timestamp);
                        data.setText(DateUtils.getRelativeTimeSpanString(date.getTime()).toString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }

                // The arrow marks rows that navigate when tapped: type 5 always gets it whatever
                // its eid, any other type only with a nonzero eid. INVISIBLE rather than GONE
                // keeps the icon's space in the row.
                if (notifica.push_type == 5) {
                    image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrow));
                    image.setVisibility(View.VISIBLE);
                } else if (notifica.eid != 0) {
                    image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arrow));
                    image.setVisibility(View.VISIBLE);
                } else if (notifica.eid == 0) {
                    image.setImageDrawable(null);
                    image.setVisibility(View.INVISIBLE);
                }


            }
            eventCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The navigation further down does not wait for this listener; the read flag
                    // and the redraw happen only when the server call answers.
                    Response.Listener<String> responseListener = new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            PLog.d("Notification Response: " + response);

                            // Marks the tapped notification (the list may have changed since the
                            // bind), then redraws all rows so their selected state reflects it.
                            notifica.read=1;
                            notifyDataSetChanged();



                        }
                    };
                    // id is a boxed number, unwrapped with intValue() for the call.
                    CommonFunctions.readNotification(notifica.id.intValue(), responseListener, activity);

                    // Uses the same test as the arrow icon, so only rows drawn with an arrow try
                    // to navigate.
                    if (notifica.eid !=0 || notifica.push_type==5) {
                        gestionePush(notifica.push_type, notifica.eid);

                    }
                }

            });

        }

        /**
         * Routes a tapped notification by push type: types 0, 2, 3, 4 and 11 each send an
         * analytics event, set the utente_da_push user property and open SchedaEventoActivity with
         * the event id in the "eid" extra; type 5 opens ChiTiHaVisitatoActivity without an id; any
         * other type opens nothing but still gets the slide transition. Any exception is printed
         * and swallowed, so a failed navigation leaves the user on the list.
         */
        private void gestionePush(int typeNotification, Long eventId) {
            PLog.d(context,"gestione push");
            try {


            /*
            Tipi  di push
            0-type - PUSH GENERALE
            2-type - WEEKLY
            3-type - GIORNALIERA
            4-type - CHECKIN
            */

                if (typeNotification ==3
                        || typeNotification ==2
                        ||typeNotification ==0
                        ||typeNotification ==11
                        ||typeNotification ==4

                        ) {

                    // Reset to -1 first so an id left from an earlier push cannot linger. For
                    // example, type 2 with eventId 42 leaves eventidFromPush at 42 and
                    // typeNotification at 2, while eventId 0 leaves -1 and does not touch
                    // typeNotification.
                    MainActivity.eventidFromPush = -1;
                    if (eventId != 0)  {
                        MainActivity.eventidFromPush = eventId.intValue();
                        MainActivity.typeNotification = typeNotification;
                    }

                    if (typeNotification ==2 ) {
                        CommonFunctions.analyticsSendEvent("Push notification","Apertura push settimanale",""+eventId,context);
                        PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_da_push", "Push Weekly");
                        PLog.d(context, "A partire dalla lista notifiche apro la scheda evento");
                        Intent intent = new Intent(context, SchedaEventoActivity.class);
                        intent.putExtra("eid", eventId.intValue());
                        context.startActivity(intent);
                    }
                    else if (typeNotification ==3 ) {
                        CommonFunctions.analyticsSendEvent("Push notification","Apertura push giornaliera",""+eventId,context);
                        PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_da_push", "Push Day");
                        PLog.d(context, "A partire dalla lista notifiche apro la scheda evento");
                        Intent intent = new Intent(context, SchedaEventoActivity.class);
                        intent.putExtra("eid", eventId.intValue());
                        context.startActivity(intent);
                    } else   if (typeNotification ==0 ) {
                        CommonFunctions.analyticsSendEvent("Push notification","Apertura push generale",""+eventId,context);
                        PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_da_push", "Push Promo");
                        PLog.d(context, "A partire dalla lista notifiche apro la scheda evento");
                        Intent intent = new Intent(context, SchedaEventoActivity.class);
                        intent.putExtra("eid", eventId.intValue());
                        context.startActivity(intent);
                    }
                    else if (typeNotification ==11 ) {
                        CommonFunctions.analyticsSendEvent("Push notification","Apertura push instant pooling",""+eventId,context);
                        PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_da_push", "Push Poll");
                        PLog.d(context, "A partire dalla lista notifiche apro la scheda evento");
                        Intent intent = new Intent(context, SchedaEventoActivity.class);
                        intent.putExtra("eid", eventId.intValue());
                        context.startActivity(intent);
                    }
                    else  if (typeNotification ==4 ) {
                        PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_da_push", "Push Checkin");
                        CommonFunctions.analyticsSendEvent("Push notification","Apertura push checkin",""+eventId,context);
                        PLog.d(context, "A partire dalla lista notifiche apro la scheda evento");
                        // Overwrites the 4 stored above, so a check-in notification opens the
                        // event sheet the same way a daily one does.
                        MainActivity.typeNotification=3; // facciamolo accedere al day
                        Intent intent = new Intent(context, SchedaEventoActivity.class);
                        intent.putExtra("eid", eventId.intValue());
                        context.startActivity(intent);
                    }

                } else if (typeNotification == 5) {
                    CommonFunctions.analyticsSendEvent("Push notification","Apertura push visita profilo",null,context);
                    PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_da_push", "Push Profile");
                    PLog.d(context, "A partire dalla lista notifiche apro visita profilo");
                    Intent intent = new Intent(context, ChiTiHaVisitatoActivity.class);
                    context.startActivity(intent);
                }

                // Runs after whichever branch ran, including types that opened no screen.
                activity.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
