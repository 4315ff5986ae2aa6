/*
 * Shows the tutorial as a swipeable image pager with a circle page indicator. It hides the host's
 * toolbar and records that the tutorial has been shown as soon as the view is built. A button
 * fades in when the page at index 3 is selected and fades out on any other page. Pressing the
 * button shows a progress overlay and passes it to the host's logoutAndStart.
 */
package com.elnemex.pinevent;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.elnemex.adapters.ImagePagerAdapter;
import com.elnemex.models.PinEventScreen;
import com.elnemex.utility.AnimationFactory;
import com.elnemex.utility.PreferencesManager;

import me.relex.circleindicator.CircleIndicator;

public class TutorialFragment extends Fragment {
    Activity context;
    Button button;
    RelativeLayout progressBar;

    public TutorialFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, whereas onCreateView sets the screen only when the view is built.
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.TUTORIAL);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.tutorial_view, container, false);

        context = getActivity();

        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.TUTORIAL);

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        button = (Button) rootView.findViewById(R.id.gotoLoginButton);
        progressBar = (RelativeLayout) rootView.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
        ImagePagerAdapter tutorialFragmentAdapter = new ImagePagerAdapter(context);
        viewPager.setAdapter(tutorialFragmentAdapter);
        RelativeLayout view_pager_container = (RelativeLayout) rootView.findViewById(R.id.view_pager_container);
        view_pager_container.setVisibility(View.VISIBLE);
        CircleIndicator titleIndicator = (CircleIndicator) rootView.findViewById(R.id.titles);
        titleIndicator.setViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Il pulsante compare solo sull'ultima pagina
                if (position == 3) {
                    // Because of these visibility checks, the fade-in runs only from GONE and the
                    // fade-out only from VISIBLE, so selecting pages of the same kind again does
                    // not replay an animation.
                    if (button.getVisibility() == View.GONE)
                        AnimationFactory.fadeIn(button);
                } else {
                    if (button.getVisibility() == View.VISIBLE)
                        AnimationFactory.fadeOut(button);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Installs the button's listener; this must run after button has been bound above.
        onClick();

        // The host must be MainActivity, otherwise this cast throws ClassCastException.
        MainActivity parent = (MainActivity) context;
        parent.toolbar.setVisibility(View.GONE);
        // The flag is set as soon as the tutorial is displayed, not when the user reaches a
        // particular page or taps the button.
        PreferencesManager.setSharePreferenceTutorial2Shown(context, true);

        return rootView;
    }

    public static Fragment newInstance() {
        Fragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only registers the click handler rather than handling a click; the progress overlay is made
     * visible before logoutAndStart receives it.
     */
    public void onClick() {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                ((MainActivity) context).logoutAndStart(progressBar);
            }
        });
    }
}
