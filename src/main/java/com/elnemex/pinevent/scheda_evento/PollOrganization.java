package com.elnemex.pinevent.scheda_evento;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.elnemex.adapters.PollCardOrganizerListAdapter;
import com.elnemex.models.Event;
import com.elnemex.models.PinEventScreen;
import com.elnemex.models.Question;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.scheda_evento.instant_pooling.InstantPoolingResponseContainer;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Organizer screen that lists an event's poll questions, with buttons to show results and to send
 * a poll notification.
 */
public class PollOrganization extends BaseActivity  {
    /**
     * This list is static, so it outlives the activity. It is cleared and refilled on each
     * get_poll response and is not passed to the adapter constructor.
     */
    public static List<Question> questionsList = new ArrayList<Question>();
    RecyclerView recyclerView;
    TextView   placeholder;
    SwipeRefreshLayout swipeRefreshLayout;
    FrameLayout containerForBlur,frame;
    Button showResults,sendPush;
    Toolbar toolbar;
    Event event;
    RelativeLayout progressBar;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.organization_activity);
        placeholder = (TextView) findViewById(R.id.placeholder);
        placeholder.setText(getString(R.string.text_placeholder_no_poll));
        recyclerView = (RecyclerView)findViewById(R.id.pdfview);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        frame =(FrameLayout) findViewById(R.id.frame);
        containerForBlur =(FrameLayout) findViewById(R.id.container_for_blur);
        containerForBlur.setVisibility(FrameLayout.GONE);
        progressBar=(RelativeLayout) findViewById(R.id.progress_bar);
        showResults =(Button)findViewById(R.id.show_results);
        showResults.setVisibility(Button.VISIBLE);
        sendPush  =(Button)findViewById(R.id.send_push);
        sendPush.setVisibility(Button.VISIBLE);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.managementPoll));
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            Drawable upArrow = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_back_white_24dp, null);
            toolbar.setNavigationIcon(upArrow);
        }
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.GESTIONE_SONDAGGIO);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The zero delay posts the reload to the looper's queue instead of running
                        // it inside the refresh callback.
                        new Handler().postDelayed(new Runnable() {
                            @Override public void run() {
                                instantPooling();
                            }
                        }, 0);
                    }
                }
        );
        // The "event" extra holds the Event as Gson JSON. It must be parsed before instantPooling,
        // which reads event.id. A missing extra leaves event null and the next line fails.
        Gson gson = new Gson();
        String eventString = getIntent().getExtras().getString("event");
        event = gson.fromJson(eventString, Event.class);
        instantPooling();
        showResults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonFunctions.analyticsSendEvent("Organizzatore", "Mostra risultati", PollOrganization.this.event.name,PollOrganization.this);
                getResultPooling(PollOrganization.this,PollOrganization.this.progressBar,event);
            }
        });
        sendPush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonFunctions.analyticsSendEvent("Organizzatore", "Invia notifica", PollOrganization.this.event.name,PollOrganization.this);
                sendPush(PollOrganization.this,PollOrganization.this.progressBar,event);
            }
        });

    }
    /**
     * Asks the server (action push_poll) to send the poll notification for the event. Status 0 in
     * the data object shows a confirmation toast; any other status shows nothing.
     */
    public void sendPush(final Activity activity, final RelativeLayout pb, final  Event event) {
        if (pb != null)
            pb.setVisibility(ProgressBar.VISIBLE);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", PreferencesManager.getSharePreferenceUid(activity));
        params.put("token",  PreferencesManager.getSharePreferenceToken(activity));
        params.put("eid", ""+event.id);
        params.put("action", "push_poll");
        Response.Listener<String> responseListenerCheck = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (pb != null)
                    pb.setVisibility(ProgressBar.GONE);
                PLog.d("responseListenerPolling:  "+response);
                JSONObject responseObj  = JSONParser.getObject(response);
                if (responseObj != null) {
                    try {
                        PLog.d(responseObj.getString("data"));
                        // "data" arrives as a JSON string nested inside the response, so it is
                        // parsed a second time.
                        JSONObject dataObject   = JSONParser.getObject(responseObj.getString("data"));
                        int status = dataObject.getInt("status");

                        if (status == 0) {

                            Toast.makeText(PollOrganization.this, getString(R.string.toast_text_notification_ok), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        };
        Response.ErrorListener errorListenerLoginCheck = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (pb != null)
                    pb.setVisibility(ProgressBar.GONE);
                PLog.sendException(new RuntimeException("Errore listener pooling: " +error.toString() +" --- " + error.getMessage()));
            }
        };
        // Exceptions thrown while building or queuing the request are reported and shown as a
        // connection error. Failed responses go to the error listener instead.
        try {
            CommonFunctions.getRequest ("organizer.php", responseListenerCheck, errorListenerLoginCheck, params,true,activity);
        } catch (Exception e) {
            PLog.sendException(e);
            Toast.makeText(activity, activity.getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Static, so any activity can call it. It fetches poll_results and opens
     * InstantPoolingResponseContainer with the raw poll JSON, the event id, show_number_response 1
     * and the event re-serialized with Gson.
     */
    public static void getResultPooling(final Activity activity, final RelativeLayout pb, final  Event event) {
        if (pb != null)
            pb.setVisibility(ProgressBar.VISIBLE);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", PreferencesManager.getSharePreferenceUid(activity));
        params.put("token",  PreferencesManager.getSharePreferenceToken(activity));
        params.put("eid", ""+event.id);
        params.put("action", "poll_results");
        Response.Listener<String> responseListenerCheck = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (pb != null)
                    pb.setVisibility(ProgressBar.GONE);
                PLog.d("responseListenerPolling:  "+response);
                JSONObject responseObj  = JSONParser.getObject(response);
                if (responseObj != null) {
                    try {
                        PLog.d(responseObj.getString("data"));
                        JSONObject dataObj   = JSONParser.getObject(responseObj.getString("data"));
                        Intent pIntent = new Intent(activity, InstantPoolingResponseContainer.class);
                        pIntent.putExtra("poll", dataObj.getString("poll"));
                        // eid is sent as a String extra, so the receiver must read it with
                        // getString rather than getInt.
                        pIntent.putExtra("eid", ""+event.id);
                        pIntent.putExtra("show_number_response", 1);
                        Gson gson = new Gson();
                        String eventString = gson.toJson(event, Event.class);
                        pIntent.putExtra("event", eventString);
                        activity.startActivity(pIntent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        };
        Response.ErrorListener errorListenerLoginCheck = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (pb != null)
                    pb.setVisibility(ProgressBar.GONE);
                PLog.sendException(new RuntimeException("Errore listener pooling: " +error.toString() +" --- " + error.getMessage()));
            }
        };
        try {
            CommonFunctions.getRequest ("organizer.php", responseListenerCheck, errorListenerLoginCheck, params,true,activity);
        } catch (Exception e) {
            PLog.sendException(e);
            Toast.makeText(activity, activity.getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Loads the event's questions (action get_poll). Both the success and error listeners stop the
     * progress overlay and the swipe spinner, so a failed request does not leave them running.
     */
    public void instantPooling() {
        if (progressBar != null)
            progressBar.setVisibility(ProgressBar.VISIBLE);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", PreferencesManager.getSharePreferenceUid(this));
        params.put("token",  PreferencesManager.getSharePreferenceToken(this));
        params.put("eid", ""+event.id);
        params.put("action", "get_poll");
        Response.Listener<String> responseListenerCheck = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (progressBar != null)
                    progressBar.setVisibility(ProgressBar.GONE);
                if (swipeRefreshLayout != null)
                    swipeRefreshLayout.setRefreshing(false);
                PLog.d("responseListenerPolloing:  "+response);
                JSONObject responseObj  = JSONParser.getObject(response);
                if (responseObj != null) {
                    try {
                        // The list is cleared before parsing. If parsing throws later, refreshList
                        // is not called, and the screen is not rebuilt from the partial list.
                        questionsList.clear();
                        PLog.d(responseObj.getString("data"));
                        JSONObject dataObj   = JSONParser.getObject(responseObj.getString("data"));
                        PLog.d(dataObj.getString("poll"));

                        String pollString= dataObj.getString("poll");
                        // "poll" is itself a JSON string. Each element of its "questions" array
                        // becomes one Question through Gson.
                        JSONArray questionsObj   = JSONParser.getArray(JSONParser.getObject(pollString), "questions");
                        PLog.d("questionsString: " + questionsObj);
                        Gson gson = new Gson();
                        for (int i=0;i<questionsObj.length();i++){
                            questionsList.add(gson.fromJson(questionsObj.get(i).toString(), Question.class));
                        }
                        PLog.d("questions number: "+questionsList.size());
                        refreshList();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        };
        Response.ErrorListener errorListenerLoginCheck = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressBar != null)
                    progressBar.setVisibility(ProgressBar.GONE);
                if (swipeRefreshLayout != null)
                    swipeRefreshLayout.setRefreshing(false);
                PLog.sendException(new RuntimeException("Errore listener pooling: " +error.toString() +" --- " + error.getMessage()));
            }
        };
        try {
            CommonFunctions.getRequest ("organizer.php", responseListenerCheck, errorListenerLoginCheck, params,true,this);
        } catch (Exception e) {
            PLog.sendException(e);
            Toast.makeText(this, getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * A new adapter is built on every refresh. The placeholder shows when the list is empty. With
     * a null event, nothing changes, placeholder included.
     */
    public void refreshList() {
        if (event!=null){
            PollCardOrganizerListAdapter adapter = new PollCardOrganizerListAdapter(this, event,progressBar);
            recyclerView.setScrollContainer(false);
            recyclerView.setAdapter(adapter);
            if (questionsList!=null&&questionsList.size()>0){
                recyclerView.getAdapter().notifyDataSetChanged();
                placeholder.setVisibility(TextView.GONE);
            } else{
                placeholder.setVisibility(TextView.VISIBLE);
            }
        }

    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PLog.d("onActivityResult-  code: "+requestCode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, up included, acts as back.
        boolean handled = false;
        onBackPressed();
        handled = super.onOptionsItemSelected(item);
        return handled;
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // The reverse slide animation is set after back has started finishing the activity.
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }



}
