/*
 * Shows the info tab of an event detail screen and drives its save, check-in and poll actions.
 * onCreateView takes the shared event holder from the enclosing fragment, binds the views, then
 * runs fillEventInfo, refresh and checkPoll in that order. fillEventInfo acts on push flags kept
 * in static fields of MainActivity, and refresh draws the card and wires the bookmark button
 * through agendaCheckinListener. The button's click goes to bookmarkAction, which sends save,
 * unsave or check-in requests through CommonFunctionsEvent and the Volley listeners kept as
 * fields. Those listeners update both the shared event model and the views, and they leave the
 * views alone once the fragment is no longer added.
 */
package com.elnemex.pinevent.scheda_evento;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.elnemex.components.BlockAlert;
import com.elnemex.components.BlockItem;
import com.elnemex.models.Event;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.scheda_evento.instant_pooling.InstantPoolingGet;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.Constants;
import com.elnemex.utility.DialogTwoButton;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Info tab of the event detail. It never owns the event: it reads it through
 * SchedaEventoExternalInfoFragment.parentFragment (schedaEvento), so it must be nested in that parent or the
 * casts throw ClassCastException.
 */
public class SchedaEventoInternalInfoFragment extends Fragment {
    /**
     * Event holder shared with the enclosing screens: it carries event, eid, agenda, colour, pb
     * and the toolbar buttons. It is set only in onCreateView and stays null if the parent has no
     * holder, in which case no view below is bound either.
     */
    SchedaEventoFragmentCommon schedaEvento;
    /**
     * View references bound in onCreateView only after the holder is found; until then they are
     * null, so refresh, checkPoll and the bookmark methods must not run before binding.
     */
    ImageView icona, featured, linea2;
    AppCompatTextView category;
    RelativeLayout scheda;
    LinearLayout pollLayout;
    ImageButton imageButtonBookmark;
    LinearLayout layoutPlace;
    LinearLayout layoutButtonBookmark;
    FrameLayout containerLayout;
    AppCompatTextView nome, organizzatore, data;
    /**
     * Holds the HTML description; setWebView configures it and the end of refresh loads its
     * content.
     */
    WebView wv;
    AppCompatTextView time1, time2, place, link, agendaCheckin, price;
    ImageButton imageButtonShare, pollButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.scheda_evento_info, container, false);

        // prende dal parent fragment l'evento da visualizzare
        if (getParentFragment() != null) {
            // The holder is read once here and kept in the field; every later method uses it from
            // there, except updatePoll, which reads it again from the parent.
            schedaEvento = ((SchedaEventoExternalInfoFragment) getParentFragment()).parentFragment;
            if (schedaEvento != null) {
                layoutPlace = rootView.findViewById(R.id.layout_place);
                pollLayout = rootView.findViewById(R.id.poll_layout);
                price = rootView.findViewById(R.id.price);
                organizzatore = rootView.findViewById(R.id.organizzatore);
                data = rootView.findViewById(R.id.event_data);
                nome = rootView.findViewById(R.id.event_row1);
                linea2 = rootView.findViewById(R.id.linea2);
                imageButtonShare = rootView.findViewById(R.id.imageButtonShare);
                imageButtonBookmark = rootView.findViewById(R.id.imageButtonBookmark);
                agendaCheckin = rootView.findViewById(R.id.agenda_checkin);
                pollButton = rootView.findViewById(R.id.poll);
                containerLayout = rootView.findViewById(R.id.container);

                icona = rootView.findViewById(R.id.event_icon);
                featured = rootView.findViewById(R.id.event_featured);
                wv = rootView.findViewById(R.id.eventDescWebView);
                time1 = rootView.findViewById(R.id.time1);
                time2 = rootView.findViewById(R.id.time2);

                place = rootView.findViewById(R.id.place);

                category = rootView.findViewById(R.id.category);

                link = rootView.findViewById(R.id.link);
                scheda = rootView.findViewById(R.id.scheda);
                layoutButtonBookmark = rootView.findViewById(R.id.layoutButtonBookmark);


                // With no event loaded the card stays as inflated. Otherwise fillEventInfo first
                // consumes any pending push for this event, refresh then draws the card and sets
                // the bookmark button state, and checkPoll finally decides the poll row, which
                // needs pollLayout and pollButton bound above.
                if (schedaEvento.event != null) {
                    fillEventInfo(getActivity());
                    refresh();
                    checkPoll();
                }
            }
        }
        return rootView;
    }

    /**
     * Organisers never see the poll row. For other users the row and its click handler are set
     * when poll is 1 and the user can check in or already has, or whenever poll is 2. The row is
     * hidden when poll is 0 or when neither check-in is possible nor done; for any other
     * combination its visibility is left as it was.
     */
    void checkPoll() {
        // POLL
        if (schedaEvento.event != null && !schedaEvento.event.isOrganizer()) {// se sono organizzatore non svolgo questa funzione (poll)

            if (schedaEvento.event != null && schedaEvento.event.getPoll() == 1 && (CommonFunctionsEvent.canDoCheckin(schedaEvento.event, getContext()) || schedaEvento.event.checked)) {
                pollLayout.setVisibility(View.VISIBLE);
            }

            if (schedaEvento.event != null && (CommonFunctionsEvent.canDoCheckin(schedaEvento.event, getContext()) || schedaEvento.event.checked) && schedaEvento.event.getPoll() == 1 || schedaEvento.event.getPoll() == 2) {
                pollLayout.setVisibility(View.VISIBLE);
                pollButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // checked is read at click time, not when the row was shown, so a check-in
                        // done after drawing opens the poll without a redraw. Without a check-in
                        // the parent shows its check-in alert, tagged with the source label.
                        if (schedaEvento.event.checked) {
                            CommonFunctions.analyticsSendEvent("Evento", "Mostra poll", schedaEvento.event.name, getActivity());

                            // Poll type 2 fetches the results using the parent's progress bar; any
                            // other type asks the server for the questions through instantPooling.
                            if (schedaEvento.event.getPoll() == 2) {// poll di tipo 2: risultati del poll
                                CommonFunctionsEvent.getResultPooling(getActivity(), ((SchedaEventoExternalInfoFragment) getParentFragment()).pb, schedaEvento.event);
                            } else {// fa la richiesta al server delle domande (è il caso dell'instant pooling, che quindi apre l'activity per vedere tutte le domande una per una)
                                instantPooling();
                            }
                        } else {
                            ((SchedaEventoExternalInfoFragment) getParentFragment()).alertDeviFareCheckin("Check-in dal poll");
                        }
                    }
                });
            } else if (schedaEvento.event != null && (schedaEvento.event.getPoll() == 0 || (!CommonFunctionsEvent.canDoCheckin(schedaEvento.event, getContext()) && !schedaEvento.event.checked))) {
                pollLayout.setVisibility(View.GONE);
            }

        } else {
            pollLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same visibility rules as checkPoll, but the holder is read fresh from the parent, and for
     * poll 1 a two-button dialog announces the poll. Unlike checkPoll, poll 2 also needs check-in
     * possible or done before the row and listener are set.
     */
    void updatePoll() {
        PLog.d("updatePoll");

        // se sono organizzatore non svolgo questa funzione (poll)
        if (getParentFragment() != null && ((SchedaEventoExternalInfoFragment) getParentFragment()).parentFragment != null && ((SchedaEventoExternalInfoFragment) getParentFragment()).parentFragment.event != null && !((SchedaEventoExternalInfoFragment) getParentFragment()).parentFragment.event.isOrganizer()) {
            // This local schedaEvento shadows the field, and the click listener below captures the local
            // copy.
            SchedaEventoFragmentCommon schedaEvento = ((SchedaEventoExternalInfoFragment) getParentFragment()).parentFragment;
            // The dialog's OK only simulates a tap on pollButton, so it relies on the listener set
            // a few lines below. That listener is in place before the user can answer, because the
            // OK callback runs later, on a user tap.
            if (schedaEvento.event != null && schedaEvento.event.getPoll() == 1 && (CommonFunctionsEvent.canDoCheckin(schedaEvento.event, getContext()) || schedaEvento.event.checked)) {
                pollLayout.setVisibility(View.VISIBLE);

                // faccio comparire l'alert che avvisa che è disponibile il poll.
                DialogTwoButton d = new DialogTwoButton(getActivity(), getString(R.string.poll_available_title), getString(R.string.poll_available), getString(R.string.ok), getString(R.string.cancel)) {
                    @Override
                    public void ok() {
                        pollButton.performClick();// simulo il click del button del poll
                    }

                    @Override
                    public void no() {

                    }
                };
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                d.show();
            }

            // The poll checks are parenthesised here, so both poll 1 and poll 2 require check-in
            // possible or done.
            if (schedaEvento.event != null && (CommonFunctionsEvent.canDoCheckin(schedaEvento.event, getContext()) || schedaEvento.event.checked) && (schedaEvento.event.getPoll() == 1 || schedaEvento.event.getPoll() == 2)) {
                pollLayout.setVisibility(View.VISIBLE);
                pollButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (schedaEvento != null && schedaEvento.event != null && schedaEvento.event.checked) {
                            CommonFunctions.analyticsSendEvent("Evento", "Mostra poll", schedaEvento.event.name, getActivity());

                            if (schedaEvento.event.getPoll() == 2) {// poll di tipo 2: risultati del poll
                                CommonFunctionsEvent.getResultPooling(getActivity(), ((SchedaEventoExternalInfoFragment) getParentFragment()).pb, schedaEvento.event);
                            } else {// fa la richiesta al server delle domande (è il caso dell'instant pooling, che quindi apre l'activity per vedere tutte le domande una per una)
                                instantPooling();
                            }
                        } else {
                            ((SchedaEventoExternalInfoFragment) getParentFragment()).alertDeviFareCheckin("Check-in dal poll");
                        }
                    }
                });
            } else if (schedaEvento.event != null && (schedaEvento.event.getPoll() == 0 || (!CommonFunctionsEvent.canDoCheckin(schedaEvento.event, getContext()) && !schedaEvento.event.checked))) {
                pollLayout.setVisibility(View.GONE);
            }
        } else {
            pollLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Asks poll.php for the questions of this event with uid, token, eid and action "get", then
     * opens InstantPoolingGet with the returned poll. The parent's progress bar is shown while the
     * request runs and hidden on either response or error.
     */
    public void instantPooling() {
        if (((SchedaEventoExternalInfoFragment) getParentFragment()).pb != null) {
            ((SchedaEventoExternalInfoFragment) getParentFragment()).pb.setVisibility(View.VISIBLE);
        }
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", PreferencesManager.getSharePreferenceUid(getActivity()));
        params.put("token", PreferencesManager.getSharePreferenceToken(getActivity()));
        // The numeric id is turned into a string by concatenation, because the parameter map holds
        // only strings.
        params.put("eid", schedaEvento.event.id + "");
        params.put("action", "get");

        Response.Listener<String> responseListenerCheck = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!isAdded()) // the screen was left while the poll was asked for
                    return;
                // The progress bar is hidden before parsing, so a response that fails to parse
                // still clears the indicator.
                if (((SchedaEventoExternalInfoFragment) getParentFragment()).pb != null) {
                    ((SchedaEventoExternalInfoFragment) getParentFragment()).pb.setVisibility(View.GONE);
                }
                PLog.d("responseListenerPolloing:  " + response);

                // Only a non-null parsed object goes on to open the poll screen; otherwise the
                // response is only logged.
                final JSONObject o = JSONParser.getObject(response);
                if (o != null) {
                    try {
                        PLog.d(o.getString("data"));
                        // "data" is itself a JSON string nested inside the response, so it is
                        // parsed a second time. A missing "data" or "poll" key throws
                        // JSONException, which is printed, and no screen opens.
                        final JSONObject data = JSONParser.getObject(o.getString("data"));
                        PLog.d(data.getString("poll"));

                        Intent intent = new Intent(getActivity(), InstantPoolingGet.class);

                        intent.putExtra("poll", data.getString("poll"));
                        intent.putExtra("eid", "" + schedaEvento.event.id);

                        // NO_HISTORY drops the poll activity from the back stack as soon as the
                        // user leaves it, so back never returns to an answered poll.
                        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);

                        // The event travels as a Gson JSON string, so the receiving activity can
                        // rebuild the same Event object from the extra.
                        Gson gson = new Gson();
                        String eventString = gson.toJson(schedaEvento.event, Event.class);
                        intent.putExtra("event", eventString);

                        startActivity(intent);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        };

        // On a network or server error the indicator is hidden and the error is reported through
        // PLog. The user gets no message here, unlike the synchronous failure handled below.
        Response.ErrorListener errorListenerLoginCheck = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // stop indicator
                if (((SchedaEventoExternalInfoFragment) getParentFragment()).pb != null) {
                    ((SchedaEventoExternalInfoFragment) getParentFragment()).pb.setVisibility(View.GONE);
                }
                PLog.sendException(new RuntimeException("Errore listener pooling: " + error.toString() + " --- " + error.getMessage()));

            }
        };


        // getRequest can throw while it builds or queues the request. In that case the exception
        // is printed in debuggable builds or sent to Crashlytics otherwise, and a long
        // connection-error toast is shown.
        try {
            CommonFunctions.getRequest("poll.php", responseListenerCheck, errorListenerLoginCheck, params, true, getActivity());
        } catch (Exception e) {
            if (PLog.isDebuggable())
                e.printStackTrace();
            else
                Crashlytics.getInstance().core.logException(e);
            Toast.makeText(getActivity(), getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Draws nothing: it only consumes push state kept in static fields of MainActivity. When the
     * pushed event id equals this event's eid and the type is 4 with the checkin flag set, it
     * starts a check-in and resets all three statics. Types 3, 2 and 0 for the same event only
     * reset them. Example: eid 42, eventidFromPush 42, type 4, checkin true gives faiCheckin, then
     * false, -1, -1.
     */
    public void fillEventInfo(final Activity context) {

        try {
            PLog.d("controllo se è arrivata una push " + schedaEvento.eid + " - " + MainActivity.eventidFromPush + " + " + MainActivity.typeNotification + MainActivity.checkin);
            // il checkin viene fatto solo se l'evento coincide con quello che ho aperto dalla push
            if (schedaEvento.eid == MainActivity.eventidFromPush && MainActivity.typeNotification == 4) {
                // With type 4 but checkin false the statics are kept unchanged, so the push stays
                // pending.
                if (MainActivity.checkin) { // solo se sono arrivato in questa scheda evento da una push di checkin

                    // The statics are reset right after this call. Later calls to fillEventInfo
                    // from the save and check-in response listeners then find no match and start
                    // no second check-in.
                    schedaEvento.faiCheckin("Check-in dalla push", responseListenerCheckinV2);

                    // resetto il flag in modo tale che si debba necessariamente riaprire una push per riattivarlo a true
                    MainActivity.checkin = false;
                    MainActivity.typeNotification = -1;
                    MainActivity.eventidFromPush = -1;
                }
            } else if (schedaEvento.eid == MainActivity.eventidFromPush && (MainActivity.typeNotification == 3 || MainActivity.typeNotification == 2 || MainActivity.typeNotification == 0)) {
                MainActivity.checkin = false;
                MainActivity.typeNotification = -1;
                MainActivity.eventidFromPush = -1;
            }


        } catch (Exception e) {
            if (!PLog.isDebuggable())
                Crashlytics.logException(e);
            else
                e.printStackTrace();
        }

    }

    /**
     * Prepares the description view: a transparent background so the card shows through, text
     * shrunk to 90 percent on API 14 and later or to the SMALLER size on older systems, and
     * JavaScript and file access turned off. The event argument is only logged.
     */
    public void setWebView(Event selectedEvent) {
        wv.setBackgroundColor(0x00000000);
        PLog.d("Mostra info - selectedEvent: " + selectedEvent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            wv.getSettings().setTextZoom(90);// scala tutto il testo della webview (riduce tutto a 90)
        } else {
            wv.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
        }

        wv.getSettings().setJavaScriptEnabled(false);
        wv.getSettings().setAllowFileAccess(false);

    }


    /**
     * Redraws the whole card from schedaEvento.event, which must be non-null.
     */
    public void refresh() {
        PLog.d("refresh..");
        // Price label mapping: -1 shows FREE, 0 shows TICKET, -2 shows the reserved string, and
        // any other value is shown with a euro sign, e.g. paid 15 becomes "15€".
        if (schedaEvento.event.paid == -1) {
            price.setText("FREE");
        } else if (schedaEvento.event.paid == 0) {
            price.setText("TICKET");
        } else if (schedaEvento.event.paid == -2) {
            price.setText(getString(R.string.riservato));
        } else {
            price.setText(schedaEvento.event.paid + "€");
        }

        // Settings are applied before the description is loaded at the end of this method, so the
        // first render already uses them.
        setWebView(schedaEvento.event);

        //**********************  INIZIO FUNZIONE CHE FA LA STESSA COSA DEL CORRISPOSNDENTE NEL CALENDAR FRAGMENT, CHE CONSENTE DI EVITARE DI AVERE 2 CODICI CHE FANNO CIO STESSO  *************************//

        CommonFunctionsEvent.fillCardCommonPart(schedaEvento.event, getActivity(), icona, featured, organizzatore, data, nome);

        // Wires sharing for both the in-card button and the toolbar button, plus the parent's
        // twitter button, with the event-detail source tag.
        CommonFunctionsEvent.clickCondividi((BaseActivity) getActivity(), schedaEvento.event, imageButtonShare, schedaEvento.buttonShareToolbar, ((SchedaEventoExternalInfoFragment) getParentFragment()).twitterButton, Constants.sourceFunctions.EVENT_DETAIL);

        // A first pass with -1 paints the button for the current saved or checked state without
        // any push action.
        agendaCheckinListener(getActivity(), -1);

        //**********************  FINE  *************************//

        // In agenda
        PLog.d("agenda: " + schedaEvento.agenda);
        // A second pass with 1 runs only when agenda is 1. If the event is a save-type event and
        // not yet saved, that pass also saves it through bookmarkAction.
        if (schedaEvento.agenda == 1) {
            agendaCheckinListener(getActivity(), 1);
        }

        // The place row is hidden when place is null or empty, or when the event type is either of
        // the two webinar constants.
        if (schedaEvento.event.place == null || schedaEvento.event.place.equals("") || (schedaEvento.event.type == Constants.tipoEventi.WEBINAR4 || schedaEvento.event.type == Constants.tipoEventi.WEBINAR7)) {// se è webinar non mostro il luogo
            layoutPlace.setVisibility(View.GONE);
        } else {
            if (schedaEvento.event.location != null && !schedaEvento.event.location.equals("")) {
                // Location and place are joined with " - " and underlined; for example location
                // "Hall A" with place "Milan" shows "Hall A - Milan".
                place.setText(Html.fromHtml("<u>" + schedaEvento.event.location + " - " + schedaEvento.event.place + "</u>"));
            } else {
                place.setText(Html.fromHtml("<u>" + schedaEvento.event.place + "</u>"));
            }
            place.setTextColor(getResources().getColor(R.color.pinevent_blue_accented));
            place.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A latitude or longitude of -1 counts as unknown, so the tap does nothing.
                    // Otherwise a geo URI with the place as the query is sent only to the Maps
                    // package, and resolveActivity avoids starting it when that app is missing,
                    // e.g. "geo:45.0,9.0?q=Milan".
                    if (schedaEvento.event != null && schedaEvento.event.latitude != -1 && schedaEvento.event.longitude != -1 && schedaEvento.event.place != null) {
                        double latitude = schedaEvento.event.latitude;
                        double longitude = schedaEvento.event.longitude;
                        String address = schedaEvento.event.place;

                        // Create a Uri from an intent string. Use the result to create an Intent.
                        Uri gmmIntentUri = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + address);

                        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
// Make the Intent explicit by setting the Google Maps package
                        mapIntent.setPackage("com.google.android.apps.maps");

// Attempt to start an activity that can handle the Intent
                        if (getActivity() != null && mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(mapIntent);
                        }
                    }

                }
            });
        }


        // Timestamps are in seconds; multiplying by 1000L turns them into milliseconds in long
        // arithmetic, e.g. 1500000000 becomes 1500000000000. Both calendars use the default time
        // zone, so the same-day test below compares local dates.
        Calendar c1 = null, c2 = null;

        if (schedaEvento.event.getTimestampStart() != null) {
            c1 = Calendar.getInstance();
            c1.setTimeInMillis(schedaEvento.event.getTimestampStart() * 1000L);
        }
        if (schedaEvento.event.getTimestampEnd() != null) {
            c2 = Calendar.getInstance(Locale.ENGLISH);
            c2.setTimeInMillis(schedaEvento.event.getTimestampEnd() * 1000L);
        }


        // On the same local day one line shows the full start date and time and only HH:mm for the
        // end, and time2 is hidden. Otherwise both lines show full dates, and a missing timestamp
        // leaves its view text as inflated.
        if (c1 != null && c2 != null && c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
                && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH)) {
            Date date1 = c1.getTime();
            String ora1 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm ").format(date1);

            Date date2 = c2.getTime();
            String ora2 = new SimpleDateFormat("HH:mm ").format(date2);
            time1.setText(ora1 + " - " + ora2);
            time2.setVisibility(View.GONE);


        } else {
            time2.setVisibility(View.VISIBLE);

            if (c1 != null) {
                Date date1 = c1.getTime();
                String ora1 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm ").format(date1);
                time1.setText(ora1);
            }

            if (c2 != null) {
                Date date2 = c2.getTime();
                String ora2 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm ").format(date2);
                time2.setText(ora2);
            }

        }

        // Each category id of the event is looked up in categorie_id, and the name at the same
        // index in categorie is used, so the two arrays must stay parallel and every id must be
        // present. Example: ids 3 and 7 at indexes 1 and 4 give names[1] + ", " + names[4]; an
        // empty list gives an empty label.
        String categoria = "";
        String[] nomicat = getResources().getStringArray(R.array.categorie);
        String[] idcat = getResources().getStringArray(R.array.categorie_id);
        ArrayList<String> al = new ArrayList<>(Arrays.asList(idcat));
        for (int j = 0; j < schedaEvento.event.eventCategory.size(); j++) {
            int indice = al.indexOf(String.valueOf(schedaEvento.event.eventCategory.get(j)));
            if (categoria.equals("")) {
                categoria = nomicat[indice];
            } else {
                categoria += ", " + nomicat[indice];
            }
        }
        category.setText(categoria);

        // Only a non-empty link opens, in a Custom Tab tinted with the holder colour. Any failure
        // is logged and the user sees nothing.
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PLog.d("click url: " + schedaEvento.event.link);
                if (schedaEvento.event.link != null && !schedaEvento.event.link.equals("")) {
                    CommonFunctions.analyticsSendEvent("Evento", "Maggiori info", schedaEvento.event.name, getActivity());

                    // apre il link con i Chrome Custom Tabs, con la transizione (slide) in apertura e chiusura
                    try {
                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        // schedaEvento.colour must be a colour resource id, since ContextCompat.getColor
                        // resolves it.
                        builder.setToolbarColor(ContextCompat.getColor(getActivity(), schedaEvento.colour));// modifica il colore della toolbar del custom tabs
                        // The start pair slides the tab in from the right as the card leaves to
                        // the left; the exit pair reverses this when the tab closes.
                        builder.setStartAnimations(getActivity(), R.anim.pull_in_right, R.anim.push_out_left);
                        builder.setExitAnimations(getActivity(), R.anim.pull_in_left, R.anim.push_out_right);
                        CustomTabsIntent customTabsIntent = builder.build();
                        customTabsIntent.launchUrl(getActivity(), Uri.parse(schedaEvento.event.link));
                    } catch (Exception e) {
                        if (PLog.isDebuggable())
                            e.printStackTrace();
                        else
                            Crashlytics.getInstance().core.logException(e);
                    }


                }

            }
        });

        // cliccando su un link all'interno della descrizione, lo apro normalmente con il browser
        wv.setWebViewClient(new WebViewClient() {

            // These two overrides only defer to the base class and add no behaviour.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

            }

            // Returning true stops the WebView from navigating itself, so every link in the
            // description is handed to an external app via ACTION_VIEW; a link no app opens does
            // nothing.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                PLog.d("click url: " + url);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // no installed app opens this link
                }
                return true;
            }
        });
        // A null base URL loads the markup as inline data, with a small style block prepended.
        // When the description is null the connection-error string is shown instead as a 14px
        // body.
        if (schedaEvento.event.desc != null) {
            wv.loadDataWithBaseURL(null, "<style type=\"text/css\">@font-face {} @font-face {font-weight: bold; }</style>" + schedaEvento.event.desc, "text/html", "utf-8", null);
        } else {
            wv.loadDataWithBaseURL(null, "<style type=\"text/css\">@font-face {} @font-face {font-weight: bold; }</style>" + "<style>body{font-size:14px;}</style><body>" + getString(R.string.errore_connessione) + "</body>", "text/html", "utf-8", null);
        }
    }

    /**
     * Paints the saved state on the label, the in-card icon and, when the holder is still attached
     * to an activity, the toolbar icon. Each view is null-checked, so it can be called before
     * binding.
     */
    public void updateButtonBookmark() {
        if (agendaCheckin != null)
            agendaCheckin.setText(getString(R.string.saved));
        if (imageButtonBookmark != null)
            imageButtonBookmark.setImageResource(R.drawable.btn_bookmark_active);
        if (getParentFragment() != null && schedaEvento.getActivity() != null && schedaEvento.buttonBookmarkToolbar != null)
            schedaEvento.buttonBookmarkToolbar.setImageResource(R.drawable.bookmark_headers_active);
    }

    /**
     * checkIfCheckinOrSave picks the mode: save-type events toggle the favourite, and check-in
     * events can only be checked in, so tapping an already checked event does nothing. action
     * reaches only the add-favourite request; the check-in path uses its own label.
     */
    public void bookmarkAction(Activity context, String action) {
        boolean checkin = CommonFunctionsEvent.checkIfCheckinOrSave(schedaEvento.event, getContext());
        boolean selected;
        if (checkin)
            selected = schedaEvento.event.checked;
        else
            selected = schedaEvento.event.fav;

        // verifico se l'evento è checkin o preferito
        PLog.d("checkin: " + checkin + ", e.fav: " + schedaEvento.event.fav);
        if (!checkin) {
            if (selected) {// evento già tra i preferiti: lo rimuovo
                // Removal repaints the button as unsaved before the request is sent, without
                // waiting for the server.
                agendaCheckin.setText(getString(R.string.save));
                imageButtonBookmark.setImageResource(R.drawable.btn_bookmark);
                if (schedaEvento.buttonBookmarkToolbar != null)
                    schedaEvento.buttonBookmarkToolbar.setImageResource(R.drawable.bookmark_headers);

                Response.Listener<String> responseListenerNotFavourite = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        PLog.d("MyRestResponse: " + response);
                        // fav is cleared before the isAdded check, so the shared model is updated
                        // even when the screen was left.
                        schedaEvento.event.fav = false;
                        if (!isAdded()) // the screen was left meanwhile
                            return;
                        fillEventInfo(getActivity());
                    }
                };

                CommonFunctionsEvent.rimuoviPreferito(schedaEvento.event, context, responseListenerNotFavourite, containerLayout);

                // The participant list is refreshed right after the request is sent, not when its
                // response arrives.
                if (schedaEvento != null && schedaEvento.isAdded()) {
                    if (PineventApplication.getInstance().isPartecipantsVisible()) {
                        // se i partecipanti sono visibili rinfresco la lista partecipanti
                        schedaEvento.refreshPartecipantsList();
                    }
                }

            } else {// evento non tra i preferiti: lo aggiungo
                PLog.d("click2");
                aggiungiPreferito(action);

                if (schedaEvento != null && schedaEvento.isAdded()) {
                    if (PineventApplication.getInstance().isPartecipantsVisible()) {
                        // se i partecipanti sono visibili rinfresco la lista partecipanti
                        schedaEvento.refreshPartecipantsList();
                    }
                }
            }
        } else {// evento con checkin
            if (!selected) {
                PLog.d("click");
                // The toolbar icon switches to active right away; the in-card icon and label
                // change only in responseListenerCheckinV2.
                if (schedaEvento.buttonBookmarkToolbar != null)
                    schedaEvento.buttonBookmarkToolbar.setImageResource(R.drawable.checkin_headers_active);

                schedaEvento.faiCheckin("Check-in dalla lista", responseListenerCheckinV2);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 123 with RESULT_OK and data counts. A missing id_event extra reads as
        // -1, which matches only an event whose id is -1.
        if (requestCode == 123 && resultCode == Activity.RESULT_OK && data != null) {
            int result = data.getIntExtra("id_event", -1);
            if (schedaEvento.event.id == result) {
                schedaEvento.event.checked = true;
                updateViewAfterCheckIn();
            }
        }
    }

    /**
     * Clears the parent's check-in button flag, shows the checked icon and label, and offers to
     * share.
     */
    private void updateViewAfterCheckIn() {
        ((SchedaEventoExternalInfoFragment) getParentFragment()).pulsanteCheckinVisibile = false;
        imageButtonBookmark.setImageResource(R.drawable.btn_checkin_active);
        agendaCheckin.setText(getString(R.string.checked));
        showSharePopup(schedaEvento.event);
    }

    /**
     * Item 0 (OK) shares through the toolbar share button and the parent's twitter button; item 1
     * only closes the alert.
     */
    private void showSharePopup(final Event event) {
        BlockAlert alert = new BlockAlert(getActivity());
        alert.setHeaderTitle("Check-in effettuato");
        alert.setHeaderMessage("Ora che hai effettuato il check-in, vuoi condividere l'evento?");
        alert.add(0, "OK", 0);
        alert.add(1, "Annulla", 1);
        alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            public void onItemSelected(BlockItem item) {
                if (item.getItemId() == 0) {
                    CommonFunctionsEvent.shareEvent(event, (BaseActivity) getActivity(), schedaEvento.buttonShareToolbar, ((SchedaEventoExternalInfoFragment) getParentFragment()).twitterButton);
                }
            }
        });
        alert.show();
    }

    /**
     * Check-in response handler. Label and icon switch to checked on any response, but the model
     * changes only when "error" is 0. A screen left meanwhile is not touched.
     */
    Response.Listener<String> responseListenerCheckinV2 = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            PLog.d("MyDoCheckinResponse: " + response);
            if (!isAdded()) // the screen was left while the check-in was pending
                return;
            agendaCheckin.setText(getString(R.string.checked));

            // The user property is set to the name of the checked-in event, so it holds the most
            // recent one.
            FirebaseAnalytics mFirebaseAnalytics = PineventApplication.getInstance().getDefaultTracker();
            mFirebaseAnalytics.setUserProperty("utente_con_checkin", schedaEvento.event.name);

            imageButtonBookmark.setImageResource(R.drawable.btn_checkin_active);

            if (getParentFragment() != null && schedaEvento.getActivity() != null && schedaEvento.pb != null) {
                // checkin concluso: nascondo la progress bar
                schedaEvento.pb.setVisibility(View.GONE);
            }

            JSONObject o;
            try {
                // A non-JSON response or a missing "error" key throws JSONException, which is
                // printed. In that case the views already show checked, but the model stays
                // unchanged.
                o = new JSONObject(response);
                if (o.getInt("error") == 0) {

                    // segno come checked tutti gli eventi della sessione con lo stesso macro_id, in modo che i button restino nello stato post-checkin
                    for (Event e : PineventApplication.getInstance().getSession().listaEventi) {
                        if (e.macro_id == schedaEvento.event.macro_id) {
                            e.checked = true;
                        }
                    }
                    // Set directly as well, because the holder's event may be a different object
                    // from the session list entries that the loop updates.
                    schedaEvento.event.checked = true;
                    // The push statics were reset when this check-in started from a push, so this
                    // call only reruns the match and starts nothing.
                    fillEventInfo(getActivity());

                    BlockAlert alert = new BlockAlert(getActivity());
                    alert.setHeaderTitle("Check-in effettuato");
                    alert.setHeaderMessage("Ora che hai effettuato il check-in, vuoi condividere l'evento?");
                    alert.add(0, "OK", 0);
                    alert.add(1, "Annulla", 1);
                    alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
                        public void onItemSelected(BlockItem item) {
                            if (item.getItemId() == 0) {
                                CommonFunctionsEvent.shareEvent(schedaEvento.event, (BaseActivity) getActivity(), schedaEvento.buttonShareToolbar, ((SchedaEventoExternalInfoFragment) getParentFragment()).twitterButton);
                            }
                        }
                    });
                    alert.show();

                    // Repaints the button from the now checked model, which gives the checked
                    // label and icons.
                    agendaCheckinListener(getActivity(), -1);

                    if (schedaEvento != null && schedaEvento.isAdded()) {
                        if (PineventApplication.getInstance().isPartecipantsVisible()) {
                            // se i partecipanti sono visibili rinfresco la lista partecipanti
                            schedaEvento.refreshPartecipantsList();
                        }
                    }

                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    };

    /**
     * Replaces the in-card click handler on every call, so refresh and the check-in response never
     * stack listeners. It then paints one of four states: saved, not saved, checked, or check-in
     * pending. Saved and checked states also send an analytics event when the session has a mail.
     */
    public void agendaCheckinListener(final Activity context, final int agendaActionFromPush) {
        //imposto nel click del button evento quello che bisogna fare
        imageButtonBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookmarkAction(context, "Aggiunto in agenda");
            }
        });
        // verifico se l'evento è checkin o preferito
        boolean checkin = CommonFunctionsEvent.checkIfCheckinOrSave(schedaEvento.event, getContext());

        boolean selected;
        if (checkin)
            selected = schedaEvento.event.checked;
        else
            selected = schedaEvento.event.fav;


        PLog.d(context, "checkin: " + checkin + ", e.fav: " + schedaEvento.event.fav + ", e.checked: " + schedaEvento.event.checked);

        if (!checkin) {
            if (selected) {// evento tra i preferiti
                // updateButtonBookmark is reused, so the saved look is the same whether it is
                // reached here or from the favourite response.
                updateButtonBookmark();

                if (PineventApplication.getInstance() != null && PineventApplication.getInstance().getSession() != null && PineventApplication.getInstance().getSession().getMail() != null)
                    CommonFunctions.firebaseAnalyticsSendEvent(PineventApplication.getInstance().getSession().getId(), PineventApplication.getInstance().getSession().getMail(), "" + schedaEvento.event.id, "SAVED_IN_AGENDA", getContext());
            } else {// evento non tra i preferiti
                agendaCheckin.setText(context.getString(R.string.save));
                imageButtonBookmark.setImageResource(R.drawable.btn_bookmark);
                if (schedaEvento.buttonBookmarkToolbar != null)
                    schedaEvento.buttonBookmarkToolbar.setImageResource(R.drawable.bookmark_headers);

                // Only a push-driven call saves the event, and only when it is not saved yet;
                // bookmarkAction then sees fav false and takes the add branch.
                if (agendaActionFromPush == 1) {// se sono arrivato in questa scheda evento da push aggiungo l'evento alla lista preferiti
                    bookmarkAction(context, "In agenda dalla push");
                }
            }
        } else {// evento con checkin
            PLog.d("Posso fare checkin");

            if (selected) {// checkin già fatto
                if (PineventApplication.getInstance() != null && PineventApplication.getInstance().getSession() != null && PineventApplication.getInstance().getSession().getMail() != null)
                    CommonFunctions.firebaseAnalyticsSendEvent(PineventApplication.getInstance().getSession().getId(), PineventApplication.getInstance().getSession().getMail(), "" + schedaEvento.event.id, "CHECKED", getContext());
                agendaCheckin.setText(context.getString(R.string.checked));
                imageButtonBookmark.setImageResource(R.drawable.btn_checkin_active);
                if (schedaEvento.buttonBookmarkToolbar != null)
                    schedaEvento.buttonBookmarkToolbar.setImageResource(R.drawable.checkin_headers_active);
            } else {// checkin non ancora fatto
                ((SchedaEventoExternalInfoFragment) getParentFragment()).pulsanteCheckinVisibile = true;
                // mostro la possibilità di eseguire il checkin
                agendaCheckin.setText(context.getString(R.string.checkin_maiuscolo));
                imageButtonBookmark.setImageResource(R.drawable.btn_checkin);
                if (schedaEvento.buttonBookmarkToolbar != null)
                    schedaEvento.buttonBookmarkToolbar.setImageResource(R.drawable.checkin_headers);
            }
        }

        // quando clicco col tasto alto che fa check-in o preferito, deve avvenire la stessa cosa del pulsante basso
        if (schedaEvento.buttonBookmarkToolbar != null)
            schedaEvento.buttonBookmarkToolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // richiamo il codice che ho fatto per il listener sul pulsante sotto
                    imageButtonBookmark.performClick();
                }
            });
    }

    /**
     * Unlike removal, the saved look is applied only after the server responds. fav is set before
     * the isAdded check so the model is right even after the screen was left.
     */
    final Response.Listener<String> responseListenerFavourite = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            PLog.d("MyRestResponse: " + response);
            schedaEvento.event.fav = true;
            if (!isAdded()) // the screen was left meanwhile
                return;
            updateButtonBookmark();
            fillEventInfo(getActivity());
        }
    };

    /**
     * Delegates to CommonFunctionsEvent with the action label, and containerLayout is passed so
     * the helper has a view to attach to; the outcome is handled by responseListenerFavourite.
     */
    public void aggiungiPreferito(String action) {
        CommonFunctionsEvent.aggiungiPreferito(schedaEvento.event, getActivity(), responseListenerFavourite, containerLayout, action);
    }
}
