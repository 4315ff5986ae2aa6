/*
 * Final page of a poll, shown after the last question. InstantPoolingGet.next sets its fields
 * before adding it, and onCreateView reads them to set up the button: with isResultAvailable equal
 * to 0 the button returns to the event through the activity's back action, otherwise it asks
 * CommonFunctionsEvent.getResultPooling for the results using the event and the shared progress
 * bar. The host activity must be an InstantPoolingGet for the back action's cast to work.
 */
package com.elnemex.pinevent.scheda_evento.instant_pooling;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnemex.models.Event;
import com.elnemex.pinevent.R;
import com.elnemex.utility.CommonFunctionsEvent;

public class InstantPoolingEnd extends Fragment {

    int questionId;
    TextView titleView;
    View rootView;
    RelativeLayout progressBar;
    Button arrow;
    /**
     * 0 means results can't be shown, so the button only leads back to the event.
     */
    int isResultAvailable;
    Event event;
    /**
     * -1 means no colour was given; any other value is a colour resource id from the host
     * activity.
     */
    int colour = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(
                R.layout.end_instant_pooling, container, false);

        titleView = (TextView)rootView.findViewById(R.id.question);
        arrow = (Button)rootView.findViewById(R.id.arrow);
        // The host's value is fixed before this view is built, so the button's action never
        // changes while the page is shown.
        if(isResultAvailable==0){
            arrow.setText(getString(R.string.go_to_event));
            arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((InstantPoolingGet)getActivity()).onBackPressed();
                }
            });
        }else{
            arrow.setText(getString(R.string.go_to_result));
            arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonFunctionsEvent.getResultPooling(getActivity(),progressBar,event);
                }
            });
        }



        if(colour!=-1){
            try{
                // A colour id that can't be resolved is only printed, and the button keeps the
                // background from the layout.
                arrow.setBackgroundColor(getResources().getColor(colour));
            }catch(Exception e){
                e.printStackTrace();
            }
        }


        return rootView;
    }



}
