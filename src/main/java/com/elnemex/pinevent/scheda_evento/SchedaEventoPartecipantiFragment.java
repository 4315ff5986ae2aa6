/*
 * Shows the participants of the event held by the parent SchedaEventoFragmentCommon as a
 * searchable list, under a header whose text depends on login state, event timing, check-in and
 * favourite status. onCreateView binds the views and, when the parent already holds an event,
 * calls getPartecipants. That method requests get_partecipants.php, stores the parsed list on the
 * shared parent event and then calls refresh, which rebuilds the adapter, search wiring and
 * placeholder and ends with updatePartecipantiHeader. Tapping the add-to-favourites header goes
 * through aggiungiPreferito, whose success listener marks the event as favourite and fetches the
 * participants again.
 */
package com.elnemex.pinevent.scheda_evento;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.elnemex.adapters.PartecipantListAdapter;
import com.elnemex.models.Event;
import com.elnemex.models.PinEventUser;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.Constants;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Must be hosted as a child of a SchedaEventoFragmentCommon: the parent is cast from
 * getParentFragment, and without one no view field is bound and nothing is loaded.
 */
public class SchedaEventoPartecipantiFragment extends Fragment{

    /**
     * Enclosing fragment whose event is both read and written here (participant list, count,
     * favourite flag), so the parent sees the updated values; its progress bar is shown and hidden
     * by the requests made here.
     */
    private SchedaEventoFragmentCommon parentFragment;
    public RecyclerView lista_user ;
    /**
     * The header is made invisible while the search box is expanded and visible again when it
     * closes; its text and tap action are set by updatePartecipantiHeader.
     */
    TextView placeHolder, peopleViewTextHeader;
    /**
     * Passed to CommonFunctionsEvent.aggiungiPreferito together with the event.
     */
    LinearLayout containerLayout;
    SearchView searchView;
    /**
     * Hidden until refresh finds at least one participant; every successful participants response
     * hides it again before refresh decides.
     */
    SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.scheda_evento_partecipants_fragment, container, false);
        // With no parent fragment none of the fields below are bound and no load starts, but the
        // inflated layout is still returned.
        parentFragment = (SchedaEventoFragmentCommon)getParentFragment();
        if (parentFragment!=null) {
            searchView = (SearchView) view.findViewById(R.id.search_box);
            placeHolder = (TextView) view.findViewById(R.id.peopleViewPlaceholder);
            peopleViewTextHeader = (TextView) view.findViewById(R.id.peopleViewTextHeader);
            swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
            // Starts hidden so the pull-to-refresh container only appears once refresh has a
            // non-empty list.
            swipeRefreshLayout.setVisibility(View.GONE);
            lista_user = (RecyclerView) view.findViewById(R.id.peopleView);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            lista_user.setLayoutManager(mLayoutManager);
            containerLayout =(LinearLayout) view.findViewById(R.id.container);

            // Nascondi la search view se l'utente non è loggato
            if (!PineventApplication.getInstance().getSession().isLogged()) {
                searchView.setVisibility(View.GONE);
            }

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Loading starts only when an event is already on the parent, because getPartecipants
            // reads parentFragment.event without checking it.
            if (getActivity()!=null && parentFragment!=null && parentFragment.event!=null)
                getPartecipants();
        }

        return view;

    }




    /**
     * Called for a back press: the first press collapses an open search box and rebuilds the
     * options menu; a press with the box already iconified, or absent, goes to the parent's own
     * back handling, so the parent must be set.
     */
    public void onBackPressed(){

        // Se la search view è aperta
        if (searchView!=null && !searchView.isIconified()) {
            // Nascondi search view
            searchView.setIconified(true);
            getActivity().supportInvalidateOptionsMenu();
        }
        else
        // Altrimenti torna indietro come normale.
            parentFragment.onBackPressedSuper();
    }


    /**
     * Rebuilds the list from parentFragment.event's participant list with a fresh adapter each
     * time. It does nothing unless the event exists and the fragment is attached, since getString
     * and getActivity need a host.
     */
    public void refresh(){
        if (parentFragment!=null && parentFragment.event!=null && isAdded()) {
            PLog.d("refreshListPdf: " + parentFragment.event.getListaPartecipanti());
            final PartecipantListAdapter adapter_user = new PartecipantListAdapter(getActivity(), parentFragment.event);

            lista_user.setScrollContainer(false);
            lista_user.setAdapter(adapter_user);

            // Empty case: a null or zero-size list hides both the refresh container and the search
            // box and shows the placeholder.
            if (parentFragment.event.getListaPartecipanti() == null || parentFragment.event.getListaPartecipanti().size()<=0) {
                swipeRefreshLayout.setVisibility(View.GONE);
                // Non ci sono partecipanti per questo evento
                searchView.setVisibility(View.GONE);
                // With no end date the placeholder keeps whatever text it already had; otherwise
                // the message depends on whether the current date and hour are past the end.
                if (parentFragment.event.dataObjectEnd==null) {

                }
                else if (Utils.getDateAndHourOfToday().after(parentFragment.event.dataObjectEnd)) {
                    placeHolder.setText(getString(R.string.nessun_partecipante_evento_passato));
                } else {
                    placeHolder.setText(getString(R.string.nessun_partecipante));
                }
                placeHolder.setVisibility(View.VISIBLE);
            }
            else {
                // Search is offered only for longer lists: 4 or more participants show the box,
                // while 1 to 3 hide it.
                if (parentFragment.event.getListaPartecipanti().size()>3)
                searchView.setVisibility(View.VISIBLE);
                else
                    searchView.setVisibility(View.GONE);
                // The listener captures this call's adapter, so it is re-created and re-registered
                // on every refresh.
                final SearchView.OnQueryTextListener searchQueryListener = new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        PLog.d("onTextChanged: " + newText.toString());
                        // The query is lower-cased before filtering, so typing "Ro" filters with
                        // "ro"; how names are matched is up to the adapter's filter.
                        adapter_user.getFilter().filter(newText.toString().toLowerCase());
                        return true;
                    }
                };

                searchView.setOnQueryTextListener(searchQueryListener);
                // Expanding the search box makes the header INVISIBLE, which keeps its layout
                // space, and closing the box shows it again.
                searchView.setOnSearchClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PLog.d("apro");
                        peopleViewTextHeader.setVisibility(View.INVISIBLE);
                    }
                });
                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        PLog.d("chiudo");
                        peopleViewTextHeader.setVisibility(View.VISIBLE);
                        // Returning false lets SearchView carry out its default collapse.
                        return false;
                    }
                });

                lista_user.getAdapter().notifyDataSetChanged();

                swipeRefreshLayout.setVisibility(View.VISIBLE);
                // Pull-to-refresh re-fetches from the server; the zero-delay post runs
                // getPartecipants on a later pass of the main thread's queue instead of inside the
                // callback.
                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getPartecipants();
                            }
                        },0);
                    }
                });

                lista_user.setVisibility(View.VISIBLE);
                placeHolder.setVisibility(View.GONE);
            }

            // The header is updated in both branches, after the list state has been settled.
            updatePartecipantiHeader(parentFragment.event);
        }

    }

    /**
     * Sets the header from the first case that matches, in this order: not logged in (login link),
     * event ended and checked in, event ended and not checked in, checked in, check-in possible
     * now, event in progress under the conditions below, already favourite, otherwise an
     * add-to-favourites link. The ended cases read the end date from parentFragment.event rather
     * than the argument; refresh passes that same object.
     */
    public void updatePartecipantiHeader(final Event event){
        peopleViewTextHeader.setOnClickListener(null); // only the texts below that ask for a tap get one
        if (!PineventApplication.getInstance().getSession().isLogged() && isAdded()){
            // String.format fills the resource's two placeholders with opening and closing blue,
            // underlined font tags, which Html.fromHtml then renders as the tappable part.
            String htmlCode = String.format(getString(R.string.fai_login_linkedin0), "<font color=blue> <u>", "</u> </font>"  );
            peopleViewTextHeader.setText( Html.fromHtml(htmlCode) );
            peopleViewTextHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // In single-event mode the host activity is cast to MainActivity to show the
                    // login prompt; otherwise the shared CommonFunctionsEvent helper is used.
                    if (PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.SINGLE_EVENTS ){
                        ((MainActivity) getActivity()).invitoALoginSuLinkedin(getActivity(), getString(R.string.vuoi_fare_login));
                    }
                    else{
                        CommonFunctionsEvent.invitoALoginSuLinkedin(getActivity(), getString(R.string.vuoi_fare_login));
                    }

                }
            });
        }
        else if (event!=null && parentFragment.event.dataObjectEnd!=null && Utils.getDateAndHourOfToday().after(parentFragment.event.dataObjectEnd) && event.checked)
            peopleViewTextHeader.setText(getString(R.string.partecipants_header_event_finished_and_checkin));
        else if (event!=null && parentFragment.event.dataObjectEnd!=null && Utils.getDateAndHourOfToday().after(parentFragment.event.dataObjectEnd) && !event.checked)
            peopleViewTextHeader.setText(getString(R.string.partecipants_header_event_finished));
        else if (event!=null && event.checked) {
            // Reached only when the event has not ended or has no end date, because the two ended
            // cases above come first.
            peopleViewTextHeader.setText(getString(R.string.fai_networking));
        }
        else if (event!=null && CommonFunctionsEvent.canDoCheckin(event, getContext())) {
            peopleViewTextHeader.setText(getString(R.string.fai_checkin));
        }
        else if (event!=null && CommonFunctionsEvent.isEventInThisMoment(event) && !event.checked && (event.type != Constants.tipoEventi.WEBINAR7 && event.type != Constants.tipoEventi.WEBINAR4) && event.getGeolocated_checkin() != 0){
            // Shown when the event is in progress but canDoCheckin was false, the user is not
            // checked in, the type is neither WEBINAR7 nor WEBINAR4 and the geolocated check-in
            // value is non-zero.
            peopleViewTextHeader.setText(getString(R.string.partecipants_header_event_in_this_moment_but_other_place));
        }
        else if (event!=null && event.fav){
            peopleViewTextHeader.setText(getString(R.string.aggiunto_ai_favoriti));
        }
        else {
            // Fallback for a logged-in user when none of the above hold, including a null event:
            // the header becomes a link whose tap adds the parent's event to favourites.
            String htmlCode = String.format(getString(R.string.aggiungi_ai_favoriti), "<font color=blue> <u>", "</u> </font>"  );
            peopleViewTextHeader.setText( Html.fromHtml(htmlCode) );
            peopleViewTextHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    aggiungiPreferito();
                }
            });
        }
    }

    /**
     * Sends the add-to-favourites request for the parent's event, passing the label string
     * unchanged; success is handled by responseListenerFavourite.
     */
    public void aggiungiPreferito(){
        CommonFunctionsEvent.aggiungiPreferito(parentFragment.event, getActivity(), responseListenerFavourite, containerLayout, "In agenda dai partecipanti");
    }

    /**
     * One listener shared by every aggiungiPreferito call. On success it sets the favourite flag
     * locally, shows a toast, reloads the participants (the refresh that follows turns the header
     * into the favourite text) and asks the parent to update its bookmark button.
     */
    final Response.Listener<String> responseListenerFavourite = new Response.Listener<String>() {
        @Override
        public void onResponse(String responseFavourites) {
            // Se l'utente è stato sloggato o sono cambiate cose durante il refresh, fermati
            if (parentFragment==null || parentFragment.event==null || !isAdded())
                return;

            PLog.d("MyRestResponse: "+responseFavourites);
            parentFragment.event.fav=true;
            Toast.makeText(getActivity(), getString(R.string.salvato_in_agenda), Toast.LENGTH_LONG).show();

            getPartecipants();
            parentFragment.updateButtonBookmark();

        }
    };

    /**
     * Fetches the participants of parentFragment.event; the parent and its event must be non-null
     * because both are read without a check. It shows the parent's progress bar, sends the
     * request, and the success listener, the error listener or the send-failure catch hides the
     * bar again.
     */
    public void getPartecipants() {
        if (getActivity()!=null && parentFragment.pb!=null && isAdded())
            parentFragment.pb.setVisibility(View.VISIBLE);

        HashMap<String, String> params = new HashMap<>();
        // Concatenating with "" turns a null session id into the text "null" instead of failing.
        params.put("uid", "" + PineventApplication.getInstance().getSession().getId());
        params.put("udid", PineventApplication.getInstance().getDeviceId_2());
        params.put("eid", "" + parentFragment.event.id);
        // The token is the MD5 hash of a fixed prefix followed by the event id, so it changes with
        // each event.
        params.put("token", Utils.md5("stringafissa"+parentFragment.event.id));

        new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    Thread.sleep(3000); //3000 milliseconds is three second.
                } catch(InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Success path: the refresh container is hidden first and the body is parsed only while
        // the fragment is attached. Then the progress bar is cleared and refresh runs in every
        // case, even after a parse failure, so the list shows whatever the event already held.
        Response.Listener<String> responseListenerPartecipants = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                PLog.d("MyDetailsResponse: " + response);
                swipeRefreshLayout.setVisibility(View.GONE);

                if (getActivity() != null && isAdded() && PineventApplication.getInstance() != null) {

                    try {
                        JSONObject json = new JSONObject(response);

                        if (json != null) {
                            JSONArray partecipants = JSONParser.getArray(json, "partecipants");
                            ArrayList<PinEventUser> partecipanti = new ArrayList<>();
                            PinEventUser user_session = null;
                            // An absent or empty array leaves numeroPartecipanti unchanged and
                            // stores an empty list, so refresh shows the placeholder.
                            if (partecipants!=null && partecipants.length()>0) {
                                // The count is the raw array length, so it includes the current
                                // user when they appear in it.
                                parentFragment.event.numeroPartecipanti=partecipants.length();
                                for(int i = 0 ; i < partecipants.length() ; i++)
                                {
                                    JSONObject userJson = partecipants.getJSONObject(i);

                                    String twitter_id = JSONParser.getString(userJson, "twid");
                                    // A twid equal to the text "null" gives the URL "null"; any
                                    // other value builds a Twitter intent URL with user_id set to
                                    // that value, e.g. twid 123 gives user_id=123.
                                    String twitter_url="null";
                                    if (!twitter_id.equals("null"))
                                        twitter_url= "https://twitter.com/intent/user?user_id=" + JSONParser.getString(userJson, "twid");
                                    PLog.d(twitter_id+", "+twitter_url);

                                    PinEventUser user = new PinEventUser(JSONParser.getString(userJson, "uid"), JSONParser.getString(userJson, "name"), JSONParser.getString(userJson, "surname"), JSONParser.getString(userJson, "company"), JSONParser.getString(userJson, "role"), JSONParser.getString(userJson, "pic"), JSONParser.getString(userJson, "fbid"), JSONParser.getString(userJson, "lkurl"), twitter_url, JSONParser.getBoolean(userJson, "is_checked"), JSONParser.getBoolean(userJson, "is_friend"), null);

                                    // L'utente corrente viene tenuto da parte e messo in cima alla lista
                                    if (PineventApplication.getInstance().getSession()!=null && PineventApplication.getInstance().getSession().getId()!=null && user.id.compareTo(PineventApplication.getInstance().getSession().getId())==0){
                                        // Ids are compared as strings; if the current user's id
                                        // appears more than once, only the last match is kept and
                                        // the earlier ones are dropped.
                                        user_session= user;
                                    }
                                    else
                                        partecipanti.add(user);
                                }
                                // The other users are sorted by lower-cased surname, e.g. Rossi,
                                // bianchi, Verdi becomes bianchi, Rossi, Verdi. If the sort or
                                // parsing throws, the catch below logs the exception and
                                // setListaPartecipanti is skipped, so the previous list stays.
                                Collections.sort(partecipanti, new Comparator<PinEventUser>() {

                                    @Override
                                    public int compare(final PinEventUser object1, final PinEventUser object2) {
                                        return object1.surname.toLowerCase().compareTo(object2.surname.toLowerCase());
                                    }
                                });
                                // The current user is inserted at index 0 after sorting, so they
                                // head the list whatever their surname.
                                if (user_session!=null)
                                    partecipanti.add(0, user_session);
                                PLog.d("ORDINATO");
                            }
                            parentFragment.event.setListaPartecipanti(partecipanti);

                        }
                    } catch (Exception e) {
                        // Release builds report the exception to Crashlytics; debuggable builds
                        // print the stack trace instead.
                        if (!PLog.isDebuggable()) {
                            Crashlytics.logException(e);
                        } else {
                            e.printStackTrace();
                        }
                    }
                }

                if (getActivity() != null && isAdded() && parentFragment.pb!=null)
                    parentFragment.pb.setVisibility(View.GONE);
                refresh();
                if (swipeRefreshLayout!=null)
                    swipeRefreshLayout.setRefreshing(false);
            }
        };

        // On a network error only the progress bar and the spinner are cleared; refresh is not
        // called, so the list and the refresh container stay as they were.
        Response.ErrorListener errorListenerPartecipants = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() != null && isAdded() && parentFragment.pb!=null)
                    parentFragment.pb.setVisibility(View.GONE);
                PLog.sendException(new RuntimeException("Errore listener event detail v2: " + error.toString() + " --- " + error.getMessage()));

                if (swipeRefreshLayout!=null)
                    swipeRefreshLayout.setRefreshing(false);

            }
        };

        // If building or queuing the request throws, no listener will run, so the progress bar is
        // hidden here and a connection-error toast is shown.
        try  {
            CommonFunctions.getRequest("get_partecipants.php", responseListenerPartecipants, errorListenerPartecipants, params, true, getActivity());

        }
        catch (Exception ex){
            PLog.sendException(ex);
            if (getActivity() != null && isAdded() && parentFragment.pb!=null)
                parentFragment.pb.setVisibility(View.GONE);
            Toast.makeText(getActivity(), getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds nothing to the base lifecycle; loading is started from onCreateView, pull-to-refresh or
     * a successful favourite request, not on resume.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

}
