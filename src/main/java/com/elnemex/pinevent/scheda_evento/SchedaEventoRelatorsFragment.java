/*
 * Shows the speakers of the parent fragment's event as a list with an optional search toolbar and
 * pull-to-refresh. onCreateView binds the views, calls refresh with the list already stored on the
 * parent's event and wires pull-to-refresh to getRelators. getRelators requests eventDetailV2.php,
 * parses the whole response into a temporary Event through CommonFunctionsEvent, copies only its
 * speaker list onto the shared parent event and calls refresh again. Logged-out users never get
 * the search toolbar.
 */
package com.elnemex.pinevent.scheda_evento;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elnemex.adapters.RelatorsListAdapter;
import com.elnemex.models.Event;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.PLog;
import com.elnemex.utility.Utils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Must be a child of SchedaEventoFragmentCommon; without a parent no views are bound and
 * pull-to-refresh is never wired.
 */
public class SchedaEventoRelatorsFragment extends Fragment{

    SearchView searchView;
    private SchedaEventoFragmentCommon parentFragment;
    public RecyclerView lista_user ;
    TextView placeHolder;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Search is gated by this toolbar's visibility; the SearchView's own visibility is never
     * changed in this class.
     */
    Toolbar toolbarDiRicerca;

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.scheda_evento_relators_fragment, container, false);
        parentFragment = (SchedaEventoFragmentCommon)getParentFragment();
        if (parentFragment!=null) {
            searchView = (SearchView) view.findViewById(R.id.search_box);
            placeHolder = (TextView) view.findViewById(R.id.peopleViewPlaceholder);
            swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
            toolbarDiRicerca = (Toolbar) view.findViewById(R.id.toolbar_ricerca);
            lista_user = (RecyclerView) view.findViewById(R.id.peopleView);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            lista_user.setLayoutManager(mLayoutManager);


            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Hides search for logged-out users; refresh applies the same check again.
            if (!PineventApplication.getInstance().getSession().isLogged())
                toolbarDiRicerca.setVisibility(View.GONE);


            // Shows the speakers already stored on the event without a network call; a request is
            // only sent on pull-to-refresh.
            if (parentFragment.event != null)
                refresh();
            else
                PLog.d("Tentativo di aprire Scheda evento relatori con evento null");

            // Refresh lista relatori
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The zero-delay post runs getRelators on a later pass of the main thread's
                    // queue instead of inside the refresh callback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getRelators();
                        }
                    }, 0);
                }
            });
        }

        return view;

    }




    /**
     * The first back press collapses an open search box; later presses go to the parent's back
     * handling, so the parent must be set.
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
     * Rebuilds the view from parentFragment.event's speaker list. Unlike getRelators it has no
     * null or attachment guard, so the parent and its event must exist and the fragment must be
     * attached for getString.
     */
    public void refresh(){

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

        PLog.d("lista relatori: " + parentFragment.event.getListaRelatori());
        // Empty case: hides the refresh container and shows the placeholder with the same message
        // whether or not the event has ended, and leaves the text unchanged when there is no end
        // date.
        if (parentFragment.event.getListaRelatori() == null || parentFragment.event.getListaRelatori().size()<=0) {
            swipeRefreshLayout.setVisibility(View.GONE);
            if (parentFragment.event.dataObjectEnd==null) {

            }
            else if (Utils.getDateAndHourOfToday().after(parentFragment.event.dataObjectEnd)) {
                placeHolder.setText(getString(R.string.nessun_relatore));
            } else {
                placeHolder.setText(getString(R.string.nessun_relatore));
            }
            placeHolder.setVisibility(View.VISIBLE);
        }
        else {
            // A new adapter is made for each non-empty refresh, and the search listener below
            // captures it.
            final RelatorsListAdapter adapter_user = new RelatorsListAdapter(getActivity(), parentFragment.event);

            lista_user.setScrollContainer(false);
            lista_user.setAdapter(adapter_user);
            // The search toolbar appears only with 4 or more speakers and a logged-in session;
            // with 3 speakers it stays hidden.
            if (parentFragment.event.getListaRelatori().size()>3 && PineventApplication.getInstance().getSession().isLogged())
                toolbarDiRicerca.setVisibility(View.VISIBLE);
            else
                toolbarDiRicerca.setVisibility(View.GONE);

            final SearchView.OnQueryTextListener searchQueryListener = new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    PLog.d("onTextChanged: " + newText.toString());
                    // The query is lower-cased before the adapter filters, e.g. "Ro" filters with
                    // "ro".
                    adapter_user.getFilter().filter(newText.toString().toLowerCase());
                    return true;
                }
            };

            searchView.setOnQueryTextListener(searchQueryListener);
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PLog.d("apro");
                }
            });
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    PLog.d("chiudo");
                    return false;
                }
            });

            lista_user.getAdapter().notifyDataSetChanged();
            lista_user.setVisibility(View.VISIBLE);
            placeHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the event-detail request with the same uid, udid, eid and token parameters as the
     * participants request; the response replaces only the speaker list.
     */
    public void getRelators() {

        // Se l'utente è stato sloggato o sono cambiate cose durante il refresh, fermati
        if (parentFragment==null || parentFragment.event==null || !isAdded())
            return;

        HashMap<String, String> params = new HashMap<>();
        params.put("uid", "" + PineventApplication.getInstance().getSession().getId());
        params.put("udid", PineventApplication.getInstance().getDeviceId_2());
        params.put("eid", "" + parentFragment.event.id);
        params.put("token", Utils.md5("stringafissa"+parentFragment.event.id));



        Response.Listener<String> responseListenereventDetailV2 = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Se l'utente è stato sloggato o sono cambiate cose durante il refresh, fermati
                if (parentFragment==null || parentFragment.event==null || !isAdded())
                    return;

                // The spinner is stopped only after the guard passes, so a response that arrives
                // after detach leaves the view untouched.
                swipeRefreshLayout.setRefreshing(false);
                PLog.d("MyDetailsResponse: " + response);
                try {
                    JSONObject jsonEvent = new JSONObject(response);
                    // The response is read as a full event, but only its speaker list is copied,
                    // so the parent's other event fields keep their current values.
                    Event tempEvent = new Event();

                    tempEvent = CommonFunctionsEvent.fromJsonObjectToEvent(jsonEvent, tempEvent);
                    parentFragment.event.setListaRelatori(tempEvent.getListaRelatori());
                    refresh();
                } catch (Exception e) {
                    // On a parse failure the exception is reported and refresh is skipped, so the
                    // list keeps its previous contents.
                    PLog.sendException(e);
                }
            }
        };

        Response.ErrorListener errorListenereventDetailV2 = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Se l'utente è stato sloggato o sono cambiate cose durante il refresh, fermati
                if (parentFragment==null || parentFragment.event==null || !isAdded())
                    return;

                swipeRefreshLayout.setRefreshing(false);
                PLog.sendException(new RuntimeException("Errore listener event detail relator: " + error.toString() + " --- " + error.getMessage()));
            }
        };

        // If sending throws, the exception is reported and a connection-error toast is shown;
        // neither listener runs afterwards.
        try  {
            CommonFunctions.getRequest("eventDetailV2.php", responseListenereventDetailV2, errorListenereventDetailV2, params, true, getActivity());

        }
        catch (Exception ex){
            PLog.sendException(ex);
            Toast.makeText(getActivity(), getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds nothing to the base lifecycle; the speaker list is shown from onCreateView and
     * refetched only on pull-to-refresh.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

}
