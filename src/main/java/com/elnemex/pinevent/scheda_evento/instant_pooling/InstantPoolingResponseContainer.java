/*
 * Shows the results of a poll as swipeable pages, one per question, above a row of indicator cells
 * and a "question n of m" label. onCreate reads the poll JSON, the event, the event id and the
 * show-count flag from the intent extras. It colours the toolbar, builds one indicator cell per
 * question and attaches a SectionPagerAdapter. That adapter turns each question's JSON into a
 * Question and hands it to an InstantPoolingResponseFragment through the fragment's fields. The
 * adapter reads the shared questions, colour and showNumberResponse fields, so onCreate sets all
 * three before calling setAdapter. A page listener keeps the label and the indicator row in step
 * with the visible page.
 */
package com.elnemex.pinevent.scheda_evento.instant_pooling;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elnemex.models.Event;
import com.elnemex.models.PinEventScreen;
import com.elnemex.models.Question;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.Constants;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class InstantPoolingResponseContainer extends AppCompatActivity {
    RelativeLayout progressBar;
    TextView numberQuestion;
    /**
     * Holds the raw question objects; each one is turned into a Question only when the adapter
     * builds its page.
     */
    JSONArray questions; //array of class Question
    List<TextView> indicatorTextView;
    LinearLayout indicator;
    int n = 0;
    /**
     * Starts as white and is replaced by the event type's primary colour in onCreate; it is passed
     * to setBackgroundResource, so it is read as a colour resource id.
     */
    int colour = Color.WHITE;
    Event event;
    String eventId;

    /**
     * 1 makes each result page show its vote count; any other value hides it. The value is copied
     * into every page the adapter builds.
     */
    int showNumberResponse = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // null: the result pages are not restored after a rotation (they keep their question in
        // fields only the adapter sets); the adapter builds them again from the intent.
        super.onCreate(null);

        setContentView(R.layout.activity_response_pooling);
        progressBar = (RelativeLayout) findViewById(R.id.progress_bar);
        numberQuestion = (TextView) findViewById(R.id.number_question);
        indicator = (LinearLayout) findViewById(R.id.indicator);

        //set the current screen
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.INSTANT_POOLING);

        ///dati in entrata
        String pollString = getIntent().getExtras().getString("poll");
        // Null when the extra is absent; it is only logged here.
        eventId = getIntent().getExtras().getString("eid", null);
        PLog.d("eventId: " + eventId);
        Gson gson = new Gson();
        String eventString = getIntent().getExtras().getString("event");
        event = gson.fromJson(eventString, Event.class);
        // getInt returns 0 when the extra is missing, so the counts are hidden by default.
        showNumberResponse = getIntent().getExtras().getInt("show_number_response");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.poll_results));
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (event != null) {
                // The header takes the event type's colour only in multi-event mode; otherwise it
                // keeps its layout colour.
                if (PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.MULTI_EVENTS) {
                    CommonFunctionsEvent.setColourHeader(toolbar, this, event.type, null);
                }

                CommonFunctions.analyticsSendEvent("Evento", "Mostra Risultati Poll", event.name, this);
            }
        }
                // This colour marks the current and passed indicator cells and tints each result
                // page.
                colour = CommonFunctionsEvent.getColourPrimary(event.type);

        // The questions come from the "questions" key of the poll object.
        questions = JSONParser.getArray(JSONParser.getObject(pollString), "questions");
        PLog.d("questionsString: " + questions);

        indicatorTextView = new ArrayList<>();
        //one indicator cell per question
        indicator.setWeightSum(questions.length());
        // Each cell has weight 1.0 against a weight sum equal to the question count, so the cells
        // share the width equally; with 4 questions each cell takes a quarter.
        for (int i = 0; i < questions.length(); i++) {
            TextView tv = new TextView(this);
            tv.setBackgroundResource(R.color.background_chat);
            tv.setLayoutParams(new TableLayout.LayoutParams
                    (TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            indicatorTextView.add(tv);
            indicator.addView(tv);
        }
        // The pager opens on page 0, so the label starts at question 1.
        numberQuestion.setText(String.format(getString(R.string.question_number),
                1,
                questions.length()));
        // The guard leaves the row empty when the poll has no questions.
        if (indicatorTextView != null && indicatorTextView.size() != 0) {
            indicatorTextView.get(0)
                    .setBackgroundResource(colour);
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter reads the questions, colour and showNumberResponse fields, so they must be
        // set before this point.
        SectionPagerAdapter adapter = new SectionPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int pageNumber) {
                PLog.d(InstantPoolingResponseContainer.this, "onPageSelected: " + pageNumber);
                numberQuestion.setText(String.format(getString(R.string.question_number),
                        pageNumber + 1,
                        questions.length()));
                // Cells before pageNumber keep the colour they already have, and later cells are
                // reset. Swiping forward therefore fills the row like a progress bar, and swiping
                // back clears it. For example, with 5 questions, going from page 3 to page 1
                // colours cell 1 and resets cells 2 to 4.
                indicatorTextView.get(pageNumber).setBackgroundResource(colour);

                //reset the color of the following indicators
                for (int i = pageNumber + 1; i < questions.length(); i++) {
                    indicatorTextView.get(i)
                            .setBackgroundResource(R.color.background_chat);
                }

            }

            public void onPageScrolled(int pageNumber, float offset, int offsetPixels) {

            }

            public void onPageScrollStateChanged(int pageNumber) {

            }
        });

    }

    /**
     * Supplies one result page per question, in the order of the questions array.
     */
    public class SectionPagerAdapter extends FragmentPagerAdapter {

        public SectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Question question = null;
            Gson gson = new Gson();
            try {
                question = gson.fromJson(questions.get(position).toString(), Question.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            PLog.d(InstantPoolingResponseContainer.this, "getItem: " + position);
            InstantPoolingResponseFragment newFragment = new InstantPoolingResponseFragment();
            newFragment.title = question.getDescription();
            newFragment.counter = question.getCounter();
            newFragment.showNumberResponse = showNumberResponse;
            newFragment.question = question;
            newFragment.answers = question.getAnswers();
            newFragment.colour = colour;
            return newFragment;

        }

        @Override
        public int getCount() {
            // The page count and the indicator count both come from the same array, so every page
            // index has a matching indicator cell.
            return questions.length();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The pages have no titles.
            return "";
        }
    }


    //menu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the toolbar's up arrow, acts as the back button.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
