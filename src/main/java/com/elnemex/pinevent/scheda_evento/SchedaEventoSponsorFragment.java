/*
 * Shows the sponsors of the event held by the parent fragment in a list and opens a detail screen
 * when one is tapped. onCreateView builds the list and its adapter, and onStart fills the adapter
 * from the parent's event, so the list is reloaded every time the fragment starts. The parent
 * fragment must be a SchedaEventoFragmentCommon, or the cast in loadSponsors fails.
 */
package com.elnemex.pinevent.scheda_evento;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elnemex.adapters.SponsorListAdapter;
import com.elnemex.models.Sponsor;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.SponsorDetailActivity;

public class SchedaEventoSponsorFragment extends Fragment {
    /**
     * Created in onCreateView and null before it, which is why loadSponsors checks it.
     */
    private SponsorListAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // inflate del layout sponsor
        View fragmentView = inflater.inflate(R.layout.scheda_evento_sponsor, container, false);
        final ListView list = (ListView) fragmentView.findViewById(R.id.list_sponsor);
        //creo oggetto custom adapter che conterrà gli sponsor
        adapter = new SponsorListAdapter(getActivity());
        list.setAdapter(adapter);

        //quando viene cliccato un item avvio SponsorDetailActivity
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                Sponsor sponsor = (Sponsor)adapter.getItem(pos);
                // Positions the adapter returns no sponsor for are ignored rather than opening an
                // empty detail screen.
                if(sponsor!=null){
                    Intent intent = new Intent(getActivity(), SponsorDetailActivity.class);
                    // The detail screen reads the sponsor back from the "sponsor" extra.
                    intent.putExtra("sponsor", sponsor);
                    getActivity().startActivity(intent);
                }
            }
        });
        Log.d("onCreateView", "scheda evento sponsor");
        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onCreateView, so the adapter already exists here and the list is
        // refreshed on each return to the fragment.
        loadSponsors();
    }

    private void loadSponsors(){
        if(adapter!=null){
            SchedaEventoFragmentCommon parentFragment= ((SchedaEventoFragmentCommon)getParentFragment());
            // The sponsors are read from the parent's event on each call, so changes made to that
            // event show up on the next start.
            adapter.addSponsorsAndClean(parentFragment.event.getSponsors());
        }
    }
}
