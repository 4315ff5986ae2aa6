/*
 * Builds and drives an event's detail screen: a ViewPager of child fragments (live tweet, info,
 * participants, speakers, slides, gallery, sponsors, organizer) chosen from the loaded event and
 * the application's settings. getDatiEventoFromEid fetches the event; on first load it calls
 * toolbarSettings, then setTabLayout. setTabLayout creates the fragments, fills the shared
 * fragments list in a fixed order, and computes each tab's index into the position fields. The
 * page listener, the pager titles, back handling, resume and result routing all read those
 * position fields, so each must match the fragment's index in the list. Push handlers can later
 * insert the slides tab or refresh the poll, then recompute positions and notify the adapter.
 */
package com.elnemex.pinevent.scheda_evento;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elnemex.components.BlockAlert;
import com.elnemex.components.BlockItem;
import com.elnemex.models.Event;
import com.elnemex.models.PinEventScreen;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.twitter.PinEventTwitterApi;
import com.elnemex.twitter.RelationshipContainer;
import com.elnemex.twitter.RetweetFollowService;
import com.elnemex.twitter.Tweet;
import com.elnemex.twitter.TwitterClient;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.CommonFunctionsPermission;
import com.elnemex.utility.Constants;
import com.elnemex.utility.PLog;
import com.elnemex.utility.Utils;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Also receives runtime permission results so it can pass calendar and gallery requests to the tab
 * that asked for them.
 */
public class SchedaEventoFragmentCommon extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback {

    ViewPager viewpager;
    TabLayout tabLayout;
    /**
     * Index of the page last selected in the pager; updated by onPageSelected and used by back,
     * resume and permission handling to find the tab in front.
     */
    int activeTab = 0;
    MultiPDFFragment multiPdfFragment = null;
    /**
     * Tab indexes computed by setPosition; -1 marks a tab that is not shown, which never equals a
     * real page index of 0 or more. The defaults are the layout with live tweet first and info
     * second.
     */
    int relatoriPosition = -1, ORGANIZER_POSITION = -1, partecipanti_position = 2, LIVE_TWEET_POSITION = 0, galleryPosition = -1, INFO_POSITION = 1; SectionPagerAdapter sectionPagerAdapter = null;
    Toolbar toolbar;
    /**
     * Set while the tab list is built and read by setPositionAfterPartecipants; each flag must be
     * set before positions are computed, or the indexes skip or overlap a tab.
     */
    boolean pdf = false, relatori = false, isPresentOrganizator = false, live_tweet = true;
    /**
     * Compared with Constants.parentOfSchedaEventoFragment.MAIN_ACTIVITY in toolbarSettings to
     * choose the navigation icon.
     */
    int parent = -1;

    BaseActivity activity;

    public Event event;
    public int eid, agenda;

    SchedaEventoExternalInfoFragment info;
    SchedaEventoPartecipantiFragment partecipanti;
    SchedaEventoLiveTweetFragmentFabric liveTweet;
    SchedaEventoRelatorsFragment relators;
    SchedaEventoGalleryFragment gallery;
    SchedaEventoOrganizerFragment organizator;
    SchedaEventoSponsorFragment sponsors;

    public TwitterLoginButton twitterLoginButton;

    /**
     * Pager pages in display order; the adapter holds this same list object, so adds and inserts
     * here show up once the adapter is notified.
     */
    private List<Fragment> fragments;

    ImageButton buttonBookmarkToolbar, buttonShareToolbar;

    RelativeLayout pb;

    private int sponsorPosition = -1;

    TextView title;

    /**
     * pdfPosition is set to -1 by setPositionAfterPartecipants when there is no slides tab; colour
     * holds a colour resource id chosen in setTabLayout.
     */
    int pdfPosition, colour;

    /**
     * Gestisco eventuali push e app link ricevuti per questo evento
     * @param viewpager
     */
    private void pushManager(ViewPager viewpager){

        // Any failure while reading the static push fields is reported through PLog and does not
        // stop tab setup.
        try {
            PLog.d("controllo se è arrivata una push " + eid + " - " + MainActivity.eventidFromPush + " + " + MainActivity.typeNotification+MainActivity.checkin);

            // Only a type-4 notification for this event, arriving while the checkin flag is false,
            // opens the live tweet tab; the static fields are then reset so the same push is not
            // handled twice.
            if (eid == MainActivity.eventidFromPush && MainActivity.typeNotification == 4 && !MainActivity.checkin) {
                viewpager.setCurrentItem(LIVE_TWEET_POSITION);
                MainActivity.eventidFromPush = -1;
                MainActivity.checkin = false;
                MainActivity.typeNotification = -1;
            }
        }
        catch (Exception e) {
            PLog.sendException(e);
        }

        // An app link for this event is consumed by clearing the static id; the pager stays on
        // whatever page it already shows.
        if(eid == MainActivity.eventIdFromAppLinks){
            MainActivity.eventIdFromAppLinks = -1;
        }
    }

    /**
     * In base alle caratteristiche dell'evento cambio il colore
     * Creo tutti i fragments richiesti e ammessi e posiziono il <viewpager>
     */
    public void setTabLayout(){

        // In multi-event mode the colour follows the event type and also tints the tab bar;
        // otherwise a fixed colour is stored and the tab bar keeps its default background.
        if(PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.MULTI_EVENTS) {
            colour = CommonFunctionsEvent.getColourPrimary(event.type);
            tabLayout.setBackgroundResource(colour);
        } else {
            colour = R.color.pinevent_blue;
        }

        /*
         * Questo primo tab corrisponde al tab info evento
         */
        Drawable image = getResources().getDrawable( R.drawable.tab_info_selected);
        // The icon is multiplied by the icon colour so it matches the tab bar; the bounds must be
        // set or the ImageSpan draws nothing.
        image.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.pinevent_colour_icon), PorterDuff.Mode.MULTIPLY));
        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        // A one-character string carries the icon as an ImageSpan covering index 0 to 1, so the
        // tab shows only the image.
        SpannableString sb = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // setupWithViewPager later rebuilds the tabs from the adapter's getPageTitle, so the icons
        // shown in the end come from there.
        tabLayout.addTab(tabLayout.newTab().setText(sb));

        // Every child fragment is created before the list is filled, because the list stores these
        // references.
        createFragment();

        fragments = new Vector<Fragment>();
        // When the hide-without-hashtag setting is on, only an event whose hashtag is exactly the
        // empty string hides the tab; a null event or a null hashtag still shows it. Example:
        // hashtag "" gives live_tweet false, so info moves to index 0.
        if(PineventApplication.getInstance().isHideLiveTweetWithoutHashtag()) {
            if (event == null || event.hashtag == null || !event.hashtag.equals("")) {
                live_tweet = true;
                createTabLiveTweet();
                fragments.add(liveTweet);
            }
            else {
                live_tweet = false;
            }
        }
        else {
            live_tweet = true;
            createTabLiveTweet();
            fragments.add(liveTweet);
        }

        // Info is always present and comes right after live tweet, or first when live tweet is
        // hidden.
        fragments.add(info);

        // Participants get a tab only when the application setting allows it; setPositionAfterInfo
        // reads the same setting to give this tab index 1 or 2.
        if(PineventApplication.getInstance().isPartecipantsVisible()) {
            image = getResources().getDrawable( R.drawable.tab_partecipants);
            image.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.pinevent_colour_icon), PorterDuff.Mode.MULTIPLY));
            image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
            SpannableString sb1 = new SpannableString(" ");
            ImageSpan imageSpan1 = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
            sb1.setSpan(imageSpan1, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            tabLayout.addTab(tabLayout.newTab().setText(sb1));

            fragments.add(partecipanti);
        }

        // Speakers are shown only when the event has at least one speaker; the relatori flag
        // records this for setPosition and for the slides insertion index.
        if(event != null && event.getListaRelatori() != null && event.getListaRelatori().size() > 0){

            image = getResources().getDrawable( R.drawable.tab_relator);
            image.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.pinevent_colour_icon), PorterDuff.Mode.MULTIPLY));
            image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
            SpannableString ss2 = new SpannableString(" ");
            ImageSpan imageSpan2 = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
            ss2.setSpan(imageSpan2, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            tabLayout.addTab(tabLayout.newTab().setText(ss2));

            relatori = true;
            fragments.add(relators);
        }

        // The slides tab is added when the event reports at least one PDF; a push may also add it
        // later through receiverPushUpdateSlide.
        if(event != null && event.getPdfCount() > 0){
            pdf = createPdfTab();
        }

        // Gallery appears when the event has a gallery or allows photo uploads;
        // setPositionAfterPartecipants checks the same pair of flags.
        if(event != null && (event.isGallery() || event.isAllowUploadPhoto())){
           createGalleryTab();
        }

        // A null sponsor array and an empty one both skip the tab.
        if (event != null && event.getSponsors() != null && event.getSponsors().length > 0) {
            createTabSponsors();
        }

        // Added last, so the organizer tab is always the final page when present.
        if(event != null && event.isOrganizer()) {
            isPresentOrganizator = createOrganizerTab();
        }

        // Positions are computed only after every flag is set, and before the adapter exists,
        // because the adapter's titles and the page listener read them.
        setPosition();

        PLog.d("pdf position: "+pdfPosition);


        /**
         * Tengo infine settato il viepager con tutti i fragments
         */
        ViewPager viewpager = viewpagerSettings();
        // Binding replaces the tabs added above with one tab per adapter page.
        tabLayout.setupWithViewPager(viewpager);

        /*
         * Gestisco elementi da push
         */
        pushManager(viewpager);
    }

    /**
     * Creo il tab della live tweet ("cinguettio")
     */
    private void createTabLiveTweet() {
        // Adds only the tab icon; setTabLayout appends the live tweet fragment to the list itself.
        Drawable image = getResources().getDrawable( R.drawable.tab_tweet);
        image.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.pinevent_colour_icon), PorterDuff.Mode.MULTIPLY));
        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        SpannableString sb = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tabLayout.addTab(tabLayout.newTab().setText(sb));
    }

    /**
     * Creo il tab degli sponsor
     */
    private void createTabSponsors() {
        // The sponsor tab icon added here is replaced after binding by the adapter's sponsor icon.
        Drawable image = getResources().getDrawable( R.drawable.tab_tweet);
        image.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.pinevent_colour_icon), PorterDuff.Mode.MULTIPLY));
        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        SpannableString sb = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tabLayout.addTab(tabLayout.newTab().setText(sb));

        // Appended after gallery and before organizer, the order setPositionAfterPartecipants
        // assumes.
        fragments.add(sponsors);

        // The adapter is null during the first build; the notification only matters when a tab is
        // added after the pager is bound.
        if (sectionPagerAdapter != null) {
            sectionPagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Imposto le variabili di posizione per definire dinamicamente la posizione di ciascuna componente nella view pager
     */
    private void setPosition() {
        /*
         * Senza LIVE_TWEET l'INFO passa in prima posizione
         */
        if (live_tweet) {
            // Live tweet first pushes info to index 1; without it info takes index 0 and
            // LIVE_TWEET_POSITION becomes -1, so no page matches it.
            LIVE_TWEET_POSITION = 0;
            INFO_POSITION = 1;
        }
        else if (!live_tweet) {
            LIVE_TWEET_POSITION = -1;
            INFO_POSITION = 0;
        }

        setPositionAfterInfo();
    }

    /**
     * Imposto le variabili di posizione per definire dinamicamente la posizione dei tabs in generale dopo
     * presente LIVE_TWEET o meno e INFO, dopo partecipanti solo se attivi
     */
    private void setPositionAfterInfo() {
        /*
         * PARTECIPANTI
         */
        if (PineventApplication.getInstance().isPartecipantsVisible()) {
            // Participants sit right after info: index 2 with live tweet, 1 without. The index
            // passed on is that of the last fixed tab, from which the optional tabs are counted.
            if (live_tweet) {
                partecipanti_position = 2;
            }
            else {
                partecipanti_position = 1;
            }

            setPositionAfterPartecipants(partecipanti_position);
        }
        else {
            // With participants hidden the count starts from info's index instead.
            partecipanti_position = -1;

            if (live_tweet) {
                setPositionAfterPartecipants(1);
            }
            else {
                setPositionAfterPartecipants(0);
            }
        }
    }

    /**
     * Imposto le variabili di posizione per definire dinamicamente la posizione dei tabs in generale dopo
     * presente LIVE_TWEET o meno, INFO e PARTECIPANTS
     *
     * @param startIndex
     * posizione dell'ultimo tab fisso (INFO o PARTECIPANTI) da cui inizio a contare
     */
    private void setPositionAfterPartecipants(int startIndex) {
        /*
         * RELAZIONI
         */
        if (relatori) {
            // Optional tabs follow in the order speakers, slides, gallery, sponsors, organizer,
            // each one slot after the last present one. Example: startIndex 2, speakers, no
            // slides, gallery, sponsors and organizer give speakers 3, gallery 4, sponsors 5,
            // organizer 6. The branches read the event's gallery and sponsor data, so this runs
            // only with an event loaded.
            relatoriPosition = startIndex + 1;

            /*
             * PDF (Multi PDF)
             */
            if (pdf) {
                // With speakers present the slides take the second slot after startIndex.
                pdfPosition = startIndex + 2;

                /*
                 * GALLERY
                 */
                if (!event.isGallery() && !event.isAllowUploadPhoto()) {
                    // No gallery: sponsors and organizer move up one slot compared with the
                    // gallery branch below.
                    galleryPosition = -1;

                    // SPONSOR
                    if (event.getSponsors().length > 0) {
                        sponsorPosition = startIndex + 3;
                        /*
                         * ORGANIZER
                         */
                        if(isPresentOrganizator)
                            ORGANIZER_POSITION = startIndex + 4;
                    }
                    else {
                        // ORGANIZER
                        if (isPresentOrganizator)
                            ORGANIZER_POSITION = startIndex + 3;
                    }

                }
                else {
                    // Gallery follows speakers and slides, so it takes the third slot.
                    galleryPosition = startIndex + 3;

                    // SPONSOR
                    if (event.getSponsors().length > 0) {
                        sponsorPosition = startIndex + 4;
                        /*
                         * ORGANIZER
                         */
                        if(isPresentOrganizator)
                            ORGANIZER_POSITION = startIndex + 5;
                    }
                    else {
                        // ORGANIZER
                        if (isPresentOrganizator)
                            ORGANIZER_POSITION = startIndex + 4;
                    }
                }
            }
            else {
                // No slides: everything after the speakers moves up one slot.
                pdfPosition = -1;
                /*
                 * GALLERY
                 */
                if (!event.isGallery() && !event.isAllowUploadPhoto()) {
                    galleryPosition = -1;

                    // SPONSOR
                    if (event.getSponsors().length > 0) {
                        sponsorPosition = startIndex + 2;
                        /*
                         * ORGANIZER
                         */
                        if(isPresentOrganizator)
                            ORGANIZER_POSITION = startIndex + 3;
                    }
                    else {
                        // ORGANIZER
                        if (isPresentOrganizator)
                            ORGANIZER_POSITION = startIndex + 2;
                    }

                }
                else {
                    galleryPosition = startIndex + 2;

                    // SPONSOR
                    if (event.getSponsors().length > 0) {
                        sponsorPosition = startIndex + 3;
                        /*
                         * ORGANIZER
                         */
                        if(isPresentOrganizator)
                            ORGANIZER_POSITION = startIndex + 4;
                    }
                    else {
                        // ORGANIZER
                        if (isPresentOrganizator)
                            ORGANIZER_POSITION = startIndex + 3;
                    }
                }
            }
        }
        else {
            // Without speakers the slides, when present, take the first slot after startIndex.
            relatoriPosition = -1;

            /*
             * PDF (Multi PDF)
             */
            if (pdf) {
                // Example: live tweet and participants shown give startIndex 2, so the slides land
                // on index 3.
                pdfPosition = startIndex + 1;

                /*
                 * GALLERY
                 */
                if (!event.isGallery() && !event.isAllowUploadPhoto()) {
                    galleryPosition = -1;

                    // SPONSOR
                    if (event.getSponsors().length > 0) {
                        sponsorPosition = startIndex + 2;
                        /*
                         * ORGANIZER
                         */
                        if(isPresentOrganizator)
                            ORGANIZER_POSITION = startIndex + 3;
                    }
                    else {
                        // ORGANIZER
                        if (isPresentOrganizator)
                            ORGANIZER_POSITION = startIndex + 2;
                    }
                }
                else {
                    galleryPosition = startIndex + 2;

                    // SPONSOR
                    if (event.getSponsors().length > 0) {
                        sponsorPosition = startIndex + 3;
                        /*
                         * ORGANIZER
                         */
                        if(isPresentOrganizator)
                            ORGANIZER_POSITION = startIndex + 4;
                    }
                    else {
                        // ORGANIZER
                        if (isPresentOrganizator)
                            ORGANIZER_POSITION = startIndex + 3;
                    }
                }
            }
            else {
                // Neither speakers nor slides: gallery, sponsors or organizer start at the first
                // slot after startIndex.
                pdfPosition = -1;
                /*
                 * GALLERY
                 */
                if (!event.isGallery() && !event.isAllowUploadPhoto()) {
                    galleryPosition = -1;

                    // SPONSOR
                    if (event.getSponsors().length > 0) {
                        // Example: startIndex 1 (live tweet, no participants), no gallery,
                        // sponsors and organizer give sponsors 2 and organizer 3.
                        sponsorPosition = startIndex + 1;
                        /*
                         * ORGANIZER
                         */
                        if(isPresentOrganizator)
                            ORGANIZER_POSITION = startIndex + 2;
                    }
                    else {
                        // ORGANIZER
                        if (isPresentOrganizator)
                            ORGANIZER_POSITION = startIndex + 1;
                    }

                }
                else {
                    galleryPosition = startIndex + 1;

                    // SPONSOR
                    if (event.getSponsors().length > 0) {
                        sponsorPosition = startIndex + 2;
                        /*
                         * ORGANIZER
                         */
                        if(isPresentOrganizator)
                            ORGANIZER_POSITION = startIndex + 3;
                    }
                    else {
                        // ORGANIZER
                        if (isPresentOrganizator)
                            ORGANIZER_POSITION = startIndex + 2;
                    }
                }
            }
        }
    }
    /**
     * Creo il tab organizer e ritorno isPresentOrganizator a true
     */
    private boolean createOrganizerTab() {
        // The edit icon is used here and again in getPageTitle for the organizer page.
        Drawable image = getResources().getDrawable( R.drawable.ic_edit_white_24dp);
        image.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.pinevent_colour_icon), PorterDuff.Mode.MULTIPLY));
        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        SpannableString ss2 = new SpannableString(" ");
        ImageSpan imageSpan2 = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
        ss2.setSpan(imageSpan2, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tabLayout.addTab(tabLayout.newTab().setText(ss2));

        // Stores the flag and returns it, so the caller's assignment and the field agree.
        isPresentOrganizator = true;
        fragments.add(organizator);

        // A null adapter means the pager is not bound yet; otherwise the adapter is told the list
        // grew.
        if (sectionPagerAdapter != null) {
            sectionPagerAdapter.notifyDataSetChanged();
        }

        return isPresentOrganizator;
    }

    /**
     * Creo il tab della galleria
     */
    private void createGalleryTab() {
        // Gallery icon; the fragment is appended after slides and before sponsors.
        Drawable image = getResources().getDrawable( R.drawable.ic_photo_white_24dp);
        image.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.pinevent_colour_icon), PorterDuff.Mode.MULTIPLY));
        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        SpannableString ss2 = new SpannableString(" ");
        ImageSpan imageSpan2 = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
        ss2.setSpan(imageSpan2, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tabLayout.addTab(tabLayout.newTab().setText(ss2));

        // Appended, not inserted, so it must be called after the slides tab and before the sponsor
        // and organizer tabs.
        fragments.add(gallery);

        if (sectionPagerAdapter != null) {
            sectionPagerAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Creo e ritorno un MultiPDF (Slide)
     */
    private boolean createPdfTab() {
        // Returns true and sets pdf, so both setTabLayout and receiverPushUpdateSlide can keep the
        // flag in step with the list.
        Drawable image = getResources().getDrawable( R.drawable.tab_slide);
        image.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.pinevent_colour_icon), PorterDuff.Mode.MULTIPLY));
        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        SpannableString ss2 = new SpannableString(" ");
        ImageSpan imageSpan2 = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
        ss2.setSpan(imageSpan2, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tabLayout.addTab(tabLayout.newTab().setText(ss2));

        // Example for the insertion below: info at 1, participants in the list and speakers
        // present give index 1 + 1 + 1 + 1 = 4, the same slot setPositionAfterPartecipants gives
        // for startIndex 2.
        pdf = true;
        // right after the speakers (or participants, or info), also when a push adds it to tabs already built
        fragments.add(fragments.indexOf(info) + 1 + (fragments.contains(partecipanti) ? 1 : 0) + (relatori ? 1 : 0), multiPdfFragment);

        // After a push insertion the pages after the slides shift by one, and getItemPosition
        // reports their new indexes.
        if (sectionPagerAdapter != null) {
            sectionPagerAdapter.notifyDataSetChanged();
        }
        return pdf;
    }

    /**
     * Istanzio tutti i possibili sottostanti fragments
     */
    private void createFragment()
    {
        // The slides and organizer fragments receive the progress layout and this fragment, so
        // they can show loading and call back here.
        multiPdfFragment = MultiPDFFragment.newInstance(pb, SchedaEventoFragmentCommon.this);
        info = new SchedaEventoExternalInfoFragment();
        partecipanti = new SchedaEventoPartecipantiFragment();
        liveTweet = new SchedaEventoLiveTweetFragmentFabric();
        relators = new SchedaEventoRelatorsFragment();
        gallery = new SchedaEventoGalleryFragment();
        sponsors = new SchedaEventoSponsorFragment();
        organizator = SchedaEventoOrganizerFragment.newInstance(pb, SchedaEventoFragmentCommon.this);
    }

    /**
     * Settaggi della <viewpager> e del suo <TabLayout>
     * @return viewpager
     */
    private ViewPager viewpagerSettings() {
        // A nested event screen uses the parent's child FragmentManager for its pages; otherwise
        // this fragment's own manager is used.
        if (getParentFragment() != null) {
            //se il frammento di evento ha un parent la viewpager viene popolata con il fragment manager del parent
            sectionPagerAdapter = new SectionPagerAdapter(getParentFragment().getChildFragmentManager(), fragments);
        } else {
            sectionPagerAdapter = new SectionPagerAdapter(getChildFragmentManager(), fragments);
        }
        // The listener below maps each selected page index to a screen title, an analytics screen
        // name and tab-specific prompts.
        viewpager.setAdapter(sectionPagerAdapter);
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The keyboard is closed on every page change so it does not stay open over the
                // next tab.
                Utils.hideKeyboard(getActivity());

                // Recorded before the per-tab branches so back, resume and permission handling see
                // the new tab.
                activeTab = position;

                PLog.d("pagina selezionata: "+position+", pdf position: "+pdfPosition);


                // The branches are tested in order and the first match wins; unused tabs hold -1
                // and can never match.
                if (position == pdfPosition && multiPdfFragment != null) {
                    title.setText(getString(R.string.slide));
                    PineventApplication.getInstance().setCurrentScreen(PinEventScreen.SCHEDA_EVENTO_MULTI_PDF);

                    // Slide gating runs only when the event has an end date, the date from
                    // getDateAndHourOfTodayPlusOneHour is not after that end (or slides are always
                    // available), the event wants a follow before slides, and an organizer screen
                    // name is set.
                    if(event.dataObjectEnd != null && (!Utils.getDateAndHourOfTodayPlusOneHour().after(event.dataObjectEnd)
                                    || PineventApplication.getInstance().isSlideAlwaysAvailable()) && event != null && event.isShowPdfAfterFollow() && event.screenNameOrganizer != null && !event.screenNameOrganizer.equals("")) {

                        Response.Listener<String> responseListener = new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                PLog.d("Newsletter Response: " + response);

                                /*
                                 * Se la slide non è visibile chiedo all'utente il follow prima di mostrarla
                                 */
                                try {
                                    // The newsletter status reply is JSON with an error code and a
                                    // visibility flag; parse failures are only printed.
                                    JSONObject o = new JSONObject(response);

                                    int error = o.getInt("error");

                                    // Only a reply with error 0 is trusted; a hidden visibility
                                    // then starts the Twitter login or follow check.
                                    if (error == 0) {
                                        boolean visibility = o.getBoolean("visibility");

                                        if (!visibility) {
                                            PLog.d("devo chiedere di fare il follow prima di mostrare le slide");

                                            followOrNewsletterBeforeShowSlide();
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };

                        if (multiPdfFragment != null) {
                            multiPdfFragment.getNewsletterStatus(responseListener);
                        }
                    }
                }
                else if (position == partecipanti_position) {
                    // Participants page: titled, tracked, and a login prompt shown to users who
                    // are not logged in.
                    title.setText(getString(R.string.partecipanti));
                    PineventApplication.getInstance().setCurrentScreen(PinEventScreen.SCHEDA_EVENTO_PARTECIPANTI);

                    CommonFunctions.analyticsSendEvent("Evento", "Mostra partecipanti", event.name, getActivity());

                    // Single-event mode calls the prompt on the hosting MainActivity, so in that
                    // mode this fragment must be hosted by one; multi-event mode uses the shared
                    // helper.
                    if (!PineventApplication.getInstance().getSession().isLogged()) {
                        if(PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.SINGLE_EVENTS)
                            ((MainActivity) getActivity()).invitoALoginSuLinkedin(getActivity(), getString(R.string.vuoi_fare_login));
                        else
                            CommonFunctionsEvent.invitoALoginSuLinkedin(getActivity(), getString(R.string.vuoi_fare_login));
                    }
                }
                else if (position == relatoriPosition) {
                    // Speakers page: besides the screen title and analytics, a Firebase event is
                    // sent only when the session has an email.
                    title.setText(getString(R.string.relators));
                    PineventApplication.getInstance().setCurrentScreen(PinEventScreen.SCHEDA_EVENTO_RELATORI);

                    /**
                     * Firebase statistics
                     */
                    if (PineventApplication.getInstance() != null && PineventApplication.getInstance().getSession() != null && PineventApplication.getInstance().getSession().getMail() != null)
                        CommonFunctions.firebaseAnalyticsSendEvent(PineventApplication.getInstance().getSession().getId(),
                                PineventApplication.getInstance().getSession().getMail(), ""+event.id, "SPEAKER_VISIT", getContext());

                    CommonFunctions.analyticsSendEvent("Evento", "Mostra relatori", event.name, getActivity());

                    if (!PineventApplication.getInstance().getSession().isLogged()) {
                        if(PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.SINGLE_EVENTS)
                            ((MainActivity) getActivity()).invitoALoginSuLinkedin(getActivity(), getString(R.string.vuoi_fare_login));
                        else
                            CommonFunctionsEvent.invitoALoginSuLinkedin(getActivity(), getString(R.string.vuoi_fare_login));
                    }
                }
                else if (position == LIVE_TWEET_POSITION) {
                    // Live tweet page: sets the title and screen and sends an analytics event.
                    title.setText(getString(R.string.live_tweet));
                    PineventApplication.getInstance().setCurrentScreen(PinEventScreen.SCHEDA_EVENTO_LIVE_TWEET);

                    CommonFunctions.analyticsSendEvent("Evento", "Mostra bacheca", event.name, getActivity());

                }
                else if (position == INFO_POSITION) {
                    // The info page clears the toolbar title, leaving the event name set in
                    // toolbarSettings.
                    title.setText("");
                    PineventApplication.getInstance().setCurrentScreen(PinEventScreen.SCHEDA_EVENTO);
                }
                else if (position == ORGANIZER_POSITION) {
                    // Organizer page: tab title, screen name and analytics event.
                    title.setText(getString(R.string.title_tab_organizer));
                    PineventApplication.getInstance().setCurrentScreen(PinEventScreen.SCHEDA_EVENTO_ORGANIZZATORE);

                    CommonFunctions.analyticsSendEvent("Evento", "Mostra organizzatore", event.name, getActivity());

                }
                else if (position == galleryPosition) {
                    // Gallery page: tab title, screen name and analytics event.
                    title.setText(getString(R.string.title_tab_gallery_scheda));
                    PineventApplication.getInstance().setCurrentScreen(PinEventScreen.SCHEDA_EVENTO_GALLERIA);

                    CommonFunctions.analyticsSendEvent("Evento", "Mostra galleria", event.name, getActivity());
                }
                else if (position == sponsorPosition) {
                    // Sponsor page: tab title, screen name and analytics event.
                    title.setText(R.string.sponsor);
                    PineventApplication.getInstance().setCurrentScreen(PinEventScreen.SCHEDA_EVENTO_SPONSOR);

                    CommonFunctions.analyticsSendEvent("Evento", "Mostra sponsor", event.name, getActivity());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The pager opens on the info tab, index 0 or 1 depending on live tweet.
        viewpager.setCurrentItem(INFO_POSITION);

        // The poll is refreshed only once info's inner fragment exists; on a first load it may
        // still be null.
        if (info != null && info.internalFragment != null) {
            info.internalFragment.updatePoll();
        }

        return viewpager;
    }

    /**
     * Counts how many times the calendar rationale has been shown, so it appears at most once per
     * fragment instance.
     */
    int readCalendarCount = 0;
    /**
     * Oltre il permesso di lettura è necessaria anche la scrittura in calendario per avere la creazione di un evento da Pinevent
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 0 is the calendar request, which expects two results; codes 1, 8 and 9
        // belong to the gallery.
        PLog.d("***onRequestPermissionsResult info***");
        if (requestCode == 0) {
            PLog.d("Received response for READ_CALENDAR permission request.");

            // Controllo che il primo dei due permessi richiesti sia stato concesso
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // READ_CALENDAR permission has been granted, preview can be displayed
                PLog.d("READ_CALENDAR permission has now been granted. Showing preview.");

                // Only the first result is checked, so write access is read again before adding
                // the event to the calendar.
                int status = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR);

                if (status == PackageManager.PERMISSION_GRANTED) {
                   // The bookmark goes to whichever tab asked for it: the info tab's inner
                   // fragment or the participants fragment.
                   if (activeTab == INFO_POSITION) {
                        if (info != null && info.internalFragment != null) {
                            info.internalFragment.aggiungiPreferito("Aggiunto in agenda");
                        }
                    }
                    else if (activeTab == partecipanti_position) {
                        partecipanti.aggiungiPreferito();
                    }
                }
            } else {
                PLog.d("READ_CALENDAR permission was NOT granted.");


                // Permission request was denied.
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_CALENDAR);

                // Denied: the explanation is shown only when Android advises a rationale for the
                // write permission and it has not been shown yet.
                if (readCalendarCount == 0 && showRationale) {
                    CommonFunctionsPermission.explainPermissionCalendar(getActivity());
                    readCalendarCount++;
                }

            }

        }
        else if ((requestCode == 1 || requestCode == 8 || requestCode == 9) && gallery != null) {
            // The gallery is forwarded these codes only if it exists; other codes are ignored.
            gallery.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results come here first and are sent to the child that started the request,
        // chosen by request code.
        super.onActivityResult(requestCode, resultCode, data);     PLog.d("onActivityResult- "+" code: "+requestCode);

        // The Twitter login code goes to both live tweet and info, since either can start that
        // login.
        if (requestCode == TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE) {
            if (liveTweet != null) {
                liveTweet.onActivityResult(requestCode, resultCode, data);
            }

            if(info != null) {
                info.onActivityResult(requestCode, resultCode, data);
            }
        }
        else if(requestCode == 64206) {
            // This code is handed to the host activity's callbackManager; a detached fragment has
            // a null activity and skips it.
            BaseActivity activity = (BaseActivity) getActivity();

            if (activity != null) {
                activity.callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
        else if(requestCode == 7){
            // Request code 7 is routed to the live tweet fragment only.
            if(liveTweet!= null)
                liveTweet.onActivityResult(requestCode, resultCode, data);
        }
        else if(requestCode == 4){
            // Request code 4 goes to the slides fragment.
            if(multiPdfFragment!= null)
                multiPdfFragment.onActivityResult(requestCode, resultCode, data);
        }
        else if (requestCode == 123) {
            // Request code 123 goes to the info fragment.
            if(info!= null)
                info.onActivityResult(requestCode, resultCode, data);
        }
        else if ((requestCode == 3 || requestCode == 2)) {
            // Codes 2 and 3 go to the gallery fragment when it exists.
            if(gallery != null)
                gallery.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Azione per comprendere se sono già loggato su Twitter o meno
     */
    public void followOrNewsletterBeforeShowSlide() {

        // Without a Twitter login in the app session the slides fragment asks the user to log in;
        // with one, the follow relation is checked.
        if (!PineventApplication.getInstance().getSession().isTwitter()) {
            PLog.d("Scheda - NON Sono loggata su twitter");

            multiPdfFragment.deviFareLoginSuTwitter();
        }
        else {
            PLog.d("Scheda - Sono loggata su twitter");

            followBeforeShowSlide();
        }
    }

    /**
     * Controllo se già seguo l'organizzatore per sapere se visualizzare o meno la slide dell'evento
     */
    public void followBeforeShowSlide() {
        // The callback hides the progress layout in both outcomes, so it never stays visible after
        // the request ends.
        Callback<RelationshipContainer> callback = new Callback<RelationshipContainer>() {
            @Override
            public void onResponse(Call<RelationshipContainer> call, retrofit2.Response<RelationshipContainer> response) {
                PLog.d("showfollow - success");

                // The response body may be null; the nested checks skip the update in that case.
                RelationshipContainer rel = response.body();

                if (pb != null) {
                    pb.setVisibility(View.GONE);
                }

                if (event != null && rel != null && rel.relationship != null && rel.relationship.source != null) {
                    PLog.d("follow - rel.source: "+rel.relationship.source);

                    // The follow state is stored on the event; when it is false the slides
                    // fragment asks the user to follow the organizer first.
                    Boolean following = rel.relationship.source.following;
                    event.followOrganizer = following;

                    if (!following) {
                        // devo chiedere all'utente di seguire l'organizzatore prima!!! :(
                        multiPdfFragment.alertDeviSeguireOrganizzatore();
                    }
                }
            }

            @Override
            public void onFailure(Call<RelationshipContainer> call, Throwable t) {
                if (pb != null) {
                    pb.setVisibility(View.GONE);
                }

                PLog.d("showfollow - failure "+t.getMessage());
            }
        };

        // The check uses the organizer's screen name with no user id.
        showFollow(event.screenNameOrganizer, null, pb, callback);
    }

    /**
     * Avviso l'utente che il checkin è obbligatorio e, se accetta, lo eseguo
     */
    public void alertDeviFareCheckinDalleSlide(String checkinDa){
        // Two-choice alert: item id 0 runs the check-in, item id 1 and any other id do nothing.
        BlockAlert alert = new BlockAlert(getActivity());

        alert.setHeaderTitle(getString(R.string.checkin_));
        alert.setHeaderMessage(getString(R.string.checkin_obbligatorio));

        alert.add(0,
                getString(R.string.si),
                0);

        alert.add(1,
                getString(R.string.no),
                1);

        alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem item) {
                switch (item.getItemId()) {
                    case 0:
                        // The listener handles the check-in reply, sent by faiCheckin below with
                        // the caller's action string.
                        Response.Listener<String> responseListenerCheckinV2 = new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                PLog.d("MyDoCheckinResponse: "+response);

                                if(pb != null) {
                                    pb.setVisibility(View.GONE);
                                }

                                // The user property is set to the event name on every reply,
                                // before the error code is read.
                                FirebaseAnalytics mFirebaseAnalytics = PineventApplication.getInstance().getDefaultTracker();

                                // setto una proprietà utente legata al checkin evento ad hoc
                                mFirebaseAnalytics.setUserProperty("utente_con_checkin", event.name);

                                try {
                                    JSONObject jsonObject = new JSONObject(response);

                                    int error = jsonObject.getInt("error");


                                    // On error 0 every event in the session list with the same
                                    // macro_id is marked checked, then the current event, so other
                                    // screens see the check-in too.
                                    if(error == 0){
                                        for(Event evento: PineventApplication.getInstance().getSession().listaEventi){
                                            if(evento.macro_id == event.macro_id) {
                                                //imposto un mio campo per controllare la validità del checkin (utile?) dell'elemento del dizionario
                                                evento.checked = true;
                                            }
                                        }
                                        //imposto un mio campo per controllare la validità del checkin (utile?) dall'entry point
                                        event.checked = true;
                                    }

                                    /**
                                     * Ricarico il fragment delle slide
                                     */
                                    multiPdfFragment.loadFragment();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        };

                        // The action string from the caller is passed through unchanged to the
                        // shared check-in helper.
                        faiCheckin(checkinDa, responseListenerCheckinV2);
                        break;
                    default:
                        break;
                }
            }
        });

        alert.show();
    }

    /**
     * Impostazioni della toolbar per l'evento settato
     */
    public void toolbarSettings(){

        // The toolbar gets the event name, and in multi-event mode a header colour by event type;
        // with no event the title is left as it is.
        if (event != null) {
            toolbar.setTitle(event.name);

            if (PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.MULTI_EVENTS) {
                CommonFunctionsEvent.setColourHeader(toolbar, getActivity(), event.type, null);
            }
        }

        //action bar
        ((AppCompatActivity)(getActivity())).setSupportActionBar(toolbar);

        if (((AppCompatActivity)getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Opened from the main activity, the up arrow is replaced by the menu icon; this runs
        // after the action bar setup so the icon set here stays.
        if(parent == Constants.parentOfSchedaEventoFragment.MAIN_ACTIVITY) {
            /**
             * Aperto dalla main activity mostro l'icona del menu
             */
            toolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp);
        }
    }

    /**
     * Caricamento del checkin
     * @param action
     * @param responseListenerCheckinV2
     */
    public void faiCheckin(String action, Response.Listener<String> responseListenerCheckinV2){

        // Check-in is delegated to the shared helper with the event, the progress layout and the
        // listener, which runs when the server replies.
        CommonFunctionsEvent.checkinAction(getActivity(), event, activity, responseListenerCheckinV2, pb, action);
    }

    /**
     * Effettuo una chiamata eventDetailV2 per avere tutti i dettagli dell'evento
     */
    public void getDatiEventoFromEid(boolean first) {
        // The progress layout must already be bound, since it is shown before the request and
        // hidden in both listeners.
        pb.setVisibility(View.VISIBLE);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", "" + PineventApplication.getInstance().getSession().getId());
        params.put("udid", PineventApplication.getInstance().getDeviceId_2());
        params.put("eid", eid+"");
        // The request token is the MD5 of a fixed prefix followed by the event id, so it is
        // derived from eid alone.
        String token = Utils.md5("stringafissa" + eid + "");
        params.put("token", token);

        Response.Listener<String> responseListenereventDetailV2 = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                pb.setVisibility(View.GONE);
                PLog.d("MyDetailsResponse: " + response);

                try {
                    JSONObject evento = new JSONObject(response);

                    // An existing event object is filled in place; a new one is created only when
                    // none exists.
                    if (event == null) {
                        event = new Event();
                    }

                    event = CommonFunctionsEvent.fromJsonObjectToEvent(evento, event);

                    // Only the first load builds the toolbar and tabs; later calls just refresh
                    // the event data, so the tabs are never added twice.
                    if (first) {
                        /**
                         * Setting di toolbar e tab per mostrare i contenuti
                         */
                        toolbarSettings();
                        setTabLayout();
                    }
                } catch (Exception e) {
                    PLog.sendException(e);
                }
            }

        };

        Response.ErrorListener errorListenereventDetailV2 = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pb.setVisibility(View.GONE);

                // Network errors are reported as an exception with the Volley error text; no
                // message is shown to the user.
                PLog.sendException(new RuntimeException("Errore listener event detail v2: "+error.toString()+" --- "+error.getMessage()));
            }
        };

        // A failure while building the request is reported and shown as a connection error toast.
        try {
            CommonFunctions.getRequest("eventDetailV2.php", responseListenereventDetailV2, errorListenereventDetailV2,
                    params, true, getActivity());
        }
        catch (Exception e) {
            PLog.sendException(e);
            Toast.makeText(getActivity(), getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gestisco il back in base al tab attivo
     */
    public void onBackPressed() {
        // Back goes to the active tab's fragment when it has its own back handling; info, live
        // tweet and any unmatched tab fall through to the activity.
        PLog.d("onback di schedaEventoFragmentComon");
        // Info is tested first, so when live tweet is hidden (position -1) index 0 reaches the
        // info branch.
        if (activeTab == INFO_POSITION) {
            ((BaseActivity) getActivity()).superOnBackPressed();
        }
        else if (activeTab == partecipanti_position) {
            if(partecipanti != null) {
                partecipanti.onBackPressed();
            } else {
                ((BaseActivity) getActivity()).superOnBackPressed();
            }
        }
        else if (activeTab == LIVE_TWEET_POSITION) {
            ((BaseActivity) getActivity()).superOnBackPressed();
        }
        else if (activeTab == relatoriPosition) {
            // Speakers, slides and gallery each take the back press themselves, falling back to
            // the activity when the fragment is null.
            if(relators != null) {
                relators.onBackPressed();
            }
            else {
                ((BaseActivity) getActivity()).superOnBackPressed();
            }
        } else if (activeTab == pdfPosition) {
            if(multiPdfFragment != null) {
                multiPdfFragment.onBackPressed();
            } else {
                ((BaseActivity) getActivity()).superOnBackPressed();
            }
        } else if (activeTab == galleryPosition) {
            if(gallery != null) {
                gallery.onBackPressed();
            } else {
                ((BaseActivity) getActivity()).superOnBackPressed();
            }
        } else {
            ((BaseActivity) getActivity()).superOnBackPressed();
        }
    }

    /**
     * Lets child fragments finish their own back handling by calling the activity's default back
     * directly.
     */
    public void onBackPressedSuper() {
        ((BaseActivity) getActivity()).superOnBackPressed();
    }


    @Override
    public void onResume() {
        super.onResume();

        // After the normal resume, the info or gallery fragment is resumed again when it is the
        // active tab.
        if (activeTab == LIVE_TWEET_POSITION) {
            super.onResume();
        }
        else if (activeTab == INFO_POSITION) {
            if (info != null)
                info.onResume();
            else
                super.onResume();
        }
        else if (activeTab == partecipanti_position) {
            super.onResume();
        }
        else if (activeTab == galleryPosition && gallery != null) {
            // Gallery is resumed only when it is the active tab and exists.
            gallery.onResume();
        }
    }

    /**
     * Esegue la FollowService per comprendere se il logged sta già seguendo l'account identificato da screenName/userId
     * @param screenName
     * @param userId
     * @param pb
     * @param callbackRelationship
     */
    public void showFollow(String screenName, String userId, RelativeLayout pb, Callback<RelationshipContainer> callbackRelationship) {

        // Both parent and the pb parameter hide fields of the same name; this method uses the
        // values passed in.
        BaseActivity parent = ((BaseActivity) getActivity());

        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();

        // With no active Twitter session the login button is set up with a callback and clicked in
        // code to start login; callbackRelationship is not called in this branch.
        if (session == null) {
            if (twitterLoginButton != null) {
                PLog.d("non posso usare i token di pinevent, faccio riloggare l'utente " + twitterLoginButton);

                com.twitter.sdk.android.core.Callback<TwitterSession> callback = new com.twitter.sdk.android.core.Callback<TwitterSession>() {
                    @Override
                    public void success(Result<TwitterSession> result) {
                        if (pb != null) {
                            pb.setVisibility(View.GONE);
                        }

                        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
                        TwitterAuthToken authToken = session.getAuthToken();
                        PLog.d("userid" + session.getUserId());
                        PLog.d(session.getUserName());

                        TwitterClient.getInstance().loadMyInfo(session.getUserId(), authToken.token, session, getActivity());
                    }

                    @Override
                    public void failure(TwitterException exception) {
                        if (pb != null) {
                            pb.setVisibility(View.GONE);
                        }

                        PLog.d("twitterButton: failure");
                    }
                };

                // The activity wires the callback to the button before performClick, so the login
                // result reaches the callback above.
                parent.buttonTwitterLogin(twitterLoginButton, callback);
                twitterLoginButton.performClick();
            }
        } else {
            // With a session the relationship lookup is queued asynchronously, and its result goes
            // to callbackRelationship.
            PinEventTwitterApi twitterApiClient = new PinEventTwitterApi(session);
            final RetweetFollowService rtService = twitterApiClient.show();

            // The lookup takes a user id and a screen name; followBeforeShowSlide passes only the
            // screen name.
            Call<RelationshipContainer> call = rtService.show(userId, screenName);
            call.enqueue(callbackRelationship);
        }


    }

    /**
     * Controllo se è loggato su Twitter e se esegue la follow
     * @param retrofitCallback
     */
    public void checkSessionAndFollow(Callback<Tweet> retrofitCallback) {
        // Same login path as showFollow, but without progress handling; once logged in, the
        // organizer is followed.
        BaseActivity parent = ((BaseActivity) getActivity());

        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();

        if (session == null) {
            if (twitterLoginButton != null) {
                PLog.d("non posso usare i token di pinevent, faccio riloggare l'utente " );

                com.twitter.sdk.android.core.Callback<TwitterSession> callback = new com.twitter.sdk.android.core.Callback<TwitterSession>() {
                    @Override
                    public void success(Result<TwitterSession> result) {

                        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
                        TwitterAuthToken authToken = session.getAuthToken();
                        PLog.d("userid" + session.getUserId());
                        PLog.d(session.getUserName());

                        TwitterClient.getInstance().loadMyInfo(session.getUserId(), authToken.token, session, getActivity());
                    }

                    @Override
                    public void failure(TwitterException exception) {
                        PLog.d("twitterButton: failure");
                    }
                };

                parent.buttonTwitterLogin(twitterLoginButton, callback);
                twitterLoginButton.performClick();
            }
        } else {
            // The follow targets the event organizer's screen name, with the result delivered to
            // retrofitCallback.
            TwitterClient.follow(twitterLoginButton, getActivity(), session, event.screenNameOrganizer, null,
                    retrofitCallback);
        }

    }

    /**
     * Alla push di aggiornamento sondaggio ricarico i dettagli dell'evento e aggiorno il sondaggio
     * @param type
     * @param eid
     */
    public void receiverPushUpdatePoll(int type, int eid) {

        PLog.d("receiverPushUpdatePoll");
        // Only a type-11 push for the shown event reloads; this reads event.id, so the event must
        // already be loaded.
        if (type == 11 && eid == event.id) {

            pb.setVisibility(View.VISIBLE);

            HashMap<String, String> params = new HashMap<>();
            params.put("uid", "" + PineventApplication.getInstance().getSession().getId());
            params.put("udid", PineventApplication.getInstance().getDeviceId_2());
            params.put("eid", eid + "");
            String token = Utils.md5("stringafissa" + eid + "");
            params.put("token", token);

            Response.Listener<String> responseListenereventDetailV2 = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    pb.setVisibility(View.GONE);
                    PLog.d("MyDetailsResponse: " + response);

                    try {
                        JSONObject evento = new JSONObject(response);

                        // The reply is parsed into a temporary event and only its poll is copied,
                        // so the rest of the shown event is left unchanged.
                        Event tempEvent = new Event();
                        tempEvent = CommonFunctionsEvent.fromJsonObjectToEvent(evento, tempEvent);

                        // The info tab's inner fragment then redraws the poll, if it exists.
                        event.setPoll(tempEvent.getPoll());

                        if (info != null && info.internalFragment != null) {
                            info.internalFragment.updatePoll();
                        }

                    } catch (Exception e) {
                        PLog.sendException(e);
                    }
                }

            };

            Response.ErrorListener errorListenereventDetailV2 = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    pb.setVisibility(View.GONE);

                    PLog.sendException(new RuntimeException("Errore listener event detail v2: "+error.toString()+" --- "+error.getMessage()));
                }
            };

            try {
                CommonFunctions.getRequest("eventDetailV2.php", responseListenereventDetailV2, errorListenereventDetailV2,
                        params, true, getActivity());
            }
            catch (Exception e) {
                // Failures building the request are printed in debug builds and logged to
                // Crashlytics otherwise; the user always sees a toast.
                if (PLog.isDebuggable()) {
                    e.printStackTrace();
                }
                else {
                    Crashlytics.getInstance().core.logException(e);
                }
                Toast.makeText(getActivity(), getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
            }

        }
    }

    public void receiverPushUpdateSlide(int type, int eid) {

        PLog.d("receiverPush di SchedaEvento");

        // Only type-10 pushes for the loaded event are handled; four cases follow, and only the
        // second changes the tab list.
        if (type == 10 && event != null && eid == event.id) {

            // Case 1: the event already lists PDFs and the user can check in or has checked in, so
            // an attached slides fragment reloads them.
            if (multiPdfFragment != null && event != null && event.getPdfCount() > 0 && (CommonFunctionsEvent.canDoCheckin(event, getContext()) || event.checked)) {
                //c'è già la scheda pdf

                PLog.d("caso1, c'è già la scheda pdf");

                if(multiPdfFragment.isAdded()) {
                    multiPdfFragment.getPdf();
                }
            }
            else if (multiPdfFragment != null && event != null && event.getPdfCount() == 0 && (CommonFunctionsEvent.canDoCheckin(event, getContext()) || event.checked) && !pdf) {
                //non c'è già la scheda pdf

                PLog.d("caso2, non c'è già la scheda pdf");

                // Case 2: no PDFs and no slides tab yet; the tab is inserted after info,
                // participants or speakers, then positions are recomputed and titles redrawn.
                if(event != null && (CommonFunctionsEvent.canDoCheckin(event, getContext()) || event.checked)) {
                    pdf = createPdfTab();
                }
                // Recomputing is needed because inserting the slides shifts gallery, sponsors and
                // organizer by one index.
                setPosition();
                sectionPagerAdapter.notifyDataSetChanged(); // the tabs' icons at the new positions

            }
            else if (multiPdfFragment != null && event != null && event.getPdfCount() == 0 && (CommonFunctionsEvent.canDoCheckin(event, getContext()) || event.checked) && pdf) {
                //c'è già la scheda pdf perchè appena inserita

                PLog.d("caso3, c'è già la scheda pdf perchè appena inserita");

                // Case 3: the slides tab was already inserted by an earlier push, so only its
                // contents are reloaded, and only when attached.
                if(multiPdfFragment.isAdded()) {
                    multiPdfFragment.getPdf();
                }
            }
            else {
                PLog.d("caso4");
            }
        }
    }

    /**
     * The info fragment updates its bookmark button and the pager is notified so the pages redraw.
     */
    public void updateButtonBookmark(){
        if(info != null) {
            info.updateButtonBookmark();
            if (sectionPagerAdapter != null) {
                sectionPagerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ricarico la lista dei partecipanti se il tab partecipanti è visibile
     */
    public void refreshPartecipantsList() {
        // The list reloads only when participants are visible, matching when the tab exists.
        if(partecipanti != null && PineventApplication.getInstance().isPartecipantsVisible()) {
            partecipanti.getPartecipants();
        }
    }

    /**
     * Serves the outer fragment list to the pager and draws each tab's icon from the outer
     * position fields.
     */
    public class SectionPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;
        public SectionPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            // Stores the same list object setTabLayout filled, so later inserts are visible after
            // notifyDataSetChanged.
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            // Pages are the prebuilt fragments, returned by index rather than created on demand.
            return fragments.get(position);

        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        // one id per tab fragment: tabs rebuilt for another event (a new map pin) must not reuse the old ones by position
        @Override
        public long getItemId(int position) {
            return System.identityHashCode(fragments.get(position));
        }

        // where a tab fragment now sits: a tab a push inserts moves the ones after it
        @Override
        public int getItemPosition(Object object) {
            return fragments.indexOf(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            SpannableString sb;

            // Titles are matched against the same position fields as the page listener; the icons
            // here carry no colour filter.
            if (position == INFO_POSITION) {
                Drawable image = getResources().getDrawable( R.drawable.tab_info_selected);
                image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
                sb = new SpannableString(" ");
                ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
                sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                return sb;
            }
            else if (position == partecipanti_position) {
                Drawable image = getResources().getDrawable( R.drawable.tab_partecipants);
                image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
                sb = new SpannableString(" ");
                ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
                sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                return sb;
            }
            else if (position == LIVE_TWEET_POSITION) {

                Drawable image = getResources().getDrawable( R.drawable.tab_tweet);
                image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
                sb = new SpannableString(" ");
                ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
                sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                return sb;
            }
            else if (position == relatoriPosition) {
                Drawable image = getResources().getDrawable( R.drawable.tab_relator);
                image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
                sb = new SpannableString(" ");
                ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
                sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                return sb;
            }
            else if (position == pdfPosition) {

                Drawable image = getResources().getDrawable( R.drawable.tab_slide);
                image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
                sb = new SpannableString(" ");
                ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
                sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                return sb;
            }
            else if (position == ORGANIZER_POSITION) {

                Drawable image = getResources().getDrawable( R.drawable.ic_edit_white_24dp);
                image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
                sb = new SpannableString(" ");
                ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
                sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                return sb;
            }
            else if (position == galleryPosition) {

                Drawable image = getResources().getDrawable( R.drawable.ic_photo_white_24dp);
                image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
                sb = new SpannableString(" ");
                ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
                sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                return sb;
            }
            else if (position == sponsorPosition) {
                Drawable image = getResources().getDrawable(R.drawable.ic_sponsor);
                image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
                sb = new SpannableString(" ");
                ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
                sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                return sb;
            }
            else {
                // An index matching no tab falls back to the speakers text label instead of an
                // icon.
                return getString(R.string.relators);
            }
        }
    }
}
