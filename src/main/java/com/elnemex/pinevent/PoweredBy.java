/*
 * Shows the powered_by_view screen. It records the screen as current in the application, shows the
 * MainActivity toolbar with the powered_by title, and makes the place text open a Google Maps
 * search for the indirizzo string.
 */
package com.elnemex.pinevent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnemex.models.PinEventScreen;
import com.elnemex.utility.PLog;

/**
 * Fragment della schermata "Powered by"
 */
public class PoweredBy extends Fragment {
    
    /**
     * Public no-argument constructor that lets the framework recreate the fragment.
     */
    public PoweredBy(){}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.powered_by_view, container, false);
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.POWERED_BY);

        // Casts the host to MainActivity, so this fragment needs that activity as its host.
        MainActivity parent = (MainActivity) getActivity();
        parent.toolbar.setVisibility(View.VISIBLE);
        parent.title.setText(getString(R.string.powered_by));

        TextView place = (TextView) rootView.findViewById(R.id.place);
        place.setTextColor(getResources().getColor(R.color.pinevent_blue_accented));
        place.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PLog.d("click q=" + getString(R.string.indirizzo));
                // Targets the Google Maps app package only; if the fragment is detached or no
                // activity resolves the intent, the tap does nothing.
                Uri gmmIntentUri = Uri.parse("http://maps.google.com/?q=" + getString(R.string.indirizzo));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                if(getActivity() != null && mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
            }
        });

        return rootView;
    }
    
    /**
     * Stores menuNumberSelected in the arguments Bundle; onCreateView here does not read it.
     */
    public static Fragment newInstance(int menuNumberSelected) {
        Fragment fragment = new PoweredBy();
        Bundle args = new Bundle();
        args.putInt("", menuNumberSelected);
        fragment.setArguments(args);
        return fragment;
    }

}
