/*
 * Shows the credits screen: it records the current screen, shows the host's toolbar with the
 * credits title, and makes the address text open that address in Google Maps when tapped.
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

public class About extends Fragment {
	@Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {

        final View rootView = inflater.inflate(R.layout.about_view, container, false);
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.CHI_SIAMO);

        // The host must be MainActivity, or this cast throws ClassCastException.
        MainActivity parent = (MainActivity) getActivity();
		parent.toolbar.setVisibility(View.VISIBLE);
		parent.title.setText(getString(R.string.credits));

        TextView tv = (TextView) rootView.findViewById(R.id.place);
        tv.setTextColor(getResources().getColor(R.color.pinevent_blue_accented));
        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PLog.d("click q=" + getString(R.string.about_address));
                    Uri gmmIntentUri = Uri.parse("http://maps.google.com/?q=" + getString(R.string.about_address));
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    // If the fragment has been detached or the Maps app cannot handle the intent,
                    // the tap does nothing.
                    if (getActivity() != null && mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(mapIntent);
                    }

            }
        });

 
        return rootView;
    }
 

    public static Fragment newInstance(int position) 
    {
        Fragment fragment = new About();
        Bundle args = new Bundle();
        // onCreateView never reads this argument.
        args.putInt("", position);
        fragment.setArguments(args);
        return fragment;
    }
}
