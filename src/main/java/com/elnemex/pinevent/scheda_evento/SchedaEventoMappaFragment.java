/*
 * Shows an event card in a sliding-up panel that sits over a map. onCreateView binds the layout
 * and, depending on login state, either shows a placeholder or loads the preselected event. It
 * then embeds a PineventMapFragment in container_map and sets a toolbar built in code as the
 * host's action bar. The map fragment is handed this fragment; setEventAndFillScheda takes a
 * chosen event, raises the panel, hides that toolbar and reloads the event data. The inherited
 * event and eid fields carry the current event between these steps, and the panel listener swaps
 * the title as the card opens and closes.
 */
package com.elnemex.pinevent.scheda_evento;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.elnemex.models.Event;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.PineventMapFragment;
import com.elnemex.pinevent.R;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.PLog;
import com.elnemex.utility.Utils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * Fragment per la scheda evento
 */
public class SchedaEventoMappaFragment extends SchedaEventoFragmentCommon implements ObservableScrollViewCallbacks {

    /**
     * This instance's own views, set by each onCreateView.
     */
    LinearLayout dragView;
    /**
     * Sliding panel that holds the event card; its height is 0 while no event is chosen and 70dp
     * once one is set.
     */
    SlidingUpPanelLayout mLayout;
    FrameLayout containerMap;
    /**
     * Pixel height of the parallax image, read in onCreateView and used as the denominator of the
     * scroll ratio in onScrollChanged.
     */
    private int mParallaxImageHeight;
    /**
     * Toolbar created in code and installed as the action bar; it is hidden once an event is
     * chosen.
     */
    Toolbar toolbarMappaGenerale;
    RelativeLayout parentLayout;
    TextView placeholder;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.scheda_evento_container_mappa, container, false);

        // title, toolbar, the share and bookmark buttons, pb, tabLayout and viewpager are
        // inherited fields, so they must be bound here before the panel listener or
        // setEventAndFillScheda write to title.
        parentLayout = (RelativeLayout) rootView.findViewById(R.id.parent_layout);
        title = (TextView) rootView.findViewById(R.id.title);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        buttonShareToolbar = (ImageButton) rootView.findViewById(R.id.buttonShareToolbar);
        buttonBookmarkToolbar = (ImageButton) rootView.findViewById(R.id.buttonBookmarkToolbar);
        mParallaxImageHeight = getResources().getDimensionPixelSize(R.dimen.parallax_image_height);
        pb = (RelativeLayout) rootView.findViewById(R.id.progress_bar_mappa);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        viewpager = (ViewPager) rootView.findViewById(R.id.pager);
        placeholder = (TextView) rootView.findViewById(R.id.placeholder);
        containerMap = (FrameLayout) rootView.findViewById(R.id.container_map);
        dragView = (LinearLayout) rootView.findViewById(R.id.dragView);
        mLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);


        if (mLayout != null) {
            // An expanded panel clears the title and a collapsed one restores the event name, so
            // the name appears in the header only while the card is folded.
            mLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                    PLog.d("onPanelSlide, offset " + slideOffset);
                }

                @Override
                public void onPanelExpanded(View panel) {
                    PLog.d("onPanelExpanded");
                    title.setText("");
                }

                @Override
                public void onPanelCollapsed(View panel) {
                    PLog.d("onPanelCollapsed");
                    // With no event chosen yet, the title is left as it is.
                    if (event != null)
                        title.setText(event.name);
                }

                @Override
                public void onPanelAnchored(View panel) {
                    PLog.d("onPanelAnchored");
                }

                @Override
                public void onPanelHidden(View panel) {
                    PLog.d("onPanelHidden");
                }
            });
        }


        // With no session and no skip-login option, only the placeholder message is shown and no
        // event is loaded.
        if (!PineventApplication.getInstance().getSession().isLogged() && !PineventApplication.getInstance().isPossibleSkipLogin()) {
            placeholder.setVisibility(View.VISIBLE);
            placeholder.setText(getString(R.string.devi_essere_loggato));
        } else {
            // eid 0 means there is no preselected event, so the card waits for
            // setEventAndFillScheda.
            if (eid != 0) {
                event = (CommonFunctionsEvent.fromEidToPinEventMarker(eid, getActivity()));
                PLog.d("evento: " + event);
                getDatiEventoFromEid(true);

            }
            placeholder.setVisibility(View.GONE);

        }



        if (containerMap != null){
            // The host must be an AppCompatActivity; the map fragment receives this fragment and
            // the activity's root view.
            PineventMapFragment pmf = PineventMapFragment.newInstance((AppCompatActivity) getActivity(),
                    SchedaEventoMappaFragment.this, null, getActivity().getWindow().getDecorView().getRootView());
            Utils.replaceMainFragment(SchedaEventoMappaFragment.this, pmf, R.id.container_map);

            toolbarMappaGenerale = new Toolbar(getActivity());

            // Stays 0 if the theme does not resolve actionBarSize, which gives a zero-height
            // toolbar.
            int actionBarHeight = 0;
            TypedValue tv = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
            }

            toolbarMappaGenerale.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, actionBarHeight));
            toolbarMappaGenerale.setBackgroundColor(getResources().getColor(R.color.pinevent_blue));

            // Added last to parentLayout, so it is drawn above the views inflated earlier.
            parentLayout.addView(toolbarMappaGenerale);

            if (toolbarMappaGenerale != null) {
                // The host is cast to MappaActivity, so outside that activity this throws
                // ClassCastException.
                toolbarMappaGenerale.setTitle("");
                ((MappaActivity) getActivity()).setSupportActionBar(toolbarMappaGenerale);
                ((MappaActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                toolbarMappaGenerale.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
            }

        }

        return rootView;
    }

    /**
     * This is not a Fragment callback, so the activity must forward it. Height 0 hides the panel
     * until setEventAndFillScheda raises it; once an event is chosen the panel stays as it is.
     */
    public void onWindowFocusChanged(boolean hasFocus)
    {
        if (mLayout != null && event == null){
            mLayout.setPanelHeight(0);
        }

    }

    @Override public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        getResources().getColor(R.color.pinevent_blue);
        // With mParallaxImageHeight 300 and scrollY 150, the ratio is 1 - 150/300 = 0.5; any
        // scrollY of 300 or more gives 1, and scrollY 0 gives 0.
        float scrollRatio = 1.0F - (float) Math.max(0, mParallaxImageHeight - scrollY) / mParallaxImageHeight;
    }

    public void setEventAndFillScheda(Event e) {
        if (e != null){
            event = e;
            // Keeps eid matching the newly chosen event before the data reload.
            eid = event.id;
            title.setText(event.name);
            // Lifts the panel from the height 0 set in onWindowFocusChanged so the card shows 70dp
            // at the bottom.
            mLayout.setPanelHeight(dpToPx(70));
            PLog.d("dragView: " + dragView);
            if (toolbarMappaGenerale != null) {
                toolbarMappaGenerale.setVisibility(View.GONE);
            }
            getDatiEventoFromEid(true);
        }


    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Scales by the screen's physical horizontal dpi over 160, not by the density bucket; for
        // example, xdpi 320 turns 70dp into 140px.
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }


    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }

}
