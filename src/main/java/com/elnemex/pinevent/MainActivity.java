/*
 * Runs the app's main screen: a navigation drawer whose items swap fragments into content_frame, a
 * toolbar with search, map and chat/notification badges, and a fused-location client whose fixes
 * re-sort event distances. onCreate builds the views and fires an asynchronous pin-requirement
 * check. It also starts GCM registration and shows either the tutorial or the start fragment.
 * loggedLoadInfo, called after a successful login, fills the drawer header, installs the drawer
 * listener and opens the event list or the screen a push asked for. Unread counts go from the
 * getUnread response into the session and from there into the badge views through refreshBadge.
 * Location permission is checked 10 seconds after creation, and updates run between connect and
 * onPause.
 */
package com.elnemex.pinevent;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.elnemex.components.BlockAlert;
import com.elnemex.components.BlockItem;
import com.elnemex.facebook.FacebookClient;
import com.elnemex.models.Event;
import com.elnemex.pinevent.gcm.RegistrationTokenServices;
import com.elnemex.pinevent.scheda_evento.MappaActivity;
import com.elnemex.pinevent.scheda_evento.SchedaEventoFragment;
import com.elnemex.twitter.TwitterClient;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.CommonFunctionsPermission;
import com.elnemex.utility.Constants;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;
import com.elnemex.utility.Utils;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Google API connection callbacks and LocationListener so buildGoogleApiClient and
 * startLocationUpdates can pass this activity itself as the callback target. ActivityCompat
 * permission requests made here report back through onRequestPermissionsResult.
 */
public class MainActivity extends BaseActivity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener, ActivityCompat.OnRequestPermissionsResultCallback {

    DrawerLayout drawerLayout;
    public Toolbar toolbar;
    NavigationView navigationView;
    FrameLayout contentFrame;
    RelativeLayout headerLayout;

    SearchView searchView;
    TextView title;

    AppCompatTextView name, email;
    CircleImageView circleView;

    /**
     * Passed unchanged to every ListEventsFragment created in selectItem; nothing in this class
     * sets it to false.
     */
    public boolean isFirst = true;
    /**
     * -1 means the activity was not opened from a push; otherwise it holds the push type read from
     * the intent extra "type" in onCreate and onNewIntent. Being static, the value survives into
     * later instances of the activity.
     */
    public static int typeNotification = -1;
    /**
     * True between onStart and onStop; the delayed review popup checks it so it is not shown while
     * the activity is stopped.
     */
    static boolean active = false;

    private Activity context;

    /**
     * Assigned only in onCreateOptionsMenu, so both stay null until the toolbar menu exists;
     * refreshBadge, onResume and receiverPush test for null before touching them.
     */
    public TextView chatBadgeTextview, notificheBadgeTextview;


    //geolocalizzazione
    private GoogleApiClient mGoogleApiClient;
    /**
     * Last fix delivered to onLocationChanged; updateUI logs it and saveInstanceState stores it.
     */
    public Location mCurrentLocation;
    private LocationRequest mLocationRequest;
    private String mLastUpdateTime;
    /**
     * Static so other screens can read the latest position; stays null until the first non-null
     * fix, and updateUI skips distance recalculation while it is null.
     */
    public static LatLng latLng = null;
    /**
     * Each uses -1 for "none": gestionePush fills eventidFromPush and agenda from the push intent,
     * and eventIdFromAppLinks comes from the intent's "id" extra.
     */
    public static int eventidFromPush = -1, agenda = -1, eventIdFromAppLinks = -1;
    /**
     * Read from the "checkin" extra of a type 4 push; when false, the accuracy wait in
     * gestionePush ends after its first 2-second poll.
     */
    public static boolean checkin = false;
    /**
     * Accuracy in metres of the most recent fix, -1 before any fix. Because the check-in wait
     * loops only while this is 200 or more, the initial -1 ends that wait at the first poll.
     */
    float accuratezza = -1.0F;
    /**
     * Set to true by the 30-second timer thread in gestionePush and read by the polling thread as
     * its second exit condition.
     */
    boolean attesaTerminata = false;
    /**
     * The toolbar map action; null until onCreateOptionsMenu runs, which is why every visibility
     * change guards it.
     */
    MenuItem mappaBadge;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PLog.d(this, "MainActivity onCreate");

        // Kept so anonymous listeners and delayed runnables can reach the activity without
        // qualifying MainActivity.this.
        context = this;
        setContentView(R.layout.main_activity_with_drawer);


        loginFB = (LoginButton) findViewById(R.id.login_fb);
        // The Facebook button asks only for the public_profile and email read permissions.
        loginFB.setReadPermissions(Arrays.asList("public_profile", "email"));
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        drawerLayout = (DrawerLayout) findViewById(R.id.DrawerLayout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);


        //inflate della vista dell'header



        View view = LayoutInflater.from(this).inflate(R.layout.drawer_header, null);
        // The header is inflated without a parent and added to the drawer; name, email and the
        // avatar are then looked up inside this header view, not through the activity's
        // findViewById.
        navigationView.addHeaderView(view);
        headerLayout = (RelativeLayout) view.findViewById(R.id.header_layout);

        //header
        name = (AppCompatTextView) view.findViewById(R.id.name);
        email = (AppCompatTextView) view.findViewById(R.id.email);
        circleView = (CircleImageView) view
                .findViewById(R.id.circleView);


        // The drawer menu is inflated in code so the about and gallery entries can be hidden right
        // after, according to the application's credits and photo-gallery flags.
        navigationView.inflateMenu(R.menu.drawer);
        if (!PineventApplication.getInstance().isCreditsPage()) {
            PLog.d("nascondo credits");
            navigationView.getMenu().findItem(R.id.about).setVisible(false);
        }

        if (!PineventApplication.getInstance().isPhotoGallery()) {
            PLog.d("nascondo PhotoGallery");
            navigationView.getMenu().findItem(R.id.gallery).setVisible(false);
        }

        // The toolbar becomes the support action bar; its navigation icon opens the drawer from
        // the START edge, the same action the home item triggers in onOptionsItemSelected.
        setSupportActionBar(toolbar);

        if (toolbar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            });
        }

        // Only the language part of the default locale is kept, for example "it" for an Italian
        // locale, and it is stored globally in Constants.language.
        String systemLanguage = Locale.getDefault().getLanguage();
        Constants.language = systemLanguage;
        PLog.d("language: " + systemLanguage);



        PLog.d("headerLayout:"+headerLayout);


        // Asynchronous: the mandatory-code flag is set later from the server response, so it is
        // not yet known when onCreate returns.
        checkCode();


        // A header tap opens the profile when the session has an id that is non-null and not "0",
        // and the start (login) screen otherwise. searchView is only assigned further down in
        // onCreate, but this listener runs on a tap, after onCreate has finished.
        if (headerLayout != null)
            headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (PineventApplication.getInstance() != null && PineventApplication.getInstance().getSession() != null
                            && PineventApplication.getInstance().getSession().getId() != null
                            && !PineventApplication.getInstance().getSession().getId().equals("0")) {



                        searchView.setVisibility(View.GONE);
                        if (mappaBadge != null)
                            mappaBadge.setVisible(false);

                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        Fragment fragment = IlTuoProfilo.newInstance();
                        // The "il_tuo_profilo" tag lets onActivityResult and
                        // onRequestPermissionsResult find this fragment and forward results to it.
                        ft.replace(R.id.content_frame, fragment, "il_tuo_profilo");
                        try {
                            ft.commitAllowingStateLoss();
                        } catch (IllegalStateException e) {

                            PLog.sendException(e);
                        }
                    }else{
                        logoutAndStart(null);

                    }

                    drawerLayout.closeDrawers();
                }
            });

            // The review countdown runs only while the stored preference allows it;
            // popupRecensione turns it off for the "rate now" and "no" answers.
            Boolean showReview=PreferencesManager.getSharePreferenceShowReview(context);

            if (showReview)
                waitForShowPopup();


            // Builds the client without connecting. onStart runs right after onCreate and builds a
            // fresh client again while mLocationRequest is still null.
            buildGoogleApiClient();


        // Schedules the location permission check 10 seconds from now rather than during creation.
        startTaskCheckForLocalizationPermission();

        title = (TextView) findViewById(R.id.title);
        searchView = (SearchView) findViewById(R.id.search);
        // Binds the search widget to this activity's searchable configuration; submitted queries
        // come back as ACTION_SEARCH intents in onNewIntent.
        searchView.setSearchableInfo(((SearchManager) getSystemService(SEARCH_SERVICE)).getSearchableInfo(getComponentName()));





        try {

            // checkPlayServices may show a resolution dialog or finish the activity; GCM
            // registration is started only when Play Services report success.
            if (checkPlayServices()) {
                // Start IntentService to register this application with GCM.
                startRegistrationTokenService();
            } else {
                PLog.d("No valid Google Play Services APK found.");
            }

            // The ANDROID_ID is kept both in the application object and in preferences; being
            // inside the try, a failure here is logged and onCreate continues.
            String udid=Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            PineventApplication.getInstance().setDeviceId(udid);
            PreferencesManager.saveSharePreferenceUdid(udid, getBaseContext());

        } catch (Exception e) {

            PLog.sendException(e);
        }




        // Both social clients are handed this activity so their login flows can start from it.
        FacebookClient.getInstance().setActivity(this);
        TwitterClient.getInstance().setActivity(this);


        // The push type is only recorded here; it is acted on in loggedLoadInfo, after the user
        // has logged in.
        typeNotification = getIntent().getIntExtra("type", -1);
        getIntent().getIntExtra("go_start", -1);

        PLog.d(this, "controllo se sto aprendo una push -> type: " + typeNotification);


        // The tutorial is shown when the app has one and the preference says it has not been shown
        // yet; otherwise the start screen is loaded.
        if (!PreferencesManager.getSharePreferenceTutorial2Shown(context) && PineventApplication.getInstance().isThereIsTutorial()) {
            tutorial();
        } else
            logoutAndStart(null);

    }

    /**
     * Asks get_pin.php whether a pin code is mandatory and stores the answer in the application. A
     * response with data.ask_pin equal to 1 sets the flag true; any other integer sets it false; a
     * missing or malformed field also sets it false. A response that does not parse into an object
     * leaves the flag as it was, and a network error is only logged.
     */
    private void checkCode() {
        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> headers = new HashMap<>();


        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PLog.sendException(new RuntimeException("Errore listener error: "+ error.toString() + " --- " + error.getMessage()));


            }
        };

        final Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                PLog.d("Response: " + response);

                JSONObject jObject = JSONParser.getObject(response);
                if (jObject != null) {

                    try {

                        // getJSONObject and getInt throw when "data" or "ask_pin" is absent, which
                        // lands in the catch below and forces the flag to false.
                        JSONObject dataObject = jObject.getJSONObject("data");
                        int askPin = dataObject.getInt("ask_pin");

                        if (askPin == 1) {

                            PineventApplication.getInstance().setMandatoryCode(true);
                        } else {

                            PineventApplication.getInstance().setMandatoryCode(false);
                        }
                    } catch (Exception e) {

                        PLog.sendException(e);
                        PineventApplication.getInstance().setMandatoryCode(false);
                    }
                }
            }
        };
        // Richiesta al server
        try {

            // Both maps are sent empty. An exception while building or queuing the request falls
            // back to a non-mandatory code and tells the user about the connection error.
            CommonFunctions.getRequest("get_pin.php", responseListener, errorListener, params, true, this);

        } catch (Exception e) {

            PLog.sendException(e);
            PineventApplication.getInstance().setMandatoryCode(false);
            Toast.makeText(this, getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
        }
    }


    private void startRegistrationTokenService() {
        // Registration with GCM runs in RegistrationTokenServices, started as a plain service.
        Intent i = new Intent(this, RegistrationTokenServices.class);
        startService(i);
    }


    /**
     * Swaps fragments in the main content view
     */
    public void selectItem(int position) {
        // position is a drawer menu item id, not an index; each case hides or shows the search box
        // and map action to suit the fragment it puts into content_frame.
        PLog.d(context, "index selected: " + position);


        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment fragment;

        switch (position) {
            case R.id.ricerca_eventi:

                // In multi-event mode the searchable event list is shown under the tag "eventi",
                // which onNewIntent, updateUI and onActivityResult look up. In single-event mode
                // the toolbar is hidden and the session's single event opens under the tag
                // "evento".
                if (PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.MULTI_EVENTS) {
                    if (mappaBadge != null)
                        mappaBadge.setVisible(true);

                    searchView.setVisibility(View.VISIBLE);
                    fragment = ListEventsFragment.newInstance(position, isFirst, 0);
                    ft.replace(R.id.content_frame, fragment, "eventi");
                } else {
                    if (mappaBadge != null)
                        mappaBadge.setVisible(false);
                    // Only the default case below makes the toolbar visible again, so it stays
                    // hidden while moving between the other drawer entries.
                    toolbar.setVisibility(View.GONE);

                    fragment = SchedaEventoFragment.newInstance(PineventApplication.getInstance().getSession().getSingleEid(), 0);
                    ft.replace(R.id.content_frame, fragment, "evento");

                }

                // commitAllowingStateLoss lets this run from network callbacks or pushes after the
                // state has been saved, at the cost of losing the change on restore. An
                // IllegalStateException that still escapes is logged instead of crashing.
                try {
                    ft.commitAllowingStateLoss();

                } catch (IllegalStateException e) {

                    PLog.sendException(e);
                }
                break;

            case R.id.in_agenda:
                PLog.d(context, "select item 3");

                searchView.setVisibility(View.GONE);
                if (mappaBadge != null)
                    mappaBadge.setVisible(false);


                // Same list fragment as the event search but with mode 1 instead of 0, which is
                // how the agenda view is selected.
                fragment = ListEventsFragment.newInstance(position, isFirst, 1);
                ft.replace(R.id.content_frame, fragment, "eventi_agenda");
                try {
                    ft.commitAllowingStateLoss();

                } catch (IllegalStateException e) {

                    PLog.sendException(e);
                }
                break;

            case R.id.gallery:

                searchView.setVisibility(View.GONE);
                if (mappaBadge != null)
                    mappaBadge.setVisible(false);


                fragment = GalleryFavouriteFragment.newInstance(position);
                ft.replace(R.id.content_frame, fragment, "gallery");


                try {
                    ft.commitAllowingStateLoss();

                } catch (IllegalStateException e) {

                    PLog.sendException(e);
                }
                break;

            case R.id.chat:

                searchView.setVisibility(View.GONE);
                if (mappaBadge != null)
                    mappaBadge.setVisible(false);

                // Tagged "conversazioni" so receiverPush can refresh the list when a chat push
                // arrives.
                fragment = ConversationsFragment.newInstance(Constants.tipoActivity.MAIN_ACTIVITY);
                ft.replace(R.id.content_frame, fragment, "conversazioni");

                try {
                    ft.commitAllowingStateLoss();

                } catch (IllegalStateException e) {

                    PLog.sendException(e);
                }
                break;

            case R.id.notifiche:

                searchView.setVisibility(View.GONE);
                if (mappaBadge != null)
                    mappaBadge.setVisible(false);
                fragment = NotificationCenterFragment.newInstance(Constants.tipoActivity.MAIN_ACTIVITY);
                // Notifications, settings, powered-by, about and contacts are added without a tag,
                // so nothing in this class looks them up later.
                ft.replace(R.id.content_frame, fragment);

                try {
                    ft.commitAllowingStateLoss();

                } catch (IllegalStateException e) {

                    PLog.sendException(e);
                }
                break;

            case R.id.impostazioni:

                searchView.setVisibility(View.GONE);
                if (mappaBadge != null)
                    mappaBadge.setVisible(false);
                fragment = SettingsFragment.newInstance(position);
                ft.replace(R.id.content_frame, fragment);

                try {
                    ft.commitAllowingStateLoss();

                } catch (IllegalStateException e) {

                    PLog.sendException(e);
                }
                break;

            case R.id.powered_by:

                searchView.setVisibility(View.GONE);
                if (mappaBadge != null)
                    mappaBadge.setVisible(false);
                fragment = PoweredBy.newInstance(position);
                ft.replace(R.id.content_frame, fragment);

                try {
                    ft.commitAllowingStateLoss();

                } catch (IllegalStateException e) {

                    PLog.sendException(e);
                }
                break;

            case R.id.about:
            case R.id.contatti:

                searchView.setVisibility(View.GONE);
                if (mappaBadge != null)
                    mappaBadge.setVisible(false);
                // about and contatti share one branch; the id chooses between the About screen and
                // the business-card fragment.
                fragment = position == R.id.about ? About.newInstance(position) : BigliettiDaVisitaFragment.newInstance(position);
                ft.replace(R.id.content_frame, fragment);

                try {
                    ft.commitAllowingStateLoss();

                } catch (IllegalStateException e) {

                    PLog.sendException(e);
                }
                break;


            // Any id not listed above, for example an extra menu entry, opens settings and also
            // restores the toolbar hidden by the single-event branch.
            default:

                toolbar.setVisibility(View.VISIBLE);
                if (mappaBadge != null)
                    mappaBadge.setVisible(false);
                fragment = SettingsFragment.newInstance(position);
                ft.replace(R.id.content_frame, fragment);

                try {
                    ft.commitAllowingStateLoss();

                } catch (IllegalStateException e) {

                    PLog.sendException(e);
                }
                break;
        }

        // The drawer is closed after every selection, including the ones reached from pushes.
        drawerLayout.closeDrawers();
    }


    /**
     * Replaces the content with StartFragment built from the stored GCM registration id and the
     * device id, tagged "startFragment" so Twitter login results can be forwarded to it.
     */
    public void logoutAndStart(RelativeLayout progressBar) {

        searchView.setVisibility(View.GONE);
        if (mappaBadge != null)
            mappaBadge.setVisible(false);


        String regID = PreferencesManager.getSharePreferenceRegId(context);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        StartFragment fragment = StartFragment.newInstance(regID, PineventApplication.getInstance().getDeviceId_2());
        ft.replace(R.id.content_frame, fragment, "startFragment");

        try {
            ft.commitAllowingStateLoss();

        } catch (IllegalStateException e) {


            PLog.sendException(e);
        }


    }

    /**
     * Shows the tutorial fragment with search and map hidden; whether it has been seen is decided
     * by the tutorial preference checked in onCreate.
     */
    public void tutorial() {

        searchView.setVisibility(View.GONE);
        if (mappaBadge != null)
            mappaBadge.setVisible(false);


        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment fragment = TutorialFragment.newInstance();
        ft.replace(R.id.content_frame, fragment);

        try {
            ft.commitAllowingStateLoss();

        } catch (IllegalStateException e) {

            PLog.sendException(e);
        }


    }


    /**
     * Runs once the session holds a logged-in user (onActivityResult calls it for request 1 with
     * RESULT_OK). It fills the drawer header, marks the session logged, installs the drawer
     * listener and then opens the push target or the event list.
     */
    public void loggedLoadInfo() {

        PLog.d(context, context.getString(R.string.loading));


        //impostazione dati nel drawer

        name.setText(PineventApplication.getInstance().getSession().getFirstName() + " " +
                PineventApplication.getInstance().getSession().getLastName());

        email.setText(PineventApplication.getInstance().getSession().getMail());


        // The avatar is loaded only when the session has a picture; the placeholder is shown while
        // it loads or if loading fails.
        if (PineventApplication.getInstance().getSession().getPic() != null) {
            Utils.setRemoteImagePic(circleView,
                    PineventApplication.getInstance().getSession().getPic(),
                    R.drawable.placeholder);
        }

        PineventApplication.getInstance().getSession().setLogged(true);
        PLog.d(context, "LOGGED TRUE");


        PLog.d("PineventApplication.getInstance().getSingleMultiEvents(): " + PineventApplication.getInstance().getSingleMultiEvents());

        if(PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.SINGLE_EVENTS){

            // getItem takes a position in the menu, not an id, so the application supplies the
            // index of the entry to hide in single-event mode.
            navigationView.getMenu()
                    .getItem(PineventApplication.getInstance().getIndiceCronologiaDaNasconderePerSingleEvents()).setVisible(false);
        }



        // This is the only place in this class that sets the drawer listener, so drawer entries do
        // nothing until the user has logged in.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {


            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Handle navigation view item clicks here.


                menuItem.setCheckable(true);
                menuItem.setChecked(true);
                selectItem(menuItem.getItemId());

                return true;
            }
        });


        // A pending push type takes priority; without one the user lands on the event search or
        // the single event.
        if (typeNotification != -1)
            gestionePush(typeNotification);
        else
            selectItem(R.id.ricerca_eventi);


        // Fetches fresh unread counts; the reply goes to responseListenerPush, which updates the
        // session and the badges.
        CommonFunctions.getUnread(this, responseListenerPush);


        try {

            //controllo se c'è un id tra le app links
            if(getIntent() != null && getIntent().getExtras() != null){
                eventIdFromAppLinks = getIntent().getExtras().getInt("id", -1);

            }

            PLog.d("loggedLoadInfo - app links id: "+ eventIdFromAppLinks);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // fetch the message state from Server
    Response.Listener<String> responseListenerPush = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {

            PLog.d("MyUnreadResponse: " + response);


            JSONObject jObject = JSONParser.getObject(response);
            if (jObject != null) {


                try {

                    PineventApplication.getInstance().getSession().setTextBadgeMessages(jObject.getInt("badge"));
                    PineventApplication.getInstance().getSession().setTextBadgeNotification(jObject.getInt("push_badge"));

                    PLog.d("unreadMessages, notification: " + PineventApplication.getInstance().getSession().getTextBadgeMessages() +
                            ", " + PineventApplication.getInstance().getSession().getTextBadgeNotification());


                    refreshBadge();
                } catch (JSONException e) {

                    PLog.sendException(e);
                } catch (Exception e) {

                    PLog.sendException(e);
                }

            }
        }
    };

    /**
     * Copies the session's unread counts into the badge views: a count above 0 is shown as text,
     * while 0 or less hides the badge (its text is still updated). Views not yet created by
     * onCreateOptionsMenu are skipped.
     */
    public void refreshBadge() {

        PLog.d("refreshBadge");

        try {

            PLog.d("unreadMessages, notification: " + PineventApplication.getInstance().getSession().getTextBadgeMessages() +
                    ", " + PineventApplication.getInstance().getSession().getTextBadgeNotification());


            if (chatBadgeTextview != null) {
                if (PineventApplication.getInstance().getSession().getTextBadgeMessages() > 0) {
                    chatBadgeTextview.setVisibility(View.VISIBLE);
                    chatBadgeTextview.setText(String.valueOf(PineventApplication.getInstance().getSession().getTextBadgeMessages()));

                } else {
                    chatBadgeTextview.setText(String.valueOf(PineventApplication.getInstance().getSession().getTextBadgeMessages()));
                    chatBadgeTextview.setVisibility(View.GONE);
                }
            }


            if (notificheBadgeTextview != null) {

                if (PineventApplication.getInstance().getSession().getTextBadgeNotification() > 0) {
                    notificheBadgeTextview.setVisibility(View.VISIBLE);
                    notificheBadgeTextview.setText(String.valueOf(PineventApplication.getInstance().getSession().getTextBadgeNotification()));

                } else {
                    notificheBadgeTextview.setText(String.valueOf(PineventApplication.getInstance().getSession().getTextBadgeNotification()));

                    notificheBadgeTextview.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {

            PLog.sendException(e);
        }


    }

    @Override
    public void onResume() {

        PLog.d(this, "onResume MainActivity");
        super.onResume();


        // The badges are redrawn first from the counts already in the session, before any new
        // server reply.
        refreshBadge();


        // Within {@code onPause()}, we pause location updates, but leave the
        // connection to GoogleApiClient intact.  Here, we resume receiving
        // location updates if the user has requested them.

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        }


        // Unread counts are fetched only once the menu has been built, since before that there is
        // no badge to show them.
        if (chatBadgeTextview != null || notificheBadgeTextview != null) {
            CommonFunctions.getUnread(this, responseListenerPush);
        }


    }


    @Override
    public void onStart() {
        super.onStart();


        PLog.d(this, "onStart MainActivity " + mGoogleApiClient + mLocationRequest);


      // Marks the activity visible, which the review popup waits for.
      active=true;


        // Without a location request (permission not yet handled) a new client is built but not
        // connected. Once createLocationRequest has run, each onStart reconnects the client, and
        // onConnected then resumes updates.
        if (mLocationRequest == null)
            buildGoogleApiClient();
        else {

            // Begin polling for new location updates.

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && mGoogleApiClient != null) {
                mGoogleApiClient.connect();
            }
        }

    }



    /**
     * After 20 seconds on a background thread, and only if the activity is still started, the
     * access counter is checked on the UI thread. At 5 the review popup appears; otherwise the
     * counter is incremented. For example, a stored 4 becomes 5, and the popup shows at the next
     * qualifying start.
     */
    public  void waitForShowPopup(){

        new Thread() {
            public void run() {
                try {
                    sleep(20000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (context != null && active) {
                            int contatoreAccessi = PreferencesManager.getContatoreAccessi(context);
                            PLog.d(context, "onCreate - contatoreAccessi: " + contatoreAccessi);


                            // The counter is not changed when the popup is shown, so it stays at 5
                            // until an answer in popupRecensione resets it or turns the popup off.
                            if (contatoreAccessi == 5)
                                popupRecensione();

                            else
                                PreferencesManager.setContatoreAccessi(context, contatoreAccessi + 1);

                        }
                    }
                });


            }
        }.start();


    }

    /**
     * Offers three answers: rate now opens the store page and disables the popup; no disables it;
     * later resets the counter to 0, so five more counted starts are needed before it shows again.
     */
    public  void popupRecensione(){

        BlockAlert a = new BlockAlert(this);
        a.setHeaderTitle(getString(R.string.vota));
        a.setHeaderMessage(getString(R.string.recensione));
        a.add(0, getString(R.string.vota_ora), 0);
        a.add(1, getString(R.string.no_voto), 0);
        a.add(2, getString(R.string.vota_dopo), 0);
        a.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem item) {


                switch(item.getItemId()){

                    case 0:
                        // The store page is addressed through the market scheme with
                        // Constants.idApp as the package id.
                        Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Constants.idApp));
                        startActivity(intent);

                        PreferencesManager.setSharePreferenceShowReview(context, false);
                        break;

                    case 1:
                        PreferencesManager.setSharePreferenceShowReview(context, false);
                        break;

                    case 2:
                        PreferencesManager.setContatoreAccessi(context, 0);
                        break;

                    default:
                        break;
                }

            }
        });
        a.show();
    }

    @Override
    public void onStop() {
        super.onStop();

        PLog.d(this, "ONSTOP");

        // Cleared before disconnecting so a pending review popup will not open on a stopped
        // activity; the client is disconnected only when location permission is held.
        active=false;
        if (mGoogleApiClient != null && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mGoogleApiClient.disconnect();
        }
    }


    @Override
    public void onPause() {
        super.onPause();


        // Updates are removed but the client stays connected; onResume requests them again when
        // permission is still granted.
        if (mGoogleApiClient.isConnected() && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            stopLocationUpdates();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // 9000 is the request code given to the Play Services error dialog. A recoverable error
        // shows that dialog, an unrecoverable one finishes the activity, and both return false so
        // GCM registration is skipped.
        int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                PLog.d(context, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {


        PLog.d(context, "onNewIntent");


        // The new intent replaces the stored one first, because everything below reads its extras
        // through getIntent.
        setIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);


            // The query is saved to the recent-suggestions provider with mode 1 and then run on
            // the event list, when that list is currently shown.
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    "com.elnemex.search.PineventSuggestionProvider", 1);
            suggestions.saveRecentQuery(query, null);


            PLog.d(context, "onNewIntent, search query: " + query);

            ListEventsFragment fragment = (ListEventsFragment) getSupportFragmentManager().findFragmentByTag("eventi");
            // The submitted query stays in the field, and focus is cleared so the keyboard closes.
            searchView.setQuery(query, false);
            searchView.clearFocus();


            if (fragment != null) {
                fragment.searchAllEvents(query, true);

            }


        }

        PLog.d(this, "onNewIntent");

        // Unlike onCreate, a push arriving in a new intent is handled immediately, since the
        // activity is already past the login flow.
        typeNotification = getIntent().getIntExtra("type", -1);

        PLog.d(this, "ONNEWINTENT controllo se sto aprendo una push -> type: " + typeNotification);


        if (typeNotification != -1)
            gestionePush(typeNotification);


        try {

            // getExtras can be null, in which case the exception is printed and no app link is
            // handled. With an "id" of 42, for example, the event search is opened and
            // eventIdFromAppLinks keeps 42.
            eventIdFromAppLinks = getIntent().getExtras().getInt("id", -1);
            PLog.d("app links id: " + eventIdFromAppLinks);

            if(eventIdFromAppLinks!=-1)
                selectItem(R.id.ricerca_eventi);


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Handles a push the activity was opened with. It first marks the notification read on the
     * server using the intent's push_id (-1 when absent) and refreshes unread counts when that
     * call answers. Then it routes by type: 0, 2, 3, 4 and 11 are event pushes, 5 opens profile
     * visits and 1 opens a chat. Other types only mark the notification read.
     */
    private void gestionePush(int typeNotification) {
        PLog.d("gestione push type: " + typeNotification);


        int pushId = getIntent().getIntExtra("push_id", -1);

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                PLog.d(context, "Notification Response: " + response);
                try {

                    CommonFunctions.getUnread(MainActivity.this, responseListenerPush);


                } catch (Exception e) {

                    PLog.sendException(e);
                }
            }
        };

        CommonFunctions.readNotification(pushId, responseListener, this);


        try {

            // Event pushes record the event id and agenda flag in static fields before choosing
            // the screen, so the fragments opened next can read them.
            if (typeNotification == 0 || typeNotification == 2 ||
                    typeNotification == 4 || typeNotification == 3 ||
                    typeNotification == 11) {

                eventidFromPush = getIntent().getIntExtra("eventid", -1);

                agenda = getIntent().getIntExtra("agenda", -1);

                PLog.d(context, "agenda0: " + agenda);

                // Weekly (2) and daily (3) pushes open the agenda; poll updates (11) and general
                // promos (0) open the event search.
                if (typeNotification == 2) {

                    CommonFunctions.analyticsSendEvent("Push notification", "Apertura push settimanale", "" + eventidFromPush, this);
                    PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_da_push", "Push Weekly");

                    selectItem(R.id.in_agenda);
                } else if (typeNotification == 11) {

                    CommonFunctions.analyticsSendEvent("Push notification", "Apertura push aggiornamento sondaggio", "" + eventidFromPush, this);
                    PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_da_push", "Push Poll");

                    selectItem(R.id.ricerca_eventi);


                } else if (typeNotification == 3) {

                    CommonFunctions.analyticsSendEvent("Push notification", "Apertura push giornaliera", "" + eventidFromPush, this);
                    PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_da_push", "Push Day");
                    selectItem(R.id.in_agenda);


                } else if (typeNotification == 0) {

                    CommonFunctions.analyticsSendEvent("Push notification", "Apertura push generale", "" + eventidFromPush, this);
                    PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_da_push", "Push Promo");

                    NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Removes the posted notification with id 0 from the status bar.
                    notifManager.cancel(0);

                    selectItem(R.id.ricerca_eventi);

                } else if (typeNotification == 4) {

                    // Check-in (type 4) waits for a usable location behind a progress dialog. One
                    // thread raises attesaTerminata after 30 seconds; another polls every 2
                    // seconds. Polling ends when accuracy drops below 200 m, the 30 seconds pass
                    // or checkin is false. For example, fixes of 350 m then 120 m end the wait at
                    // the poll after the 120 m fix; with no fix yet the -1 accuracy ends it at the
                    // first poll.
                    final ProgressDialog load = ProgressDialog.show(context, null, context.getString(R.string.attesa_localizzazione));


                    checkin = getIntent().getBooleanExtra("checkin", false);
                    attesaTerminata = false;

                    new Thread() {
                        public void run() {
                            try {
                                sleep(30000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            attesaTerminata = true;


                        }


                    }.start();

                    new Thread() {
                        public void run() {

                            do {
                                try {
                                    sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                PLog.d(context, "..." + accuratezza + "attesaTerminata: " + attesaTerminata);
                                //Per il checkin imposto il controllo sulla accuratezza. Si attende finché l'accuratezza
                                //non scende sotto i 200 metri o finché non termina l'attesa

                            } while (accuratezza >= 200 && !attesaTerminata && checkin);

                            // The dialog is dismissed and the agenda opened on the UI thread
                            // because the polling thread cannot touch views.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    load.dismiss();
                                    PLog.d(context, accuratezza + "attesaTerminata: " + attesaTerminata);


                                    PLog.d(context, "gestionePush tipo checkin");
                                    NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                    // Removes the posted notification with id 4.
                                    notifManager.cancel(4);

                                    PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_da_push", "Push Checkin");
                                    CommonFunctions.analyticsSendEvent("Push notification", "Apertura push checkin", "" + eventidFromPush, MainActivity.this);
                                    selectItem(R.id.in_agenda);


                                }
                            });

                        }


                    }.start();


                }

            } else if (typeNotification == 5) {

                CommonFunctions.analyticsSendEvent("Push notification", "Apertura push visita profilo", null, this);

                PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_da_push", "Push Profile");
                // The event search is put underneath first, so going back from the profile-visits
                // screen lands on it.
                selectItem(R.id.ricerca_eventi);
                startActivity(new Intent(context, ChiTiHaVisitatoActivity.class));

            } else if (typeNotification == 1) {


                selectItem(R.id.ricerca_eventi);


                CommonFunctions.analyticsSendEvent("Push notification", "Apertura push messaggio", null, this);

                PineventApplication.getInstance().getDefaultTracker().setUserProperty("utente_da_push", "Push Chat");

                // The chat is opened with the sender taken from the push extras, eid -1 and
                // broadcast 0.
                Intent intent = new Intent(context, ChatActivity.class);
                intent.putExtra("userId", getIntent().getStringExtra("userId"));
                intent.putExtra("username", getIntent().getStringExtra("username"));
                intent.putExtra("eid", -1);

                intent.putExtra("broadcast", 0);
                startActivity(intent);

            }
            PLog.d(this, "controllo se sto aprendo una push -> type, eid: " + typeNotification + ", " + eventidFromPush + "\n checkin: " + checkin);

            // Removing "type" makes a later read of the same intent return -1. The static
            // typeNotification field still keeps the value.
            getIntent().removeExtra("type");

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Asks the user to log in with LinkedIn. OK replaces the content with a new StartFragment, as
     * logoutAndStart does but without hiding search or the map action; the other answer does
     * nothing.
     */
    public void invitoALoginSuLinkedin(final Context context,final String message) {

        BlockAlert a = new BlockAlert(context);

        a.setHeaderTitle(context.getString(R.string.linkedin_login));
        a.setHeaderMessage(message);
        a.add(0, context.getString(R.string.ok), 0);
        a.add(1, context.getString(R.string.no_grazie), 1);//pulsante no
        a.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {


            @Override
            public void onItemSelected(BlockItem item) {

                if (item.getItemId() == 0) {

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();

                    String regID = PreferencesManager.getSharePreferenceRegId(context);

                    StartFragment fragment = StartFragment.newInstance(regID, PineventApplication.getInstance().getDeviceId_2());
                    ft.replace(R.id.content_frame, fragment, "startFragment");


                    try {
                        ft.commitAllowingStateLoss();

                    } catch (IllegalStateException e) {


                        PLog.sendException(e);

                    }

                }

            }
        });
        a.show();


    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        PLog.d(context, "onActivityResult-  code: " + requestCode);


        // A Twitter login result is forwarded to every fragment that may have started it and is
        // currently attached: start screen, profile, single event (only in single-event mode) and
        // event list. Each lookup has its own try, so a failure in one does not stop the others.
        if (requestCode == TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE) {

            try {

                StartFragment fragment = (StartFragment) getSupportFragmentManager().findFragmentByTag("startFragment");
                if (fragment != null) {
                    PLog.d("twitter login start fragment eseguito");
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            try {

                IlTuoProfilo fragment = (IlTuoProfilo) getSupportFragmentManager().findFragmentByTag("il_tuo_profilo");
                if (fragment != null) {

                    PLog.d(context, "twitter login 'il tuo profilo' eseguito");
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.SINGLE_EVENTS) {

                try {

                    SchedaEventoFragment fragment = (SchedaEventoFragment) getSupportFragmentManager().findFragmentByTag("evento");
                    if (fragment != null) {
                        PLog.d(context, "twitter login scheda evento eseguito");
                        fragment.onActivityResult(requestCode, resultCode, data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            try {

                ListEventsFragment fragment = (ListEventsFragment) getSupportFragmentManager().findFragmentByTag("eventi");
                if (fragment != null) {
                    PLog.d("twitter login list events eseguito");
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }else if (requestCode == 3) {

            if (resultCode == RESULT_OK) {

                try {

                    IlTuoProfilo fragment = (IlTuoProfilo) getSupportFragmentManager().findFragmentByTag("il_tuo_profilo");
                    if (fragment != null)
                        fragment.onActivityResult(requestCode, resultCode, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


        }else if (requestCode == 2) {

            if (resultCode == RESULT_OK) {

                try {

                    IlTuoProfilo fragment = (IlTuoProfilo) getSupportFragmentManager().findFragmentByTag("il_tuo_profilo");
                    if (fragment != null)
                        fragment.onActivityResult(requestCode, resultCode, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }else if (requestCode == 64206) {

            // Only successful results with this code go to the Facebook callback manager;
            // cancellations and errors are dropped here.
            if (resultCode == RESULT_OK) {

                callbackManager.onActivityResult(requestCode, resultCode, data);
            }

        }


        // This second chain is checked independently of the one above. Request 1 returning
        // RESULT_OK means a login completed, so loggedLoadInfo builds the logged-in UI.
        if (requestCode == 1) {

            if (resultCode == RESULT_OK)
                loggedLoadInfo();


        } else if (requestCode == 5) {


            // Request 5 is used both for the conversations screen and for the map opened from the
            // toolbar.
            if (resultCode == RESULT_OK) {

                ListEventsFragment fragment = (ListEventsFragment) getSupportFragmentManager().findFragmentByTag("eventi");
                // markerClicked defaults to false when the returning activity did not set it. Only a
                // shown event list (not the start screen) is narrowed to the clicked pins.
                Boolean markerClicked = data.getBooleanExtra("markerClicked", false);

                if (markerClicked && fragment != null) {

                    // The list is rebuilt from the markers chosen on the map, read from
                    // PineventMapFragment's static markerClickedParameter.
                    fragment.popolaLista(PineventMapFragment.markerClickedParameter, false);

                }





            }


        }

        // Request 123 goes to whichever fragment holds the events in the current mode: the single
        // event ("evento") or the list ("eventi").
        if (requestCode == 123 && resultCode == RESULT_OK) {

            if (PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.SINGLE_EVENTS) {

                try {

                    SchedaEventoFragment fragment = (SchedaEventoFragment) getSupportFragmentManager().findFragmentByTag("evento");
                    if (fragment != null) {
                        fragment.onActivityResult(requestCode, resultCode, data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {

                try {

                    ListEventsFragment fragment = (ListEventsFragment) getSupportFragmentManager().findFragmentByTag("eventi");
                    if (fragment != null) {
                        fragment.onActivityResult(requestCode, resultCode, data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        PLog.d("onRequestPermissionsResult MainActivity");


        // Calendar request (0): the event is added only when two results came back, the first is
        // granted and WRITE_CALENDAR is also held. On denial the explanation is shown at most once
        // per activity instance, and only when Android still allows a rationale.
        if (requestCode == 0) {


            PLog.d("Received response for READ_CALENDAR permission request." +grantResults.length);

            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PLog.d("READ_CALENDAR permission has now been granted. Showing preview.");

                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    CommonFunctionsEvent.addEventToCalendar(CommonFunctionsPermission.eventoCalendario, this);
                }



            } else {
                PLog.d("READ_CALENDAR permission was NOT granted.");
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_CALENDAR);

                if(readCalendarCount==0 && showRationale) {

                    CommonFunctionsPermission.explainPermissionCalendar(this);
                    readCalendarCount++;

                }


            }

        } else if (requestCode == 4) {

            // Location request (4): a grant builds the location request, which also connects the
            // client. Only the first denial is handled. Without a rationale (for example "don't
            // ask again") the settings dialog is shown without changing the counter; with one, the
            // explanation is shown and the counter is raised.
            PLog.d("Received response for ACCESS_FINE_LOCATION permissions request.");

            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    createLocationRequest();

                }

            } else {
                PLog.d("ACCESS_FINE_LOCATION permissions were NOT granted. "+ localizationPermissionCount);

                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.ACCESS_FINE_LOCATION);

                if (localizationPermissionCount == 0) {

                    if (!showRationale) {

                        permissionRequestNeverAskAgain(getString(R.string.text_toast_got_to_settings_permission_localization));

                    } else {

                        CommonFunctionsPermission.explainPermissionLocalization(this, getString(R.string.permission_localization_rationale));
                        localizationPermissionCount++;
                    }
                }

            }
        } else if (requestCode == 1) {


            // Request codes 1 and 8 belong to the profile screen and are passed to it when it is
            // attached.
            PLog.d("Received response for READ_EXTERNAL_STORAGE permission request.");


            IlTuoProfilo fragment = (IlTuoProfilo) getSupportFragmentManager().findFragmentByTag("il_tuo_profilo");
            if (fragment != null)
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }else if (requestCode == 8) {

            try {

                IlTuoProfilo fragment = (IlTuoProfilo) getSupportFragmentManager().findFragmentByTag("il_tuo_profilo");
                if (fragment != null)
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } catch (Exception e) {
                e.printStackTrace();
            }



        }
    }


    private void permissionRequestNeverAskAgain(String text) {

        // touchInterceptor reports touches outside the dialog as handled (true) and any other
        // touch as not handled.
        BlockAlert a = new BlockAlert(context) {
            @Override
            public Boolean touchInterceptor(MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    return true;
                }
                return false;

            }


        };

        a.setHeaderTitle(getString(R.string.title_permission_dialog));
        a.setHeaderMessage(text);
        a.add(0, getString(R.string.ok), 0);

        a.add(1, getString(R.string.no), 1);


        a.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem item) {


                // OK sends the user to the app's system settings page; No only closes the dialog.
                if (item.getItemId() == 0) {

                    goToSettings(4);

                } else if (item.getItemId() == 1) {


                }
            }

        });


        a.show();

    }


    private void goToSettings(int requestType) {


        // Opens this package's details page in system settings in a new task. No result is
        // requested, so nothing comes back into onActivityResult.
        Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));

        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myAppSettings);
    }


    /**
     * Raised after the first explanation dialog so location and calendar rationales are shown at
     * most once per activity instance.
     */
    int localizationPermissionCount = 0, readCalendarCount=0, writeCalendarCount=0;


    /**
     * When CommonFunctionsPermission reports the permission for this action as granted, the
     * request is built and the client connected; otherwise the permission is explained or
     * requested.
     */
    public void checkForLocalizationPermissionAndDoRequest(final int action,String textDialog) {
        PLog.d("checkForLocalizationPermission");


        if (CommonFunctionsPermission.checkForLocalizationPermission(context, action)) {

            createLocationRequest();

        } else {
            requestForLocalizationPermission(textDialog);

        }

    }

    /**
     * Shows the explanation when Android says a rationale is due; otherwise requests
     * ACCESS_FINE_LOCATION directly with code 4, whose answer arrives in
     * onRequestPermissionsResult.
     */
    public void requestForLocalizationPermission(final String textDialog) {

        boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(context,
                Manifest.permission.ACCESS_FINE_LOCATION);
        PLog.d("shouldShowRequestPermissionRationale: " + shouldShowRequestPermissionRationale);



        if (shouldShowRequestPermissionRationale) {


            PLog.d(getString(R.string.permission_localization_rationale));
            CommonFunctionsPermission.explainPermissionLocalization(this, textDialog);



        } else {

            // Location permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    4);


        }


    }


    /**
     * Creates the high-accuracy request used by startLocationUpdates and then connects the client;
     * onConnected starts the updates. Every connect call in this class happens only after this
     * method has set mLocationRequest.
     */
    protected void createLocationRequest() {

        PLog.d(context, "location - createLocationRequest");

        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(10000);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(5000);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        PLog.d(context, "location - onConnected");
        // The request passed here is the one created in createLocationRequest.
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        PLog.d(context, "location - onConnectionSuspended");

        // A suspended connection is reopened at once, and onConnected then restarts the updates.
        mGoogleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        PLog.d(context, "location - onLocationChanged");


        mCurrentLocation = location;

        // The time of the fix is stored as a locale time string for logging and saved state.
        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
        if (mCurrentLocation != null)
            latLng=new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());

        // The UI is updated before accuratezza changes, so updateUI works with the new position
        // while the accuracy still holds the previous fix's value.
        updateUI();
        accuratezza = location.getAccuracy();

        PLog.d(context, "attesa - accuratezza: " + accuratezza);
        // A fix better than 200 m disconnects the client, which stops updates until the next
        // connect. It also releases the check-in wait in gestionePush at its next poll. For
        // example, 150 m disconnects, while 250 m keeps updates coming.
        if (accuratezza < 200)
            mGoogleApiClient.disconnect();

    }

    /**
     * Recomputes the distances of the session's visible events from latLng and redraws the event
     * list when it is shown; nothing changes while latLng is still null.
     */
    private void updateUI() {

        PLog.d(context, "Location: " + mCurrentLocation.toString() + "mLastUpdateTime: " + mLastUpdateTime);


       if(latLng!=null){

            Event.recalculateDistancesFrom(latLng, PineventApplication.getInstance().getSession().listaEventiVisibili);

            ListEventsFragment fragment = (ListEventsFragment) getSupportFragmentManager().findFragmentByTag("eventi");
            if (fragment != null) {
                fragment.listaEventiView.getAdapter().notifyDataSetChanged();
            }
        }


    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        // Only logged: no retry or resolution is attempted, so updates stay off until something
        // calls connect again.
        PLog.d(context, "location - onConnectionFailed");

    }

    /**
     * Requests location updates from the FusedLocationApi.
     */
    protected void startLocationUpdates() {

        PLog.d(context, "location - startLocationUpdates");

        // The permission is checked again here because onConnected can run after the user has
        // revoked it.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        }
    }

    /* Metodo per costruire il GoogleApiClient */

    protected synchronized void buildGoogleApiClient() {

        // Registers this activity as connection, failure and location callback for the
        // LocationServices API; connect is called separately.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }




    /**
     * Waits 10 seconds on a background thread, then runs the location permission check on the UI
     * thread with action 4, the same code used for the permission request.
     */
    private void startTaskCheckForLocalizationPermission() {

        new Thread() {
            public void run() {
                try {
                    sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        checkForLocalizationPermissionAndDoRequest(4, getString(R.string.permission_localization_rationale));
                    }
                });

            }
        }.start();

    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    protected void stopLocationUpdates() {


        // Removes this activity as listener; the client itself stays connected.
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Stores the current location and update time under fixed keys before the superclass saves
        // the view state.
        savedInstanceState.putBoolean("requesting-location-updates-key", true);
        savedInstanceState.putParcelable("location-key", mCurrentLocation);
        savedInstanceState.putString("last-updated-time-string-key", mLastUpdateTime);

        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    public void onBackPressed() {

        // Back first collapses an expanded search box, then closes an open drawer, and only then
        // performs the default back action.
        if (searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
            supportInvalidateOptionsMenu();
        } else if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else
            super.onBackPressed();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // The chat badge view is looked up first under menu_badge_text and then again under
        // menu_badge after ActionItemBadge.update; the later lookup is the one refreshBadge and
        // receiverPush use.
        MenuItem chatBadge = menu.findItem(R.id.item_samplebadge);
        View chatView = chatBadge.getActionView();
        chatBadgeTextview = (TextView) chatView.findViewById(R.id.menu_badge_text);


        Drawable imgMessages = getResources().getDrawable(R.drawable.icon_messages_white);
        // The white icon is tinted with the app icon colour using MULTIPLY before being handed to
        // the badge library.
        imgMessages.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.pinevent_colour_icon), PorterDuff.Mode.MULTIPLY));


        ActionItemBadge.update(this, menu.findItem(R.id.item_samplebadge), imgMessages, ActionItemBadge.BadgeStyles.RED, PineventApplication.getInstance().getSession().getTextBadgeMessages());
        chatBadgeTextview = (TextView) chatBadge.getActionView().findViewById(R.id.menu_badge);


        mappaBadge = menu.findItem(R.id.item_mappa);
        Drawable imgMap = getResources().getDrawable(R.drawable.ic_map_white_36dp);
        imgMap.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.pinevent_colour_icon), PorterDuff.Mode.MULTIPLY));

        mappaBadge.setIcon(imgMap);

        // In single-event mode the map action is hidden, since there is only one event to place.
        if(PineventApplication.getInstance().getSingleMultiEvents()==Constants.singleMultiEvents.SINGLE_EVENTS && mappaBadge!=null)
            mappaBadge.setVisible(false);


        MenuItem notificheBadge = menu.findItem(R.id.item_notifiche);
        View notificheView = notificheBadge.getActionView();
        // The notification badge view is found the same way as the chat one: menu_badge_text
        // first, then menu_badge after the update.
        notificheBadgeTextview = (TextView) notificheView.findViewById(R.id.menu_badge_text);


        Drawable imgNotification = getResources().getDrawable(R.drawable.ic_notifications_white_24dp);
        imgNotification.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.pinevent_colour_icon), PorterDuff.Mode.MULTIPLY));

        ActionItemBadge.update(this, menu.findItem(R.id.item_notifiche), imgNotification, ActionItemBadge.BadgeStyles.RED, PineventApplication.getInstance().getSession().getTextBadgeNotification());
        notificheBadgeTextview = (TextView) notificheBadge.getActionView().findViewById(R.id.menu_badge);
        // Badges are shown from the session's stored counts at once, and fresh counts are then
        // requested from the server.
        refreshBadge();


        CommonFunctions.getUnread(this, responseListenerPush);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.item_samplebadge) {

            PLog.d("onOptionsItemSelected: " + id);

            CommonFunctions.analyticsSendEvent("Centro Messaggi", "Open", "", this);
            Intent intent = new Intent(context, ConversationsActivity.class);
            // Conversations are opened with request 5, the code onActivityResult also uses for the
            // map.
            startActivityForResult(intent, 5);


        } else if (id == R.id.item_notifiche) {

            Intent intent = new Intent(context, NotificationCenterActivity.class);
            CommonFunctions.analyticsSendEvent("Centro Messaggi", "Open", "", this);
            startActivity(intent);


        } else if (id == R.id.item_mappa) {

            Intent intent = new Intent(context, MappaActivity.class);
            // The map is opened with "scheda" 2 and request 5 so a marker selection can come back
            // in onActivityResult and narrow the event list.
            intent.putExtra("scheda", 2);
            startActivityForResult(intent, 5);

        } else if (id == android.R.id.home) {
            // The home item opens the drawer, the same as the toolbar's navigation icon.
            drawerLayout.openDrawer(GravityCompat.START);
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }


    @Override
    public void receiverPush(int type, int eid) {

        // The base class handles the push first; this method then updates only the parts of this
        // screen that depend on the push type, reading the counts from the session.
        super.receiverPush(type, eid);

        PLog.d("receiverPush di MainActivity");

        // Chat pushes (type 1) refresh the conversation list if it is shown and redraw the chat
        // badge from the session count.
        if (type == 1) {


            ConversationsFragment conversazioni = (ConversationsFragment) getSupportFragmentManager().findFragmentByTag("conversazioni");

            if (conversazioni != null)
                conversazioni.refresh();


            if (chatBadgeTextview != null) {
                if (PineventApplication.getInstance().getSession().getTextBadgeMessages() > 0) {
                    chatBadgeTextview.setVisibility(View.VISIBLE);
                    chatBadgeTextview.setText(String.valueOf(PineventApplication.getInstance().getSession().getTextBadgeMessages()));

                } else {
                    chatBadgeTextview.setText(String.valueOf(PineventApplication.getInstance().getSession().getTextBadgeMessages()));
                    chatBadgeTextview.setVisibility(View.GONE);
                }
            }

        } else if (type == 10) {


            SchedaEventoFragment fragment = (SchedaEventoFragment) getSupportFragmentManager().findFragmentByTag("evento");

            if (fragment != null) {


                fragment.receiverPushUpdateSlide(type, eid);


            }


        }else if (type == 11) {


            SchedaEventoFragment fragment = (SchedaEventoFragment) getSupportFragmentManager().findFragmentByTag("evento");

            if (fragment != null) {


                fragment.receiverPushUpdatePoll(type, eid);


            }


        } else  {



            if (notificheBadgeTextview != null) {

                if (PineventApplication.getInstance().getSession().getTextBadgeNotification() > 0) {
                    notificheBadgeTextview.setVisibility(View.VISIBLE);
                    notificheBadgeTextview.setText(String.valueOf(PineventApplication.getInstance().getSession().getTextBadgeNotification()));

                } else {
                    notificheBadgeTextview.setText(String.valueOf(PineventApplication.getInstance().getSession().getTextBadgeNotification()));
                    notificheBadgeTextview.setVisibility(View.GONE);
                }
            }


        }

    }


}
