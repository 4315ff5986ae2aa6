/*
 * A fragment that asks one free-text question inside an InstantPoolingGet host, which it casts to.
 * The arrow button checks the text when the question is mandatory, then calls next(). next() sends
 * the trimmed text with type 1 and moves the host to the following question.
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
import android.widget.EditText;
import android.widget.TextView;

import com.elnemex.pinevent.R;

public class OpenQuestion  extends Fragment {
    TextView titleView;
    Button arrow;
    String title;
    int questionId;
    EditText response;
    int colour = Color.WHITE;
    View rootView;
    /**
     * A value of 1 requires non-blank text before sending; any other value lets empty text
     * through.
     */
    int mandatory = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.open_question, container, false);

        titleView= (TextView) rootView.findViewById(R.id.question);
        arrow= (Button) rootView.findViewById(R.id.arrow);
        response= (EditText) rootView.findViewById(R.id.edit_text_response);

        titleView.setText(title);

        // Colour is a colour resource id; if it cannot be resolved, the exception is caught and
        // the arrow keeps its layout background.
        if(colour!=Color.WHITE){
            try{
                arrow.setBackgroundColor(getResources().getColor(colour));
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        //submit a response
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mandatory==1){
                    // The check uses the trimmed text, as next() sends it, so input of only spaces
                    // counts as no answer.
                    if (response !=null && response.getText() !=null && !response.getText().toString().trim().equals("")) {
                             next();
                    }else{
                        Snackbar.make(rootView, getString(R.string.sondaggio_response_miss),Snackbar.LENGTH_LONG).show();
                    }
                }else{
                    next();
                }

            }
        });
        return rootView;
    }

    /**
     * Sends a null answer list and the trimmed text under type code 1. For an optional question
     * left empty, it sends an empty string.
     */
    public void next(){
        ((InstantPoolingGet) getActivity()).instantPoolingPush(questionId, null,response.getText().toString().trim(), 1);
        ((InstantPoolingGet) getActivity()).next();
    }
}
