/*
 * Lists the PDF slides of one event for the organizer. The event arrives as JSON in the "event"
 * intent extra; onCreate decodes it and calls getPdf, which sends a "get_pdf" request to
 * organizer.php, and pull-to-refresh calls getPdf again. On a reply with status 0 the "pdf" array
 * is turned into Pdf objects and stored on the event, then loadPdf, loadFragment and
 * refreshListPdf rebuild the list adapter. The progress bar and refresh spinner are shown while a
 * request runs and hidden on a reply, on an error and when the request can't be sent.
 */
package com.elnemex.pinevent.scheda_evento;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.elnemex.adapters.PdfCardOrganizerListAdapter;
import com.elnemex.models.Event;
import com.elnemex.models.Pdf;
import com.elnemex.models.PinEventScreen;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SlideOrganization extends BaseActivity {

    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Shown when the event has no PDFs, hidden once the list has items.
     */
    TextView placeholder;
    Event event;
    /**
     * Hidden once at least one PDF has been loaded.
     */
    FrameLayout frame;
    /**
     * Kept hidden on this screen, both at start and in loadFragment.
     */
    FrameLayout containerForBlur;
    RelativeLayout progressBar;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.organization_activity);
        placeholder = (TextView) findViewById(R.id.placeholder);
        placeholder.setText(getString(R.string.text_placeholder_no_slide));


        recyclerView = (RecyclerView) findViewById(R.id.pdfview);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(mLayoutManager);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        frame = (FrameLayout) findViewById(R.id.frame);
        containerForBlur = (FrameLayout) findViewById(R.id.container_for_blur);

        // Hidden from the start; loadFragment hides it again on each successful load.
        containerForBlur.setVisibility(View.GONE);

        progressBar = (RelativeLayout) findViewById(R.id.progress_bar);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.managementSlide));
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_back_white_24dp, null));
        }


        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.GESTIONE_SLIDE);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A zero delay still queues getPdf on the main thread's message queue, so it runs
                // after onRefresh returns instead of inside the listener.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getPdf();
                    }
                }, 0);

            }
        });
        Gson gson = new Gson();
        // The starting intent must carry an "event" extra with the event as JSON; getPdf reads the
        // event id from it.
        String eventString = getIntent().getExtras().getString("event");
        event = gson.fromJson(eventString, Event.class);

        // First load; later loads come only from pull-to-refresh.
        getPdf();

    }
    public void getPdf() {


        // Anything thrown while building the request, such as a missing session or event, is
        // reported and not rethrown.
        try{
            if(progressBar !=null)
                progressBar.setVisibility(View.VISIBLE);
            HashMap<String,String> params = new HashMap<String,String>();
            params.put("uid", ""+PineventApplication.getInstance().getSession().getId());
            params.put("udid", PineventApplication.getInstance().getDeviceId_2());
            params.put("eid", ""+event.id);
            // The server request carries the user id, device id, event id and stored token along
            // with the action name.
            params.put("token", PreferencesManager.getSharePreferenceToken(this));
            params.put("action", "get_pdf");

            Response.Listener<String> responseListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    PLog.d("Response: "+response);

                    if (PineventApplication.getInstance() != null) {

                        // The spinner is stopped as soon as a reply arrives, before parsing, so a
                        // malformed reply still ends the refresh.
                        if (swipeRefreshLayout != null)
                            swipeRefreshLayout.setRefreshing(false);

                        // A new list per reply; it replaces the event's list only when the reply
                        // has status 0 and a "pdf" array.
                        List<Pdf> pdfList = new ArrayList<>();
                        try {
                            JSONObject o = new JSONObject(response);
                            if (o != null) {
                                JSONObject data = o.getJSONObject("data");

                                if (data != null) {

                                    int status = data.getInt("status");
                                    // Only status 0 counts as success; any other status leaves the
                                    // event's current list and the screen as they are.
                                    if (status == 0) {
                                        JSONArray pdfArray = data.getJSONArray("pdf");
                                        if (pdfArray != null) {

                                            // Entries keep the server's order: an array of three
                                            // objects gives three Pdf items in the same order.
                                            for(int i=0;i<pdfArray.length();i++){
                                                JSONObject pdfJson = (JSONObject)pdfArray.get(i);
                                                Pdf pdf = CommonFunctionsEvent.fromJsonObjectToPdf(pdfJson);
                                                pdfList.add(pdf);
                                            }
                                            event.setPdfList(pdfList);

                                            loadPdf();
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A missing "data", "status" or "pdf" key throws here and the reply is
                            // dropped after being reported.
                            PLog.sendException(e);
                        }
                    }

                    // Runs whether or not parsing succeeded, so the progress bar never stays up
                    // after a reply.
                    if(progressBar !=null)
                        progressBar.setVisibility(View.GONE);

                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (progressBar !=null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    // Network errors are only reported; the user sees no message, just the stopped
                    // spinner.
                    PLog.sendException(new RuntimeException("Errore listener event detail v2: " + error.toString() + " --- "+error.getMessage()));

                }
            };

            try{
                CommonFunctions.getRequest("organizer.php",responseListener,errorListener,params,true,this);
            }catch (Exception e){
                PLog.sendException(e);
                if(progressBar!=null)
                    progressBar.setVisibility(View.GONE);
                if (swipeRefreshLayout != null)
                    swipeRefreshLayout.setRefreshing(false);
                // The only path that tells the user something went wrong: sending the request
                // failed.
                Toast.makeText(this, getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
            }

        }catch(Exception e){
            PLog.sendException(e);
        }
    }

    public void loadPdf(){
        if(event!=null){
            loadFragment();
        }
    }

    /**
     * Called after each successful load; with an empty list, refreshListPdf isn't called, so the
     * placeholder and frame keep their current visibility.
     */
    public void loadFragment() {
        PLog.d("no blur");
        containerForBlur.setVisibility(View.GONE);

        if (event.getPdfList().size() > 0) {
            PLog.d("no blur lista");
            refreshListPdf();
            frame.setVisibility(View.GONE);
        }
    }

    public void refreshListPdf(){
        if(event!=null){
            PLog.d("refreshListPdf: "+event.getListaPartecipanti());

            // A new adapter is built on every refresh from the event, which now holds the latest
            // PDF list, and the progress bar is shared with it.
            PdfCardOrganizerListAdapter adapter = new PdfCardOrganizerListAdapter(this, event, progressBar);
            recyclerView.setScrollContainer(false);
            recyclerView.setAdapter(adapter);

            // Decides between the list and the placeholder: for example, two PDFs hide the
            // placeholder, none shows it.
            if (event.getPdfList() != null && event.getPdfList().size()  > 0) {
                recyclerView.getAdapter().notifyDataSetChanged();
                placeholder.setVisibility(View.GONE);
            } else {
                placeholder.setVisibility(View.VISIBLE);
            }


        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are only logged; nothing on this screen reacts to them.
        super.onActivityResult(requestCode, resultCode, data);
        PLog.d("onActivityResult-  code: "+requestCode);
    }

    // metodo per il primo MENU
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu item, including the toolbar's up arrow, acts as the back button.
        onBackPressed();
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-out animation in place of the default one when the screen closes.
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }
}
