/*
 * Info tab inside the event detail. On view creation it borrows the parent's progress overlay and
 * offers its own Twitter login button to the parent when the parent has none. It also adds one
 * child fragment into info_container. Bookmark refreshes, the mandatory check-in prompt and
 * activity results are passed on to that child, while the check-in itself is done by the parent.
 */
package com.elnemex.pinevent.scheda_evento;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elnemex.components.BlockAlert;
import com.elnemex.components.BlockItem;
import com.elnemex.pinevent.R;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

/**
 * Info tab of the event detail: hosts SchedaEventoInternalInfoFragment (internalFragment), which reads
 * the event and the shared views through this fragment.
 */
public class SchedaEventoExternalInfoFragment extends Fragment {

    SchedaEventoFragmentCommon parentFragment;
    SchedaEventoInternalInfoFragment internalFragment;
    RelativeLayout pb;
    TwitterLoginButton twitterButton;
    boolean pulsanteCheckinVisibile = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_scheda_evento_external_info, container, false);

        // getParentFragment must be a SchedaEventoFragmentCommon or the cast throws; the progress
        // overlay is taken from it, not inflated here.
        parentFragment = (SchedaEventoFragmentCommon) getParentFragment();
        pb = parentFragment.pb;
        twitterButton = (TwitterLoginButton) rootView.findViewById(R.id.twitter_login_button);
        // follow e slide usano il pulsante twitter della scheda: se non ne ha uno uso questo
        if (parentFragment.twitterLoginButton == null)
            parentFragment.twitterLoginButton = twitterButton;

        // The child is created and added only while this instance has none, so running
        // onCreateView again on the same instance does not add a second one.
        if (internalFragment == null) {
            internalFragment = new SchedaEventoInternalInfoFragment();
            getChildFragmentManager().beginTransaction().add(R.id.info_container, internalFragment).commit();
        }
        return rootView;
    }

    /**
     * Called before the child exists, it does nothing.
     */
    public void updateButtonBookmark() {
        if (internalFragment != null)
            internalFragment.updateButtonBookmark();
    }

    /**
     * The action needs a check-in first: asks for it and, if accepted, checks in.
     */
    public void alertDeviFareCheckin(final String checkinDa) {
        BlockAlert alert = new BlockAlert(getActivity());
        alert.setHeaderTitle(getString(R.string.checkin_));
        alert.setHeaderMessage(getString(R.string.checkin_obbligatorio));
        alert.add(0, getString(R.string.si), 0);
        alert.add(1, getString(R.string.no), 1);
        alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem item) {
                // Only item 0 (si) starts the check-in; the child's responseListenerCheckinV2 is
                // read at tap time and passed on as the reply listener.
                if (item.getItemId() == 0)
                    parentFragment.faiCheckin(checkinDa, internalFragment.responseListenerCheckinV2);
            }
        });
        alert.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Twitter login results go to this tab's button so its callback runs; request code 123
        // goes to the child; any other code stops here.
        if (requestCode == TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE && twitterButton != null)
            twitterButton.onActivityResult(requestCode, resultCode, data);
        else if (requestCode == 123 && internalFragment != null)
            internalFragment.onActivityResult(requestCode, resultCode, data);
    }
}
