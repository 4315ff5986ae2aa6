/*
 * A fragment that asks one choice question and sends the chosen answers to the hosting activity,
 * which must be an InstantPoolingGet. The caller sets the title, the answers, the question id, the
 * answer limit, the colour and the mandatory flag before the view is created. Each answer becomes
 * a RadioButton, and its click handler records selections in myAnswer. The arrow button then
 * passes that list to instantPoolingPush with type 0 and calls next() to move on.
 */
package com.elnemex.pinevent.scheda_evento.instant_pooling;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elnemex.models.Answer;
import com.elnemex.pinevent.R;
import com.elnemex.utility.PLog;

import java.util.ArrayList;
import java.util.List;

public class OneChooseQuestion extends Fragment {
    TextView titleView;
    LinearLayout options;
    Button arrow;
    /**
     * A value of 1 allows one selection and a value above 1 allows up to that many. With 0 or less
     * no click handler is attached, so taps are never recorded.
     */
    int maxNumberAnswer = 1;
    String title;
    List<Answer> answers;
    int questionId;
    /**
     * The selected answers; this same list is passed on when the answer is sent.
     */
    List<Answer> myAnswer = new ArrayList<Answer>();
    List<RadioButton> radioButtons= new ArrayList<RadioButton>();
    int colour = Color.WHITE;
    int mandatory =1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.one_choose_question, container, false);

        titleView= (TextView) rootView.findViewById(R.id.question);
        arrow= (Button) rootView.findViewById(R.id.arrow);

        // Colour is a resource id and is resolved with getColor; the default white keeps the
        // layout's own arrow background.
        if(colour!=Color.WHITE){
            arrow.setBackgroundColor(getResources().getColor(colour));
        }

        // On a mandatory question the arrow stays hidden until an option is tapped, so nothing
        // can be submitted before then; an optional one can be sent with no choice.
        arrow.setVisibility(mandatory == 1 ? View.GONE : View.VISIBLE);
        options= ((LinearLayout) rootView.findViewById(R.id.options));
        titleView.setText(title);

        // Requires answers to be set; the buttons are added in the same order as the answers, so
        // index i refers to the same answer in both lists.
        for (int i = 0; i < answers.size(); i++) {
            final Answer answer= answers.get(i);
            final RadioButton rb;
            rb=  new RadioButton(getActivity());
            rb.setText(answer.getDescription());
            rb.setChecked(false);
            final int finalI = i;
            // The buttons are not in a RadioGroup, so they do not exclude each other by
            // themselves; the handlers below enforce the limit.
            if(maxNumberAnswer==1) {

                rb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        arrow.setVisibility(View.VISIBLE);
                        // The check stops a repeated tap on the same button from adding its answer
                        // twice.
                        if (!myAnswer.contains(answer)) {
                            myAnswer.add(answer);
                        }
                        //uncheck and drop every other answer
                        for (int j = 0; j< radioButtons.size(); j++) {
                            if (j != finalI) {
                                radioButtons.get(j).setChecked(false);
                                myAnswer.remove(answers.get(j));
                            }
                        }
                    }
                });
            }else if(maxNumberAnswer >1){
                rb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        arrow.setVisibility(View.VISIBLE);
                        PLog.d("checked: "+rb.isChecked());
                        // A tap on a selected answer removes it. A tap on a new answer adds it
                        // while fewer than the limit are chosen. A tap once the limit is reached
                        // is undone, because the RadioButton has already checked itself. For
                        // example, with a limit of 2 and A and B chosen, a tap on C leaves C
                        // unchecked.
                        if(myAnswer.contains(answer)){
                            myAnswer.remove(answer);
                            rb.setChecked(false);
                        }else if(myAnswer.size()<maxNumberAnswer){
                            myAnswer.add(answer);
                            rb.setChecked(true);
                        }else{
                                rb.setChecked(false);
                        }
                    }
                });

            }
            options.addView(rb);
            radioButtons.add(rb);

        }
        // On a mandatory question an empty selection only shows the snackbar; an optional one is
        // sent even when the list is empty.
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mandatory==1){
                    if(myAnswer !=null && myAnswer.size()>0) {
                        ((InstantPoolingGet) getActivity()).instantPoolingPush(questionId, myAnswer, null, 0);
                        ((InstantPoolingGet) getActivity()).next();
                    }else{
                        Snackbar.make(rootView, getString(R.string.sondaggio_response_miss),Snackbar.LENGTH_LONG).show();
                    }
                }else{
                    ((InstantPoolingGet) getActivity()).instantPoolingPush(questionId, myAnswer, null, 0);
                    ((InstantPoolingGet) getActivity()).next();
                }

            }
        });

        return rootView;
    }
}
