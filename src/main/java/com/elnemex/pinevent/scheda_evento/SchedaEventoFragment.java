/*
 * Concrete event-detail fragment. newInstance sets the event id and agenda flag. onCreateView
 * inflates the layout, binds the toolbar, tab and pager views into the fields of
 * SchedaEventoFragmentCommon, and then calls getDatiEventoFromEid. The tab fragments reach this
 * shared state through getParentFragment.
 */
package com.elnemex.pinevent.scheda_evento;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.R;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.Constants;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

/**
 * Event detail with its tabs, hosted by SchedaEventoActivity or, in single-event mode, by
 * MainActivity (which shows the menu icon instead of the back arrow).
 */
public class SchedaEventoFragment extends SchedaEventoFragmentCommon {

    /**
     * The values go straight into fields, not fragment arguments, so they are not restored when
     * the system rebuilds the fragment; SchedaEventoActivity sets eid again in that case.
     */
    public static SchedaEventoFragment newInstance(int eid, int agenda) {
        SchedaEventoFragment fragment = new SchedaEventoFragment();
        fragment.eid = eid;
        fragment.agenda = agenda;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_scheda_evento, container, false);

        title = (TextView) rootView.findViewById(R.id.title);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        buttonShareToolbar = (ImageButton) rootView.findViewById(R.id.buttonShareToolbar);
        buttonBookmarkToolbar = (ImageButton) rootView.findViewById(R.id.buttonBookmarkToolbar);
        pb = (RelativeLayout) rootView.findViewById(R.id.progress_bar);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        viewpager = (ViewPager) rootView.findViewById(R.id.pager);
        activity = (BaseActivity) getActivity();
        // Twitter login used by the follow check of the slides (showFollow, checkSessionAndFollow, MultiPDFFragment)
        twitterLoginButton = new TwitterLoginButton(getActivity(), null);
        if (getActivity() instanceof MainActivity)
            parent = Constants.parentOfSchedaEventoFragment.MAIN_ACTIVITY;

        // Called only after every view field, activity and parent have been set.
        getDatiEventoFromEid(true);
        return rootView;
    }
}
