/*
 * Builds a RecyclerView of events fetched from events.php, sending the search text and the filter
 * fields this fragment keeps. A load goes caricaEventi, then onResponse filling listaAgenda or
 * session.listaEventi, then popolaLista copying into listaEventiVisibili, then
 * notifyDataSetChanged, whose observer sorts. FiltersActivity (request 9) and request 123 report
 * back through onActivityResult. onCreateView must run first, since it sets parent, agenda and the
 * views the other methods use.
 */
package com.elnemex.pinevent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.androidmapsextensions.Marker;
import com.elnemex.adapters.EventListAdapter;
import com.elnemex.models.DateComparator;
import com.elnemex.models.DistanceComparator;
import com.elnemex.models.Event;
import com.elnemex.pinevent.scheda_evento.SchedaEventoActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;
import com.google.android.gms.maps.model.LatLng;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Event list: all events (agenda 0, searchable and filtered) or the user's agenda (agenda 1). The
 * shown rows are session.listaEventiVisibili; in the all-events list they come from
 * session.listaEventi, which the map also reads.
 */
public class ListEventsFragment extends Fragment {

    RecyclerView listaEventiView;
    RelativeLayout progressBar;
    TextView placeholder;
    TwitterLoginButton twitterLoginButton;
    MainActivity parent;
    int agenda;
    /**
     * Agenda rows live here, apart from session.listaEventi, so loading the agenda never
     * overwrites the all-events list the map reads.
     */
    ArrayList<Event> listaAgenda = new ArrayList<Event>();

    // ricerca e filtri (stessi valori che FiltersActivity riceve e restituisce)
    String search = "", location = "", catNumSelected = "", typeNumSelected = "";
    /**
     * Epoch milliseconds bounding the event dates, set by resetFiltri or returned by
     * FiltersActivity.
     */
    long minTime, maxTime;

    /**
     * agenda is 0 for all events or 1 for the user's agenda; isFirst tells onCreateView whether
     * the all-events list must be downloaded again.
     */
    public static ListEventsFragment newInstance(int position, boolean isFirst, int agenda) {
        ListEventsFragment fragment = new ListEventsFragment();
        Bundle args = new Bundle();
        args.putBoolean("isFirst", isFirst);
        args.putInt("agenda", agenda);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.list_events, container, false);
        parent = (MainActivity) getActivity();
        agenda = getArguments().getInt("agenda");

        parent.toolbar.setVisibility(View.VISIBLE);
        parent.title.setText(getString(agenda == 1 ? R.string.menu_agenda : R.string.menu_eventi));

        progressBar = (RelativeLayout) rootView.findViewById(R.id.progress_bar);
        placeholder = (TextView) rootView.findViewById(R.id.placeholder);
        // Created in code rather than in the layout; it is handed to the adapter and gets the
        // Twitter auth results in onActivityResult.
        twitterLoginButton = new TwitterLoginButton(getActivity(), null);
        listaEventiView = (RecyclerView) rootView.findViewById(R.id.lista_eventi);
        listaEventiView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listaEventiView.setAdapter(new EventListAdapter(parent, parent, (RelativeLayout) rootView, twitterLoginButton));
        // le righe ridisegnate (anche per le nuove distanze di MainActivity.updateUI) restano ordinate
        listaEventiView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // notifyDataSetChanged calls onChanged synchronously, before the next layout pass,
                // so the sort lands before rows are rebound.
                ordina();
            }
        });

        View filtri = rootView.findViewById(R.id.filtri);
        // Filters apply only to the all-events list.
        filtri.setVisibility(agenda == 1 ? View.GONE : View.VISIBLE);
        filtri.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FiltersActivity.class);
                intent.putExtra("location", location);
                intent.putExtra("catNumSelected", catNumSelected);
                intent.putExtra("typeNumSelected", typeNumSelected);
                intent.putExtra("minTime", minTime);
                intent.putExtra("maxTime", maxTime);
                // Request code 9 is matched in onActivityResult, which reads back the same five
                // extras.
                startActivityForResult(intent, 9);
            }
        });

        // chiudendo la ricerca torno alla lista senza testo
        parent.searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // false keeps the current filters, so only the search text is cleared before the
                // reload.
                searchAllEvents("", false);
                return false;
            }
        });

        // Filters start from the defaults on each view creation, so the first request uses today
        // to twelve months ahead.
        resetFiltri();
        // la lista di tutti gli eventi si scarica solo al primo accesso (isFirst torna true al logout)
        if (agenda == 0 && !getArguments().getBoolean("isFirst") && !PineventApplication.getInstance().getSession().listaEventi.isEmpty())
            popolaLista(null, true);
        else
            caricaEventi();

        return rootView;
    }

    /**
     * Searches the text among all events; with resetFiltri the filters chosen before are dropped.
     */
    public void searchAllEvents(String query, boolean resetFiltri) {
        PLog.d("searchAllEvents: " + query);
        search = query;
        if (resetFiltri)
            resetFiltri();
        // Every search goes back to the server; there is no local filtering of the loaded list.
        caricaEventi();
    }

    /**
     * Filters: any place, category and type, from today to twelve months ahead (as FiltersActivity resets them).
     */
    void resetFiltri() {
        location = "";
        catNumSelected = "";
        typeNumSelected = "";
        Calendar cal = Calendar.getInstance();
        // Truncating to midnight lets events earlier today still pass minTime.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        minTime = cal.getTimeInMillis();
        // Calendar.add rolls the year over, e.g. midnight of a given day becomes midnight of the
        // same day one year later.
        cal.add(Calendar.MONTH, 12);
        maxTime = cal.getTimeInMillis();
    }

    void caricaEventi() {
        progressBar.setVisibility(View.VISIBLE);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", PineventApplication.getInstance().getSession().getId());
        params.put("token", PreferencesManager.getSharePreferenceToken(getActivity()));
        params.put("udid", PineventApplication.getInstance().getDeviceId_2());
        params.put("agenda", "" + agenda);
        params.put("search", search);
        params.put("location", location);
        params.put("catNumSelected", catNumSelected);
        params.put("typeNumSelected", typeNumSelected);
        // The millisecond bounds travel as decimal strings, like every other parameter.
        params.put("minTime", "" + minTime);
        params.put("maxTime", "" + maxTime);

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                PLog.d("MyEventsResponse: " + response);
                progressBar.setVisibility(View.GONE);
                // The reply can arrive after the fragment is detached; getString and the views'
                // owner need an attached fragment, so parsing stops here.
                if (!isAdded())
                    return;
                try {
                    JSONArray eventi = new JSONObject(response).getJSONArray("events");
                    // The target list is cleared and refilled in place, so holders of the same
                    // session list see the new events.
                    ArrayList<Event> lista = agenda == 1 ? listaAgenda : PineventApplication.getInstance().getSession().listaEventi;
                    lista.clear();
                    for (int i = 0; i < eventi.length(); i++)
                        lista.add(CommonFunctionsEvent.fromJsonObjectToEvent(eventi.getJSONObject(i), new Event()));
                    // Only the all-events load marks MainActivity's list as downloaded; the agenda
                    // leaves that flag alone.
                    if (agenda == 0)
                        parent.isFirst = false;
                    // true lets a pending push or app-link event open once the list is ready.
                    popolaLista(null, true);
                } catch (Exception e) {
                    PLog.sendException(e);
                    Toast.makeText(getActivity(), getString(R.string.errore_caricamento), Toast.LENGTH_LONG).show();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                // The failure is always reported; the toast needs an attached fragment.
                PLog.sendException(new RuntimeException("Errore listener events: " + error.toString() + " --- " + error.getMessage()));
                if (isAdded())
                    Toast.makeText(getActivity(), getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
            }
        };

        // A throw while building or queuing the request is handled like a connection error:
        // logged, spinner hidden, toast shown.
        try {
            CommonFunctions.getRequest("events.php", responseListener, errorListener, params, true, getActivity());
        } catch (Exception e) {
            PLog.sendException(e);
            progressBar.setVisibility(View.GONE);
            Toast.makeText(getActivity(), getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the loaded events (only those at the marker's position when a map pin is given), in
     * the order of ordina(), which notifyDataSetChanged applies. apriEventoDaPush opens the event
     * a push or an app link pointed at.
     */
    public void popolaLista(Marker marker, boolean apriEventoDaPush) {
        ArrayList<Event> visibili = PineventApplication.getInstance().getSession().listaEventiVisibili;
        visibili.clear();
        // A cluster is located by its first child marker. Example: a cluster of three pins at one
        // venue shows the events at that venue's coordinates.
        LatLng posizione = marker == null ? null : (marker.isCluster() ? marker.getMarkers().get(0) : marker).getPosition();
        for (Event e : agenda == 1 ? listaAgenda : PineventApplication.getInstance().getSession().listaEventi) {
            // Events match only when both coordinates equal the pin's exactly, so the pin must
            // carry the event's own coordinates.
            if (posizione == null || (e.latitude == posizione.latitude && e.longitude == posizione.longitude))
                visibili.add(e);
        }
        // Distances are refreshed before notifying, so the DistanceComparator used by ordina sees
        // current values.
        if (MainActivity.latLng != null)
            Event.recalculateDistancesFrom(MainActivity.latLng, visibili);
        // This fires the observer registered in onCreateView, which sorts.
        listaEventiView.getAdapter().notifyDataSetChanged();

        placeholder.setVisibility(visibili.isEmpty() ? View.VISIBLE : View.GONE);
        placeholder.setText(getString(agenda == 1 ? R.string.nessun_evento_agenda : R.string.nessun_evento));

        if (apriEventoDaPush) {
            // -1 means no pending push event; push events open with MainActivity.agenda, app links
            // with 0.
            if (MainActivity.eventidFromPush != -1) {
                apriEvento(MainActivity.eventidFromPush, MainActivity.agenda);
                // la scheda azzera da sé le push 0, 2, 3 e 4
                if (MainActivity.typeNotification == 11)
                    MainActivity.eventidFromPush = -1;
            } else if (MainActivity.eventIdFromAppLinks != -1) {
                apriEvento(MainActivity.eventIdFromAppLinks, 0);
            }
        }
    }

    /**
     * Featured events first, then by distance once the device position is known, otherwise by date.
     */
    void ordina() {
        // Sorts the shared visible list in place; changing the comparators here changes both the
        // first display and each redraw after a data change.
        Collections.sort(PineventApplication.getInstance().getSession().listaEventiVisibili,
                MainActivity.latLng != null ? new DistanceComparator() : new DateComparator());
    }

    /**
     * The second value goes into the "agenda" extra of the event screen, alongside the event id.
     */
    void apriEvento(int eid, int agendaDaPush) {
        Intent intent = new Intent(getActivity(), SchedaEventoActivity.class);
        intent.putExtra("eid", eid);
        intent.putExtra("agenda", agendaDaPush);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PLog.d("ListEventsFragment onActivityResult: " + requestCode);

        // Twitter login started from a list row completes through the button created in
        // onCreateView.
        if (requestCode == TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE) {
            twitterLoginButton.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 123 && resultCode == Activity.RESULT_OK && data != null) {
            // Only visible rows are updated: each event whose id equals the returned id gets
            // checked set.
            int eid = data.getIntExtra("id_event", -1);
            for (Event e : PineventApplication.getInstance().getSession().listaEventiVisibili) {
                if (e.id == eid)
                    e.checked = true;
            }
            listaEventiView.getAdapter().notifyDataSetChanged();
        } else if (requestCode == 9 && resultCode == Activity.RESULT_OK && data != null) {
            location = data.getStringExtra("location");
            catNumSelected = data.getStringExtra("catNumSelected");
            typeNumSelected = data.getStringExtra("typeNumSelected");
            // The current bounds are kept when the result omits them.
            minTime = data.getLongExtra("minTime", minTime);
            maxTime = data.getLongExtra("maxTime", maxTime);
            // The reload keeps the current search text along with the new filters.
            caricaEventi();
        }
    }
}
