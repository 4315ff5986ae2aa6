/*
 * Shows the session's visible events as cards in a RecyclerView and wires each card's open, share
 * and save/check-in buttons. getItemCount, bindListItemViewHolder and openEvent all index the same
 * session list, listaEventiVisibili. Each bind copies one event into its row: category names, a
 * rounded participant count with up to five photos, place and date, and a price label. It then
 * attaches listeners that read the holder's current event when clicked. Reserved events ask for an
 * access code before opening or saving, and a correct code is kept in preferences so it is asked
 * only once per event. A successful check-in marks every session event with the same macro_id as
 * checked and repaints the button through agendaCheckinListener.
 */
package com.elnemex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elnemex.components.BlockAlert;
import com.elnemex.components.BlockItem;
import com.elnemex.components.PopupInsertCode;
import com.elnemex.models.Event;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.scheda_evento.SchedaEventoActivity;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.Constants;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;
import com.elnemex.utility.Utils;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The holders are inner classes, so every row shares activity, containerLayout and
 * twitterLoginButton given to the constructor.
 */
public class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.ListItemViewHolder>
{
    /**
     * Passed to the add and remove favourite helpers when the save button toggles.
     */
    RelativeLayout containerLayout;
    /**
     * Passed to the share and check-in helpers of every row.
     */
    TwitterLoginButton twitterLoginButton;
    /**
     * Used as the Activity for the shared-element transition, alerts, card filling and the shake
     * on the check-in button.
     */
    BaseActivity activity;
    MainActivity mainActivity;

    public EventListAdapter(MainActivity mainActivity, BaseActivity activity, RelativeLayout containerLayout, TwitterLoginButton twitterLoginButton) {
        this.activity = activity;
        this.containerLayout = containerLayout;
        this.mainActivity = mainActivity;
        this.twitterLoginButton = twitterLoginButton;
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without a parent, and the holder keeps the parent's context for
        // resources, preferences and starting activities.
        View itemView= LayoutInflater.from(parent.getContext()).inflate(R.layout.event_list_item, null);
        return new ListItemViewHolder(itemView, parent.getContext());
    }

    @Override
    public void onBindViewHolder(final ListItemViewHolder holder, final int position) {
        // All binding, including click listeners, happens in the holder so that they capture this
        // holder's views.
        holder.bindListItemViewHolder(position);
    }

    @Override
    public int getItemCount() {
        // The count is read from the session each time, so it must match the list that
        // bindListItemViewHolder and openEvent index into.
        return PineventApplication.getInstance().getSession().listaEventiVisibili.size();
    }

    /**
     * Holders are recycled, so each bind resets labels, picture visibility and listeners that an
     * earlier event may have left behind.
     */
    public class ListItemViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout bg, pb;
        RelativeLayout layoutIcon;
        View view;
        Context context;

        AppCompatTextView nome;
        AppCompatTextView data;
        AppCompatTextView hashtag;
        AppCompatTextView price;
        AppCompatTextView categoria;
        AppCompatTextView organizzatore;
        ImageButton imageButtonBookmark;
        ImageButton imageButtonShare;
        AppCompatTextView agendaCheckin;
        ImageView icona;
        ImageView featured;
        AppCompatTextView numPartecipanti;

        CircleImageView profilePic1;
        CircleImageView profilePic2;
        CircleImageView profilePic3;
        CircleImageView profilePic4;
        CircleImageView profilePic5;

        /**
         * Replaced on every bind; the card and bookmark click listeners read it at click time, so
         * they act on the event most recently bound to this row.
         */
        Event eventoSelezionato;

        LinearLayout layoutButtonBookmark;

        AsyncTask task;

        public ListItemViewHolder(View rowView, Context context) {
            super(rowView);
            this.context = context;
            this.view = rowView;

            bg = (RelativeLayout) rowView.findViewById(R.id.event_cell_bg);
            layoutIcon = (RelativeLayout) rowView.findViewById(R.id.layout_icon);
            nome = (AppCompatTextView) rowView.findViewById(R.id.event_row1);
            data = (AppCompatTextView) rowView.findViewById(R.id.event_data);

            hashtag = (AppCompatTextView) rowView.findViewById(R.id.hashtag);
            price = (AppCompatTextView) rowView.findViewById(R.id.price);
            categoria = (AppCompatTextView) rowView.findViewById(R.id.categoria);
            organizzatore = (AppCompatTextView) rowView.findViewById(R.id.organizzatore);

            imageButtonBookmark = (ImageButton)rowView.findViewById(R.id.imageButtonBookmark);
            imageButtonShare = (ImageButton) rowView.findViewById(R.id.imageButtonShare);
            agendaCheckin = (AppCompatTextView) rowView.findViewById(R.id.agenda_checkin);
            icona = (ImageView) rowView.findViewById(R.id.event_icon);
            featured = (ImageView)rowView.findViewById(R.id.event_featured);
            numPartecipanti= (AppCompatTextView)rowView.findViewById(R.id.num_partecipanti);

            profilePic1 = (CircleImageView)rowView.findViewById(R.id.profilePic1);
            profilePic2 = (CircleImageView)rowView.findViewById(R.id.profilePic2);
            profilePic3 = (CircleImageView)rowView.findViewById(R.id.profilePic3);
            profilePic4 = (CircleImageView)rowView.findViewById(R.id.profilePic4);
            profilePic5 = (CircleImageView)rowView.findViewById(R.id.profilePic5);
            layoutButtonBookmark = (LinearLayout)rowView.findViewById(R.id.layoutButtonBookmark);
            pb = (RelativeLayout) rowView.findViewById(R.id.progress_bar);
        }

        public void bindListItemViewHolder(final int position) {
            // Clears any animation left on the button layout by an earlier bind of this recycled
            // row.
            layoutButtonBookmark.clearAnimation();

            eventoSelezionato = PineventApplication.getInstance().getSession().listaEventiVisibili.get(position);

            String category="";
            // The two resource arrays are parallel: the id at index k in categorie_id is named by
            // the string at index k in categorie.
            String[] nomicat = context.getResources().getStringArray(R.array.categorie);
            String[] idcat = context.getResources().getStringArray(R.array.categorie_id);

            PLog.d("categorie: "+nomicat.length+", "+idcat.length);
            ArrayList<String> al = new ArrayList<String>(Arrays.asList(idcat));
            // Builds a comma-separated list of names. For example, ids [3, 7] found at indexes 1
            // and 4 give "nomicat[1], nomicat[4]", in the event's own order.
            for (int j=0; j< eventoSelezionato.eventCategory.size(); j++){
                int indice = al.indexOf(String.valueOf(eventoSelezionato.eventCategory.get(j)));
                PLog.d("indice: " + indice);
                if (indice < 0) continue; // a category this app version does not know has no name
                if (category.equals("")){
                    category=nomicat[indice];
                }
                else {
                    category = category + ", " + nomicat[indice];
                }
            }
            categoria.setText(category);
            hashtag.setText(eventoSelezionato.hashtag);

            // The participant count is shown as a multiple of 5 with a plus sign, so for 10
            // participants the label reads "10+".
            int numeroPartecipanti = Math.round(eventoSelezionato.numeroPartecipanti / 5) * 5;
            // Counts of 5 or less hide the label and reset all five slots to the placeholder
            // before any photos are loaded below.
            if (numeroPartecipanti==0 || eventoSelezionato.numeroPartecipanti <= 5){
                numPartecipanti.setText("");
                profilePic1.setImageResource(R.drawable.placeholder);
                profilePic2.setImageResource(R.drawable.placeholder);
                profilePic3.setImageResource(R.drawable.placeholder);
                profilePic4.setImageResource(R.drawable.placeholder);
                profilePic5.setImageResource(R.drawable.placeholder);
            }
            else {
                numPartecipanti.setText(numeroPartecipanti + "+");
            }

            // Creo la gallery
            for (int i=0; i<eventoSelezionato.getListaFotoPartecipanti().size(); i++){
                // Slot i shows photo i; photos after the fifth are never shown.
                if (i==0){
                    Utils.setRemoteImagePic(profilePic1,eventoSelezionato.getListaFotoPartecipanti().get(i), false);
                }
                if (i==1){
                    Utils.setRemoteImagePic(profilePic2,eventoSelezionato.getListaFotoPartecipanti().get(i), false);
                }
                if (i==2){
                    Utils.setRemoteImagePic(profilePic3,eventoSelezionato.getListaFotoPartecipanti().get(i), false);
                }
                if (i==3){
                    Utils.setRemoteImagePic(profilePic4,eventoSelezionato.getListaFotoPartecipanti().get(i), false);
                }
                if (i==4){
                    Utils.setRemoteImagePic(profilePic5,eventoSelezionato.getListaFotoPartecipanti().get(i), false);
                }
            }

            // Every slot is made visible first because a recycled row may have hidden some of
            // them.
            profilePic5.setVisibility(View.VISIBLE);
            profilePic4.setVisibility(View.VISIBLE);
            profilePic3.setVisibility(View.VISIBLE);
            profilePic2.setVisibility(View.VISIBLE);
            profilePic1.setVisibility(View.VISIBLE);
            // Only when the rounded count is 0 are empty slots hidden, keeping one slot per photo.
            // For example, 3 photos hide slots 4 and 5, and 5 or more photos hide none.
            if (numeroPartecipanti == 0) {
                if(eventoSelezionato.getListaFotoPartecipanti().size() == 4) {
                    profilePic5.setVisibility(View.GONE);
                }
                else if(eventoSelezionato.getListaFotoPartecipanti().size() == 3) {
                    profilePic5.setVisibility(View.GONE);
                    profilePic4.setVisibility(View.GONE);
                }
                else if(eventoSelezionato.getListaFotoPartecipanti().size() == 2) {
                    profilePic5.setVisibility(View.GONE);
                    profilePic4.setVisibility(View.GONE);
                    profilePic3.setVisibility(View.GONE);
                }
                else if(eventoSelezionato.getListaFotoPartecipanti().size() == 1) {
                    profilePic5.setVisibility(View.GONE);
                    profilePic4.setVisibility(View.GONE);
                    profilePic3.setVisibility(View.GONE);
                    profilePic2.setVisibility(View.GONE);
                }
                else if(eventoSelezionato.getListaFotoPartecipanti().size() == 0) {
                    profilePic5.setVisibility(View.GONE);
                    profilePic4.setVisibility(View.GONE);
                    profilePic3.setVisibility(View.GONE);
                    profilePic2.setVisibility(View.GONE);
                    profilePic1.setVisibility(View.GONE);
                }
            }

            String city="";
            // An empty city leaves the prefix empty, so the text becomes ", " followed by the
            // date.
            if (eventoSelezionato.city.length()>0) {
                city = eventoSelezionato.city;
            }
            // The two webinar types show "Online" in place of the city.
            if (eventoSelezionato.type == Constants.tipoEventi.WEBINAR7 || eventoSelezionato.type==Constants.tipoEventi.WEBINAR4){
                this.data.setText("Online, "+eventoSelezionato.getBoxDateAB());
            }
            else {
                this.data.setText(city + ", " + eventoSelezionato.getBoxDateAB());
            }

            this.data.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            this.data.setTextColor(context.getResources().getColor(R.color.pinevent_colour_text));

            // paid encodes the price kind: -1 free, -2 reserved, 0 ticket. Any other value is
            // shown as an amount, so 15 becomes "15€".
            if (eventoSelezionato.paid == -1){
                price.setText("FREE");
            } else if (eventoSelezionato.paid == -2){
                price.setText(context.getString(R.string.riservato));
            } else if (eventoSelezionato.paid == 0){
                price.setText("TICKET");
            }
            else
                price.setText(eventoSelezionato.paid+"€");

            // The share and bookmark listeners are attached again on each bind so that they refer
            // to the event now in this row.
            CommonFunctionsEvent.fillCardCommonPart(eventoSelezionato, activity, icona, featured, organizzatore, data, nome);
            CommonFunctionsEvent.clickCondividi(activity, eventoSelezionato, imageButtonShare, null, twitterLoginButton, Constants.sourceFunctions.LIST_EVENTS);
            agendaCheckinListener(eventoSelezionato, activity, view, twitterLoginButton);

            // Reserved events open only after their access code has been checked, either from
            // preferences or from the popup.
            bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PLog.d(context, "Click su un evento della lista, apro la scheda evento - riservato: " + eventoSelezionato.isReserved());
                    if (eventoSelezionato.isReserved()) {
                        String eventCode = PreferencesManager.getSharedPreferenceEventCode(eventoSelezionato.id, context);
                        // The stored value is the Utils.md5 of the lowercased code saved after a
                        // correct entry. It is compared with the access code ignoring case, so the
                        // popup appears only until a correct code has been entered once.
                        if (eventCode!=null && eventCode.equalsIgnoreCase(eventoSelezionato.getAccessCode())){
                            openEvent(position);
                        }
                        else {
                            PopupInsertCode rt = new PopupInsertCode(context, 0, R.string.event_code_hint) {
                                @Override
                                public void method(String text) {
                                    PLog.d("code " + text);
                                    // The entry is lowercased before Utils.md5 and compared with
                                    // the lowercased access code, so the code a user types is not
                                    // case sensitive.
                                    if (text != null && eventoSelezionato.getAccessCode() != null && Utils.md5(text.toLowerCase()).equals(eventoSelezionato.getAccessCode().toLowerCase())) {
                                        PreferencesManager.saveSharePreferenceEventCode(Utils.md5(text.toLowerCase()), eventoSelezionato.id, context);
                                        openEvent(position);
                                    } else {
                                        // CASO ERRATO
                                        BlockAlert.showSimpleAlert(context, context.getString(R.string.attenzione), context.getString(R.string.event_code_wrong));
                                    }
                                }
                            };
                            rt.show();
                        }
                    }
                    else {
                        openEvent(position);
                    }
                }
            });
        }

        /**
         * The detail screen receives only the event id, under the key "eid", taken from the
         * visible list at the position captured when the row was bound.
         */
        private void openEvent(int position) {
            Intent intent = new Intent(context, SchedaEventoActivity.class);
            intent.putExtra("eid", PineventApplication.getInstance().getSession().listaEventiVisibili.get(position).id);
            // From API 21 the title view becomes a shared element named "iconaevento" for the
            // scene transition; older versions start the activity without it.
            if (Build.VERSION.SDK_INT >= 21){
                nome.setTransitionName("iconaevento");
                ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, nome, nome.getTransitionName());
                context.startActivity(intent, optionsCompat.toBundle());
            }
            else
                context.startActivity(intent);
        }

        /**
         * Handles a press on the bookmark button. When check-in is not possible it toggles the
         * saved state: the label and icon change at once, while e.fav changes only when the server
         * response arrives. When check-in is possible it checks in only if the event is not yet
         * checked, so pressing an already checked event does nothing.
         */
        private void checkinAction(final Event e, final Activity context, final View rootview, final TwitterLoginButton twitterButton){
            Response.Listener<String> responseListenerFavourite = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    PLog.d(context, "MyRestResponse: " + response);
                    e.fav = true;
                }
            };

            Response.Listener<String> responseListenerNotFavourite = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    PLog.d(context, "MyRestResponse: " + response);
                    e.fav = false;
                }
            };

            // Here the mode comes from canDoCheckin, while agendaCheckinListener paints the button
            // using checkIfCheckinOrSave.
            boolean checkin = CommonFunctionsEvent.canDoCheckin(e, context);
            boolean selected;

            if (checkin) {
                selected = e.checked;
            } else {
                selected = e.fav;
            }

            PLog.d(context, "--checkin: " + checkin + ", " + "e.fav: " + e.fav);
            if (!checkin) {
                // Already saved: the button shows save again and the favourite is removed.
                if (selected) {
                    agendaCheckin.setText(context.getString(R.string.save));
                    imageButtonBookmark.setImageResource(R.drawable.btn_bookmark);
                    CommonFunctionsEvent.rimuoviPreferito(e, context, responseListenerNotFavourite, containerLayout);
                } else {
                    PLog.d(context, "click2");
                    agendaCheckin.setText(context.getString(R.string.saved));
                    imageButtonBookmark.setImageResource(R.drawable.btn_bookmark_active);
                    CommonFunctionsEvent.aggiungiPreferito(e, context, responseListenerFavourite, containerLayout, "Aggiunto in agenda");
                }
            } else {
                if (!selected) {
                    PLog.d(context, "click");
                    faiCheckin(context, e, "Check-in dalla lista", rootview, twitterButton, imageButtonBookmark, agendaCheckin);
                }
            }
        }

        /**
         * Installs the bookmark click handler, behind the same reserved-code gate as the card, and
         * then paints the button from the event's state. It is called on every bind and again
         * after a successful check-in.
         */
        public void agendaCheckinListener(final Event e, final Activity context, final View rootview, final TwitterLoginButton twitterButton) {
            imageButtonBookmark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // codice per evento riservato
                    if (eventoSelezionato.isReserved()) {
                        String eventCode = PreferencesManager.getSharedPreferenceEventCode(eventoSelezionato.id, context);
                        if (eventCode!=null && eventCode.equalsIgnoreCase(eventoSelezionato.getAccessCode())){
                            checkinAction(e, context, rootview, twitterButton);
                        }
                        else {
                            PopupInsertCode rt = new PopupInsertCode(context, 0, R.string.event_code_hint) {
                                @Override
                                public void method(String text) {
                                    PLog.d("code " + text);
                                    if (text != null && eventoSelezionato.getAccessCode() != null && Utils.md5(text.toLowerCase()).equals(eventoSelezionato.getAccessCode().toLowerCase())) {
                                        PreferencesManager.saveSharePreferenceEventCode(Utils.md5(text.toLowerCase()), eventoSelezionato.id, context);
                                        checkinAction(e, context, rootview, twitterButton);
                                    } else {
                                        BlockAlert.showSimpleAlert(context, context.getString(R.string.attenzione), context.getString(R.string.event_code_wrong));
                                    }
                                }
                            };
                            rt.show();
                        }
                    }
                    else {
                        checkinAction(e, context, rootview, twitterButton);
                    }

                }
            });

            // Chooses whether the button means check-in or save, and therefore whether e.checked
            // or e.fav counts as selected.
            boolean checkin = CommonFunctionsEvent.checkIfCheckinOrSave(e, context);
            boolean selected;

            if (checkin) {
                selected = e.checked;
            } else {
                selected = e.fav;
            }
            PLog.d("evento: "+e.name+"checkin: " + checkin + ", " + "e.fav: " + e.fav + ", " + "e.checked: " + e.checked);
            // A checked event always shows the checked state, whatever mode was chosen above.
            if (e.checked) {
                agendaCheckin.setText(context.getString(R.string.checked));
                imageButtonBookmark.setImageResource(R.drawable.btn_checkin_active);

                // Records the event's name as a user property each time a checked event is
                // painted.
                FirebaseAnalytics mFirebaseAnalytics = PineventApplication.getInstance().getDefaultTracker();
                mFirebaseAnalytics.setUserProperty("utente_con_checkin", e.name);
            } else {
                if (!checkin) {
                    if (selected){
                        agendaCheckin.setText(context.getString(R.string.saved));
                        imageButtonBookmark.setImageResource(R.drawable.btn_bookmark_active);

                        // Sends the analytics event only when the application, its session and the
                        // session's mail are all non-null, and does so on every bind of a saved
                        // row.
                        if (PineventApplication.getInstance()!=null && PineventApplication.getInstance().getSession()!=null
                                && PineventApplication.getInstance().getSession().getMail()!=null) {
                            CommonFunctions.firebaseAnalyticsSendEvent(PineventApplication.getInstance().getSession().getId(), PineventApplication.getInstance().getSession().getMail(),
                                    "" + e.id, "SAVED_IN_AGENDA", context);
                        }
                    }
                    else {
                        agendaCheckin.setText(context.getString(R.string.save));
                        imageButtonBookmark.setImageResource(R.drawable.btn_bookmark);
                    }
                } else {
                    // In check-in mode the button shows checked when selected; otherwise it shows
                    // the check-in label and shakes once.
                    if (selected){
                        agendaCheckin.setText(context.getString(R.string.checked));
                        imageButtonBookmark.setImageResource(R.drawable.btn_checkin_active);

                        if (PineventApplication.getInstance()!=null && PineventApplication.getInstance().getSession()!=null
                                && PineventApplication.getInstance().getSession().getMail()!=null) {
                            CommonFunctions.firebaseAnalyticsSendEvent(PineventApplication.getInstance().getSession().getId(), PineventApplication.getInstance().getSession().getMail(),
                                    "" + e.id, "CHECKED", context);
                        }
                    }
                    else {
                        agendaCheckin.setText(context.getString(R.string.checkin_maiuscolo));
                        imageButtonBookmark.setImageResource(R.drawable.btn_checkin);
                        CommonFunctions.shakeOneTime(layoutButtonBookmark, activity);
                    }
                }
            }
        }

        /**
         * Sends the check-in through CommonFunctionsEvent.checkinAction, which is given pb and the
         * response listener built here.
         */
        public void faiCheckin(final Activity context, final Event e, String action, final View rootview, final TwitterLoginButton twitterButton, final ImageButton imageButtonBookmark, final AppCompatTextView agendaCheckin) {
            Response.Listener<String> responseListenerCheckinV2 = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    PLog.d("MyDoCheckinResponse: " + response);
                    {
                        // The checked icon, the text and hiding the progress view happen on any
                        // response, before the body is parsed.
                        imageButtonBookmark.setImageResource(R.drawable.btn_checkin_active);
                        agendaCheckin.setText(context.getString(R.string.checked));

                        FirebaseAnalytics mFirebaseAnalytics = PineventApplication.getInstance().getDefaultTracker();
                        mFirebaseAnalytics.setUserProperty("utente_con_checkin", e.name);

                        if (pb!= null) {
                            pb.setVisibility(View.GONE);
                        }

                        try {
                            // State changes and the share prompt happen only when the JSON field
                            // "error" is 0. A body that is not JSON, or that lacks the field, ends
                            // in the catch block with the state left unchanged.
                            JSONObject json = new JSONObject(response);
                            if (json.getInt("error") == 0) {

                                // Searches the full session list rather than the visible one,
                                // marking every event that shares e's macro_id.
                                for (Event evento : PineventApplication.getInstance().getSession().listaEventi) {
                                    if (evento.macro_id == e.macro_id) {
                                        evento.checked = true;
                                    }
                                }

                                e.checked = true;

                                BlockAlert alert = new BlockAlert(activity);
                                alert.setHeaderTitle("Check-in effettuato");
                                alert.setHeaderMessage("Ora che hai effettuato il check-in, vuoi condividere l'evento?");

                                // Item id 0 shares the event; id 1 only closes the alert.
                                alert.add(0, "OK", 0);
                                alert.add(1, "Annulla", 1);

                                alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(BlockItem item) {
                                        if (item.getItemId() == 0) {
                                            CommonFunctionsEvent.shareEvent(e, activity, null, twitterButton);
                                        }
                                    }
                                });
                                alert.show();


                                // Repaints the button now that e.checked is true, which selects
                                // the checked branch, and installs the click handler again.
                                agendaCheckinListener(e, context, rootview, twitterButton);
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            };
            CommonFunctionsEvent.checkinAction(context, e, activity, responseListenerCheckinV2, pb, action);

        }

    }
}
