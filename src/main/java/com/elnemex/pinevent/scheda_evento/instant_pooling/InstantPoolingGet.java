/*
 * Walks the user through the questions of an instant poll one page at a time. The intent extras
 * give the poll JSON ("questions" array and "is_result_available"), the event id "eid" and the
 * event JSON "event". onCreate builds a progress strip with one segment per question and shows
 * question 0; next moves the shared index n on and shows either the next question or the
 * InstantPoolingEnd page, and instantPoolingPush sends one answer to poll.php. Each page gets its
 * data through fields set just before its fragment transaction is committed.
 */
package com.elnemex.pinevent.scheda_evento.instant_pooling;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.elnemex.models.Answer;
import com.elnemex.models.Event;
import com.elnemex.models.PinEventScreen;
import com.elnemex.models.Question;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstantPoolingGet extends BaseActivity {
    String eventId;
    Event event;
    /**
     * Parsed once in onCreate; every page and the strip are sized from its length.
     */
    JSONArray questions;
    TextView numberQuestion;
    LinearLayout indicator;
    /**
     * One segment per question, in the same order as the questions array.
     */
    List<TextView> indicatorTextView;
    RelativeLayout progressBar;
    /**
     * Copied from the poll JSON and passed on unchanged to the end page.
     */
    int isResultAvailable;
    /**
     * Holds a colour resource id, used both as a background resource and passed to the pages.
     */
    int colour = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // null: the question pages are not restored after a rotation (they keep their question in
        // fields only setContent sets); setContent adds the page again.
        super.onCreate(null);
        setContentView(R.layout.instant_pooling);
        progressBar = (RelativeLayout) findViewById(R.id.progress_bar);
        numberQuestion = (TextView) findViewById(R.id.number_question);
        indicator = (LinearLayout) findViewById(R.id.indicator);

        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.INSTANT_POOLING);
        // The activity must be started with extras; "poll" holds the poll as a JSON string.
        String pollString = getIntent().getExtras().getString("poll");
        // May be null when the extra is absent; it is sent as "eid" with each answer.
        eventId =  getIntent().getExtras().getString("eid",null);
        PLog.d("eventId: "+ eventId);

        Gson gson = new Gson();
        String eventString = getIntent().getExtras().getString("event");
        event= gson.fromJson(eventString, Event.class);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (event != null) {
                CommonFunctionsEvent.setColourHeader(toolbar, this, event.type, null);
                CommonFunctions.analyticsSendEvent("Evento", "Mostra Poll", event.name, this);
            }
        }
        // The "event" extra must decode to an event here, since its type is read without the check
        // above.
        colour = CommonFunctionsEvent.getColourPrimary(event.type);


        JSONObject poll = JSONParser.getObject(pollString);
        questions = JSONParser.getArray(poll,"questions");
        isResultAvailable = JSONParser.getInt(poll,"is_result_available");
        PLog.d("isResultAvailable: "+isResultAvailable);
        PLog.d("questionsString: "+questions);
        indicatorTextView = new ArrayList<>();
        // The weight sum equals the question count and each segment has weight 1, so each takes an
        // equal share: with 4 questions each segment is a quarter of the strip.
        indicator.setWeightSum(questions.length());
        for(int i=0;i<questions.length();i++){
            TextView tv = new TextView(this);
            // Segments start in the neutral colour and turn to the event colour as their question
            // is reached.
            tv.setBackgroundResource(R.color.background_chat);
            tv.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            indicatorTextView.add(tv);
            indicator.addView(tv);
        }
        // n is still 0 here, as the field is set when the object is built, so the first question
        // is shown.
        setContent(n);

    }

    /**
     * Index of the question on screen; next increments it, and setContent takes it as an argument.
     */
    int n = 0;
    private void setContent(int n){
        // With no event or no questions no page is built; the empty case is handled below.
        if(event!=null && questions.length()!=0){
            try{
                Gson gson = new Gson();
                Question question = gson.fromJson(questions.get(n).toString(), Question.class);
                // The counter is 1-based: n = 0 with 5 questions shows question 1 of 5.
                numberQuestion.setText(String.format(getString(R.string.question_number),(n+1),(questions.length())));
                // Earlier segments keep their colour, so the strip shows every question reached so
                // far.
                indicatorTextView.get(n).setBackgroundResource(colour);
                // Type 0 is a choice question limited by max_answers, type 1 an open question; any
                // other type only updates the counter and leaves the previous page in place.
                if(question.getType()==0){
                    OneChooseQuestion newFragment = new OneChooseQuestion();
                    newFragment.title = question.getDescription();
                    newFragment.questionId = question.getQuestion_id();
                    newFragment.answers = question.getAnswers();
                    newFragment.mandatory = question.getMandatory();
                    newFragment.colour = colour;
                    newFragment.maxNumberAnswer = question.getMax_answers();
                    // replace swaps out the previous page, so only one question page is ever in
                    // the container.
                    getFragmentManager().beginTransaction().replace(R.id.fragment_place, newFragment, "one_choose").commit();
                } else if(question.getType()==1){
                    OpenQuestion  newFragment = new OpenQuestion();
                    newFragment.title = question.getDescription();
                    newFragment.questionId = question.getQuestion_id();
                    newFragment.colour = colour;
                    newFragment.mandatory = question.getMandatory();
                    getFragmentManager().beginTransaction().replace(R.id.fragment_place, newFragment, "open").commit();
                }
            }catch (JSONException e){
                e.printStackTrace();
            }

        }

        // An empty poll is announced and the screen is closed right away.
        if(questions.length()==0){
            Toast.makeText(this,getString(R.string.nessun_poll),Toast.LENGTH_LONG).show();
            onBackPressed();
        }

    }
    public void next(){
        // With 3 questions, the first two calls show questions 2 and 3, and the third makes n 3,
        // which shows the end page.
        n++;
        if(n<questions.length()){
            setContent(n);
        }else{
            Toast.makeText(this,getString(R.string.fine_poll),Toast.LENGTH_LONG).show();
            numberQuestion.setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);
            // The end page's fields must be set before the commit, because its onCreateView reads
            // them to choose the button's action.
            InstantPoolingEnd newFragment = new InstantPoolingEnd();
            newFragment.event = event;
            newFragment.isResultAvailable = isResultAvailable;
            newFragment.colour = colour;
            newFragment.progressBar = progressBar;
            getFragmentManager().beginTransaction().replace(R.id.fragment_place, newFragment, "fine").commit();
        }
    }

    public void instantPoolingPush(int questionId,List<Answer> myAnswer,String descriptionOpenQuestion, int typeQuestion){
        if(progressBar!=null)
            progressBar.setVisibility(View.VISIBLE);
        String desc="";
        // Only open questions send their text, URL-encoded as UTF-8; for other types the
        // description stays empty.
        if(typeQuestion==1){
            try {
                desc = URLEncoder.encode(descriptionOpenQuestion,"utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Answer ids are joined with commas: ids 4, 7 and 9 give "4,7,9", an empty list gives "",
        // and a null list gives "0".
        String answerString = "";
        if(myAnswer!=null){
            for(int i=0;i<myAnswer.size();i++){
                PLog.d("myAnswer: "+myAnswer.get(i).getAnswer_id());
                if(answerString.equals("")){
                    answerString = ""+myAnswer.get(i).getAnswer_id();
                }else{
                    answerString = answerString+","+myAnswer.get(i).getAnswer_id();
                }

            }
        }else{
            answerString="0";
        }


        HashMap<String,String> params = new HashMap<String,String>();
        // The user id here comes from the stored preferences, alongside the stored token.
        params.put("uid", PreferencesManager.getSharePreferenceUid(this));
        params.put("token", PreferencesManager.getSharePreferenceToken(this));
        params.put("eid", eventId);
        params.put("action","push");
        params.put("question_id",""+questionId);
        params.put("answer_id",answerString);
        params.put("description",desc);

        Response.Listener<String> responseListenerCheck = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The reply body is only logged; it isn't parsed, and the page flow doesn't wait
                // on it.
                if(progressBar!=null)
                    progressBar.setVisibility(View.GONE);
                PLog.d("responseListenerPushPolloing:  "+response);

                if(PineventApplication.getInstance()!=null){
                    // The analytics event is sent only when a session with a mail address exists.
                    if(PineventApplication.getInstance().getSession()!=null && PineventApplication.getInstance().getSession().getMail()!=null){
                        if(PineventApplication.getInstance()!=null && PineventApplication.getInstance().getSession()!=null && PineventApplication.getInstance().getSession().getMail()!=null)
                            CommonFunctions.firebaseAnalyticsSendEvent(PineventApplication.getInstance().getSession().getId(),PineventApplication.getInstance().getSession().getMail(),null,"INSTANT_POLLING",getBaseContext());
                    }
                }

            }

        };

        Response.ErrorListener errorListenerLoginCheck = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(progressBar!=null)
                    progressBar.setVisibility(View.GONE);
                // Failures are only reported; the user isn't told and the poll carries on.
                PLog.sendException(new RuntimeException("Errore listener pooling: " + error.toString() + " --- "+error.getMessage()));

            }
        };


        try{
            CommonFunctions.getRequest("poll.php",responseListenerCheck,errorListenerLoginCheck,params,true,this);
        }catch (Exception e){
            PLog.sendException(e);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    // metodo per il primo MENU
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu item, including the up arrow, leaves the poll as the back button does.
        onBackPressed();

        return super.onOptionsItemSelected(item);

    }
}
