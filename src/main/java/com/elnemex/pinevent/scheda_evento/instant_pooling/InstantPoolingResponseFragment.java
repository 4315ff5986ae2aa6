/*
 * Shows the results of one poll question: its title, an optional vote count and one row per
 * answer. The containing activity's adapter sets its fields before the view is built. For a choice
 * question, each row has a percentage box and a bar whose weight is the answer's share of counter.
 * For an open-answer question, each row shows only the answer text after a dash. Each row gets its
 * own random light colour.
 */
package com.elnemex.pinevent.scheda_evento.instant_pooling;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnemex.models.Answer;
import com.elnemex.models.Question;
import com.elnemex.pinevent.R;
import com.elnemex.utility.PLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class InstantPoolingResponseFragment extends Fragment {
    TextView titleView, counterTextView,counterLine;
    LinearLayout options;
    /**
     * Gathers the answer text views in display order, one per row.
     */
    List<TextView> responseList= new ArrayList<TextView>();
    String title;
    Question question;
    List<Answer> answers;
    int colour = Color.WHITE;
    /**
     * The question's total vote count, set by the adapter; it is the denominator for each answer's
     * percentage and stays -1 until it is set.
     */
    int counter=-1;
    int showNumberResponse = 0;
    /**
     * Type codes compared with question.getType(): 1 is an open answer and 0 is a single choice.
     * Any other value is counted by the size of the answer list and still shows the percentage
     * box.
     */
    final int RISPOSTA_APERTA = 1;
    final int SCELTA_SINGOLA = 0;
    final Random mRandom = new Random (System.currentTimeMillis ());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.response_question, container, false);
        titleView = ((TextView) rootView.findViewById(R.id.question));
        counterTextView= ((TextView) rootView.findViewById(R.id.counter));
        counterLine = ((TextView) rootView.findViewById(R.id.counter_line));
        options = ((LinearLayout) rootView.findViewById(R.id.options));

        //single choice takes the number from the question, otherwise from the size of the answer array
        if(question.getType()==SCELTA_SINGOLA){
            counterTextView.setText(String.format(getString(R.string.voti), counter));
        }else if(answers != null){
            counterTextView.setText(String.format(getString(R.string.voti), answers.size()));
        }
        // Only a value of exactly 1 shows the count and its line.
        if(showNumberResponse==1){
            counterTextView.setVisibility(View.VISIBLE);
            counterLine.setVisibility(View.VISIBLE);
        }else{
            counterTextView.setVisibility(View.GONE);
            counterLine.setVisibility(View.GONE);
        }


        titleView.setText(title);
        PLog.d(getActivity(), "title: " + title);
        if (answers != null) {
            for (int i = 0; i < answers.size(); i++) {
                Answer answer= answers.get(i);
                // This local shadows the colour field, so the rows use their own random colours
                // and not the event colour.
                int colour = generateRandomColor();
                LinearLayout ll= new LinearLayout(getActivity());
                ll.setOrientation(LinearLayout.HORIZONTAL);

                //rate of reply
                TextView rateTextView = new TextView(getActivity());
                // The percentage box has a fixed width of 200 px, and the 5 px right margin
                // separates it from the bar.
                LinearLayout.LayoutParams lp =new LinearLayout.LayoutParams(200,LinearLayout.LayoutParams.MATCH_PARENT);
                lp.setMargins(0,0,5,0);
                rateTextView.setLayoutParams(lp);
                rateTextView.setBackgroundColor(colour);
               float rateValue=setRate(answer);
               // The percentage is rounded to one decimal, so 1 vote out of 3 shows "33.3%". The
               // default locale decides the decimal separator.
               String s = String.format("%.1f", rateValue);
                rateTextView.setText(s+"%");
                PLog.d(getActivity(),"rate:" +rateValue);
                //the histogram
                RelativeLayout histogramContainer=  new RelativeLayout(getActivity());
                histogramContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
                LinearLayout histLL= new LinearLayout(getActivity());
                histLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
                // With a weight sum of 100, the bar's weight equals its percentage; at 25% the bar
                // fills a quarter of the row.
                histLL.setWeightSum(100); //100 is 100 %
                TextView histogram=  new TextView(getActivity());
                histogram.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT,rateValue));
                histogram.setBackgroundColor(colour);
                histLL.addView(histogram);


                //answer
                TextView rb=  new TextView(getActivity());
                // The answer text sits on top of the bar in the same RelativeLayout, and its
                // transparent background lets the bar show through.
                rb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
                rb.setBackgroundResource(R.color.pinevent_transparent);
                if(answer.getDescription() !=null){
                    if(question.getType()==SCELTA_SINGOLA){
                        rb.setText(answer.getDescription().trim());
                    }else{
                        rb.setText("- "+answer.getDescription().trim()); //OPEN QUESTION
                    }
                }
                PLog.d("question.getType(): "+question.getType());
                // Open answers have no share of the votes, so their percentage box is hidden.
                if(question.getType()==RISPOSTA_APERTA){
                    rateTextView.setVisibility(View.GONE);
                }else{
                    rateTextView.setVisibility(View.VISIBLE);
                }
                histogramContainer.addView(histLL);
                histogramContainer.addView(rb);
                // The 10 px top and bottom margins space the rows apart.
                LinearLayout.LayoutParams layoutParams  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0,10,0,10);
                rateTextView.setPadding(10,15,10,15);
                rb.setPadding(10, 15, 10, 15);
                ll.setLayoutParams(layoutParams);
                ll.addView(rateTextView);
                ll.addView(histogramContainer);
                options.addView(ll);
                responseList.add(rb);

            }
        }
        return rootView;
    }

    /**
     * Each channel is the average of white's 255 and a random value from 0 to 255. Every channel
     * therefore falls between 127 and 255 (random 0 gives 127, random 255 gives 255), which gives
     * a light tint behind dark text.
     */
    public int generateRandomColor(){
       // mix a random color with white
        int baseColor = Color.WHITE;

        int baseRed = Color.red(baseColor);
        int baseGreen = Color.green(baseColor);
        int baseBlue = Color.blue(baseColor);

        int red = (baseRed + mRandom.nextInt(256)) / 2;
        int green = (baseGreen + mRandom.nextInt(256)) / 2;
        int blue = (baseBlue + mRandom.nextInt(256)) / 2;
        int color = Color.rgb (red, green, blue);

        return color;

    }


    /**
     * Returns the answer's share of counter as a percentage; for example, 3 votes out of 12 give
     * 25.0. An answer with no votes takes the second branch and gets 0 without a division.
     */
    private float setRate(Answer answer){
        float rateValue;
        int respCounter= answer.getCounter();
        PLog.d(getActivity(), "contatori: " + respCounter+" - "+counter);
        if(respCounter!=0){
            rateValue= ((float)(respCounter*100)/counter);
        }else{
            rateValue= ((float)respCounter*100);
        }

        return rateValue;
    }
}
