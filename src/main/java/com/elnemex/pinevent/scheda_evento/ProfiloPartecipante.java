/*
 * Shows one event participant's profile. onCreate reads the participant passed as JSON in the
 * intent, wires the social buttons with onClick, then calls getUser to fetch the full record from
 * the server. The response builds a fresh PinEventUser and hands it to refresh, which fills the
 * header, photo, social, chat and contact buttons and the skills list, then rebinds the social
 * buttons to the new data. The contact button calls setContact; on success it flips the friend
 * flag and, for requests from this screen, runs refresh again. A shared progress overlay is shown
 * before each request and hidden by that request's listeners.
 */
package com.elnemex.pinevent.scheda_evento;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.elnemex.models.PinEventScreen;
import com.elnemex.models.PinEventUser;
import com.elnemex.pinevent.ChatActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;
import com.elnemex.utility.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfiloPartecipante extends BaseActivity {

    /**
     * Full-screen loading overlay; getUser and setContact make it visible before sending, and
     * their listeners hide it again.
     */
    RelativeLayout progressBar;
    private static final float MAX_TEXT_SCALE_DELTA = 0.3f;
    /**
     * Social link buttons; refresh hides each one whose source field is null or at most one
     * character long.
     */
    ImageButton tw, lk, fb;
    /**
     * Holds this activity so the anonymous listeners can launch intents and read resources through
     * it.
     */
    Context context;
    FloatingActionButton addUser, chat;
    CollapsingToolbarLayout mCollapsingToolbar;
    float y;

    Toolbar toolbar;
    AppCompatTextView profileName, profileCompany, profilePosition;
    CircleImageView iv;
    CoordinatorLayout coordinatorLayout;
    LinearLayout layoutPrincipaleSkills;
    /**
     * Event the profile is viewed within; 0 means none, and getUser then leaves the "eid"
     * parameter out of the request.
     */
    int eventId = 0;
    /**
     * Filled from the "io_checked" extra; in this class it is only written to the log.
     */
    Boolean ioChecked = false;

    /**
     * Origins of a contact change, passed as src to setContact; only CONTACT_FROM_PROFILE makes
     * setContact redraw this screen after a successful change.
     */
    public final static int CONTACT_FROM_PARTECIPANTI=0;
    public final static int CONTACT_FROM_CONTATTI=1;
    public final static int CONTACT_FROM_ULTIMI_VISITATI=2;
    public final static int CONTACT_FROM_PROFILE=3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_user2);
        // Marks this screen as current in the application object; onResume repeats this when the
        // user returns from another activity.
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.PROFILO_PARTECIPANTE);

        tw = (ImageButton) findViewById(R.id.tw);
        lk = (ImageButton) findViewById(R.id.lk);
        fb = (ImageButton) findViewById(R.id.fb);

        profileName = (AppCompatTextView) findViewById(R.id.profileName);
        profileCompany = (AppCompatTextView) findViewById(R.id.profileCompany);
        profilePosition = (AppCompatTextView) findViewById(R.id.profilePosition);
        iv = (CircleImageView) findViewById(R.id.profilePic);
        mCollapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);

        addUser = (FloatingActionButton) findViewById(R.id.fab_add_contact);
        chat = (FloatingActionButton) findViewById(R.id.fab_chat);
        layoutPrincipaleSkills = (LinearLayout) findViewById(R.id.layout_principale_skills);
        progressBar =  (RelativeLayout) findViewById(R.id.progress_bar);
        context=this;

        Gson gson = new Gson();

        // The extras must carry "user" as a JSON-serialised PinEventUser, plus "event_id" and
        // "io_checked"; getInt and getBoolean give 0 and false when those keys are absent.
        String gsonUser = getIntent().getExtras().getString("user");
        eventId = getIntent().getExtras().getInt("event_id");
        ioChecked = getIntent().getExtras().getBoolean("io_checked");
        PLog.d(context, "ProfiloPartecipanti - eventID: "+eventId+", "+ioChecked);

        // This partial user only drives the first button bindings and supplies the id for the
        // fetch; the visible fields are filled later by refresh.
        final PinEventUser user = gson.fromJson(gsonUser, PinEventUser.class);

        // Binds the social buttons now so they respond before the server reply arrives; refresh
        // binds them again with the fetched data.
        onClick(user);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Title cleared so only the collapsing toolbar's title, which refresh sets to the full
        // name, shows the user.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Icona back
        toolbar.setNavigationIcon(ResourcesCompat.getDrawable(getResources(),R.drawable.ic_arrow_back_white_24dp, null));
        
        PLog.d(context,"getUser");
        // refresh runs later from this request's response listener, not from onCreate.
        getUser(this, user.id, eventId);
    }

    /**
     * Replaces the listeners of all three social buttons. Each one opens its link, logs an
     * analytics event and reports a profile visit, passing a different first argument per button.
     * The Firebase event is sent only when the app instance, its session and the session mail are
     * all non-null.
     */
    public void onClick(final PinEventUser user){
        tw.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(user.twurl, context);
                CommonFunctions.analyticsSendEvent("Partecipante premuto", "Aperto twitter", null, context);
                if(PineventApplication.getInstance()!=null && PineventApplication.getInstance().getSession()!=null && PineventApplication.getInstance().getSession().getMail()!=null) {
                    CommonFunctions.firebaseAnalyticsSendEvent(PineventApplication.getInstance().getSession().getId(), PineventApplication.getInstance().getSession().getMail(), ""+eventId, "PROFILE_VISIT_TW", context);
                }
                CommonFunctions.sendProfileVisit(2, user.id, ProfiloPartecipante.this);
            }
        });
        lk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(user.lkurl, context);
                CommonFunctions.analyticsSendEvent("Partecipante premuto", "Aperto linkedin", null, context);

                CommonFunctions.sendProfileVisit(1, user.id, ProfiloPartecipante.this);
                if(PineventApplication.getInstance()!=null && PineventApplication.getInstance().getSession()!=null && PineventApplication.getInstance().getSession().getMail()!=null) {
                    CommonFunctions.firebaseAnalyticsSendEvent(PineventApplication.getInstance().getSession().getId(), PineventApplication.getInstance().getSession().getMail(), ""+eventId, "PROFILE_VISIT_LK", context);
                }
            }
        });
        fb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this button wraps the opening in try/finally, so the visit report and
                // Firebase event still run when getting or opening the link throws.
                try {
                    openUrl(user.getFbUrl(), context);
                    CommonFunctions.analyticsSendEvent("Partecipante premuto", "Aperto facebook", null, context);

                } catch (Exception e) {
                    PLog.sendException(e);
                } finally {
                    CommonFunctions.sendProfileVisit(0, user.id, ProfiloPartecipante.this);
                    if(PineventApplication.getInstance()!=null && PineventApplication.getInstance().getSession()!=null && PineventApplication.getInstance().getSession().getMail()!=null) {
                        CommonFunctions.firebaseAnalyticsSendEvent(PineventApplication.getInstance().getSession().getId(), PineventApplication.getInstance().getSession().getMail(), ""+eventId, "PROFILE_VISIT_FB", context);
                    }
                }
            }
        });
    }

    /**
     * Opens the link in whatever activity handles ACTION_VIEW for it. Any exception from parsing
     * or launching, such as no installed app handling the link, is printed and swallowed, so a bad
     * link leaves the screen unchanged.
     */
    public void openUrl(String url, Context context) {
        try {
            PLog.d( "Apri url: " + url);
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(myIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels and returns -1 when it is not
     * defined. The TypedArray is recycled before returning because it comes from a shared pool.
     */
    protected int getActionBarSize() {
        TypedValue typedValue = new TypedValue();
        int[] textSizeAttr = new int[] { R.attr.actionBarSize };
        int indexOfAttrTextSize = 0;
        TypedArray a = obtainStyledAttributes(typedValue.data, textSizeAttr);
        int actionBarSize = a.getDimensionPixelSize(indexOfAttrTextSize, -1);
        a.recycle();
        return actionBarSize;
    }

    /**
     * Rebuilds the whole profile from a fully loaded user. Skill views are removed first, so
     * calling it again, as setContact does, doesn't duplicate them. user.skills must be non-null,
     * and a session must exist because its id is compared with the user's.
     */
    public void refresh(final PinEventUser user) {

        layoutPrincipaleSkills.removeAllViews();
        mCollapsingToolbar.setTitle(user.name + " " + user.surname);
        profileCompany.setText(user.company);
        profilePosition.setText(user.role);

        // Loading image with universal image loader from internet
        if(user.pic== null || user.pic.length()<=10) {
            // Null values and values of ten characters or fewer count as no picture, so the
            // placeholder is set without any network load.
            iv.setImageResource(R.drawable.placeholder);
        } else {
            // RGB_565 uses two bytes per pixel instead of four and drops alpha. Images are cached
            // on disk only, and load failures or empty URIs fall back to the placeholder.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .showImageOnFail(R.drawable.placeholder)
                    .showImageForEmptyUri(R.drawable.placeholder)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .build();

            ImageLoader.getInstance().displayImage(user.pic, iv, options);
        }

        // A link counts as present only when it is longer than one character; otherwise the button
        // is set to GONE and takes no space in the layout.
        if (user.lkurl != null && user.lkurl.length()>1) {
            lk.setBackgroundColor(context.getResources().getColor(R.color.social_colour));
            lk.setImageDrawable(context.getResources().getDrawable(R.drawable.user_linkedin_white));
            lk.setVisibility(View.VISIBLE);
        } else {
            lk.setVisibility(View.GONE);
        }

        if (user.twurl != null && user.twurl.length()>1) {
            tw.setBackgroundColor(context.getResources().getColor(R.color.social_colour));
            tw.setImageDrawable(context.getResources().getDrawable(R.drawable.user_twitter_white));
            tw.setVisibility(View.VISIBLE);
        } else {
            tw.setVisibility(View.GONE);
        }

        // This button's visibility depends on fbid, while its click handler opens getFbUrl().
        if (user.fbid != null && user.fbid.length()>1) {
            fb.setBackgroundColor(context.getResources().getColor(R.color.social_colour));
            fb.setImageDrawable(context.getResources().getDrawable(R.drawable.user_facebook_white));
            fb.setVisibility(View.VISIBLE);
        } else {
            fb.setVisibility(View.GONE);
        }

        // The icon follows the current friend flag: the remove icon for an existing contact, the
        // add icon otherwise.
        addUser.setImageResource(user.friend ? R.drawable.ic_person_remove_white_24dp : R.drawable.ic_person_add_white_24dp);
        chat.setImageResource(R.drawable.icon_messages_white);
        chat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfiloPartecipante.this.context, ChatActivity.class);
                intent.putExtra("userId", user.id);
                intent.putExtra("username", user.name+" "+user.surname);
                context.startActivity(intent);
            }
        });

        // On one's own profile the chat and contact buttons are taken out of the layout entirely
        // rather than hidden.
        if(user.id.compareTo(PineventApplication.getInstance().getSession().getId())==0){
            coordinatorLayout.removeView(chat);
        }

        addUser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PLog.d(context, "addUser");
                // The action sent follows the flag at click time; setContact flips the flag on
                // success, so the next click sends the opposite action.
                if(user.friend) {
                    setContact("remove", user, CONTACT_FROM_PROFILE);
                    CommonFunctions.analyticsSendEvent("Partecipante premuto", "Rimosso dalla rubrica", null, context);
                } else {
                    setContact("add", user, CONTACT_FROM_PROFILE);
                    CommonFunctions.analyticsSendEvent("Partecipante premuto", "Aggiunto in rubrica", null, context);
                }
            }
        });

        if(user.id.compareTo(PineventApplication.getInstance().getSession().getId())==0){
            coordinatorLayout.removeView(addUser);
        }

        AppCompatTextView tv1= null;
        LinearLayout.LayoutParams lp = null;

        // Skills section: a header, then the first ten skills one per row. If there are more than
        // ten, a second header with the user's first name follows, and the remaining skills are
        // laid out two per row. With an empty list nothing is added.
        if(user.skills.size()>0) {
            tv1 = new AppCompatTextView(context);
            tv1.setText(context.getString(R.string.competenze_principali));
            tv1.setTextColor(getResources().getColor(R.color.pinevent_blue));
            tv1.setTextSize(22);
            tv1.setTypeface(null, Typeface.BOLD);
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(10, 10, 10, 10);
            tv1.setLayoutParams(lp);
            tv1.setPadding(10, 10, 10, 10);
            layoutPrincipaleSkills.addView(tv1);

            // Caps the single-column part at ten; with 7 skills limiteFor becomes 7 and the second
            // section is skipped.
            int limiteFor=10;

            if(user.skills.size()<10){
                limiteFor=user.skills.size();
            }
            for(int i = 0; i< limiteFor; i++){
                tv1=setTextViewSkill(user.skills.get(i));
                layoutPrincipaleSkills.addView(tv1);
            }

            if(user.skills.size()>10){

                tv1 = new AppCompatTextView(context);
                tv1.setText(context.getString(R.string.altre_competenze)+" "+user.name);
                tv1.setTextColor(getResources().getColor(R.color.pinevent_blue));
                tv1.setTextSize(22);
                tv1.setTypeface(null, Typeface.BOLD);
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(10, 10, 10, 10);
                tv1.setLayoutParams(lp);
                tv1.setPadding(10, 10, 10, 10);

                layoutPrincipaleSkills.addView(tv1);

                // Remaining skills are laid out two per row
                for(int i = 10; i< user.skills.size(); i=i+2){

                    // Trace with 13 skills: i takes the values 10 and 12, so one row holds skills
                    // 10 and 11 and the last row holds skill 12 alone.
                    LinearLayout ll = new LinearLayout(context);
                    ll.setOrientation(LinearLayout.HORIZONTAL);

                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                    );
                    lparams.weight = 2f;

                    ll.setLayoutParams(lparams);

                    // Each chip carries weight 1, so two chips in a row split its width equally.
                    tv1=setTextViewSkill(user.skills.get(i));
                    ll.addView(tv1);
                    // For an odd count the last row asks for one index past the end; the
                    // IndexOutOfBoundsException is caught and the row keeps its single chip.
                    try {

                        AppCompatTextView tv2 = setTextViewSkill(user.skills.get(i + 1));
                        ll.addView(tv2);

                    } catch (IndexOutOfBoundsException e) {
                        PLog.d(context, "skills dispari");
                    }
                    layoutPrincipaleSkills.addView(ll);
                }

            }
        }
        // Records the name view's vertical position once the profile has been laid out with the
        // fetched data.
        y = profileName.getY();
        // Rebinds the social buttons so they use the fetched links rather than the partial user
        // from the intent.
        onClick(user);
    }

    /**
     * Builds one skill chip with 18sp text, pixel margins and padding, weight 1, and a
     * rounded-rectangle background with a 1px black border.
     */
    private AppCompatTextView setTextViewSkill(final String skill){
        AppCompatTextView tv1 = new AppCompatTextView(context);
        tv1.setText(skill);
        tv1.setTextSize(18);
        PLog.d(context,"test!!");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(5, 5, 5, 5);
        lp.weight = 1f;
        tv1.setLayoutParams(lp);
        tv1.setPadding(10, 10, 10, 10);
        tv1.setTextColor(context.getResources().getColor(R.color.pinevent_black));
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(5);
        gd.setStroke(1, getResources().getColor(R.color.pinevent_black));
        // setBackground exists only from API 16 onwards, so older devices use the deprecated
        // setBackgroundDrawable instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            tv1.setBackgroundDrawable(gd);
        } else {
            tv1.setBackground(gd);
        }
        return tv1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.PROFILO_PARTECIPANTE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, in practice the toolbar's up arrow, is treated as back navigation.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed has finished the activity, so this slide animation
        // replaces the default exit transition.
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * Fetches the participant's full profile from get_user.php and passes it to refresh. The
     * request carries the viewer's id as uid, the participant as pid, the event as eid when it is
     * non-zero, and a token made by MD5-hashing the viewer's id joined with a fixed string.
     */
    public void getUser(final Context context, String idPartecipante, int eventId){

        progressBar.setVisibility(View.VISIBLE);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid",""+ PineventApplication.getInstance().getSession().getId());
        params.put("pid",idPartecipante);
        if(eventId != 0){
            params.put("eid",""+eventId);
        }
        params.put("token", Utils.md5(PineventApplication.getInstance().getSession().getId()+"TOKEN_SALT_PLACEHOLDER"));

        Response.Listener<String> responseListenergetUser = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                PLog.d(context, "MyDetailsResponse: " + response);

                try {

                    // Any parsing failure is reported through PLog.sendException and the screen
                    // keeps its earlier content; the overlay is hidden afterwards in both cases.
                    JSONObject user = new JSONObject(response);
                    if (user != null) {
                        String twid = JSONParser.getString(user, "twid");
                        // The link stays the literal text "null" when twid is "null" or empty;
                        // otherwise it is built from twid.
                        String twUrl = "null";

                        if (!twid.equals("null") && !twid.equals("")) {
                            twUrl = "https://twitter.com/intent/user?user_id=" + JSONParser.getString(user, "twid");
                        }

                        PLog.d(context, twid + ", " + twUrl);

                        JSONArray skillsArray=JSONParser.getArray(user, "skills");
                        PLog.d(context, "skills: "+skillsArray);

                        ArrayList<String> skills= new ArrayList<String>();

                        if(skillsArray!=null){
                            for(int i = 0; i < skillsArray.length(); i++){
                                // Each skills element is cast to String, so a non-string entry
                                // throws and aborts handling of the whole response.
                                String skill=(String)skillsArray.get(i);
                                skills.add(skill);
                            }
                        }

                        PinEventUser newUser = new PinEventUser(
                                JSONParser.getString(user, "uid"),
                                JSONParser.getString(user, "name"),
                                JSONParser.getString(user, "surname"),
                                JSONParser.getString(user, "company"),
                                JSONParser.getString(user, "role"),
                                JSONParser.getString(user, "pic"),
                                JSONParser.getString(user, "fbid"),
                                JSONParser.getString(user, "lkurl"),
                                twUrl,
                                JSONParser.getBoolean(user, "is_checked"),
                                JSONParser.getBoolean(user, "is_friend"),
                                skills);
                        newUser.setIsChat(JSONParser.getBoolean(user, "is_chat"));
                        PLog.d("fbUrl: "+JSONParser.getString(user, "fburl"));
                        newUser.setFbUrl(JSONParser.getString(user, "fburl"));
                        // Hands the rebuilt user to refresh, which replaces the data from the
                        // intent on screen.
                        refresh(newUser);

                    }
                } catch (Exception e) {
                    PLog.sendException(e);
                }

                progressBar.setVisibility(View.GONE);
            }
        };

        // On a network failure the overlay is hidden and the error is reported; the user sees no
        // message.
        Response.ErrorListener errorListenergetUser = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                PLog.sendException(new RuntimeException("Errore listener event detail v2: " + error.toString() + " --- " + error.getMessage()));
            }
        };
        // If the request cannot even be started, the overlay is hidden and a connection-error
        // snackbar is shown.
        try {
            CommonFunctions.getRequest("get_user.php", responseListenergetUser, errorListenergetUser, params, true, context);

        } catch (Exception e) {
            PLog.sendException(e);
            progressBar.setVisibility(View.GONE);
            Snackbar.make(coordinatorLayout, context.getString(R.string.errore_connessione), Snackbar.LENGTH_LONG).show();
        }

    }

    /**
     * Adds or removes a contact on the server through contacts.php. tipoAzione is sent as "method"
     * and compared with "add" on success, so any other value counts as a removal. The token comes
     * from stored preferences, unlike the hashed token built in getUser.
     */
    public void setContact(final String tipoAzione, final PinEventUser contact, final int src) {

        progressBar.setVisibility(View.VISIBLE);

        HashMap<String,String> params = new HashMap<String, String>();
        params.put("uid", PineventApplication.getInstance().getSession().getId());
        params.put("cid", contact.id);
        params.put("method", tipoAzione);
        params.put("token", PreferencesManager.getSharePreferenceToken(context));

        Response.Listener<String> responseListenerContacts = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // The overlay is hidden before parsing, so it clears even if the reply cannot be
                // read.
                progressBar.setVisibility(View.GONE);
                PLog.d(context,"MyAddContactsResponse: " + response);
                try {
                    JSONObject jsonContact = new JSONObject(response);
                    int error = JSONParser.getInt(jsonContact, "error");

                    // Only error 0 changes state; any other value, or a reply that fails to parse,
                    // leaves the flag and the icon unchanged.
                    if (error == 0) {  // tutto ok!

                        if (tipoAzione.compareTo("add") == 0) {
                            contact.friend = true;
                            addUser.setImageResource(R.drawable.ic_person_remove_white_24dp);
                        } else {
                            contact.friend = false;
                            addUser.setImageResource(R.drawable.ic_person_add_white_24dp);
                        }

                        if(src==CONTACT_FROM_PROFILE){
                            // Redraws from the object in hand with its updated flag, without
                            // fetching the profile again.
                            refresh(contact);
                        }
                    }
                } catch (Exception ignored) {

                }
            }
        };

        Response.ErrorListener errorListenerDismissLoading = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                PLog.sendException(new RuntimeException("Errore listener dismiss loading: " + error.toString() + " --- " + error.getMessage()));
            }
        };

        // If the request cannot be started, the failure is reported and a connection-error
        // snackbar is shown.
        try {
            CommonFunctions.getRequest("contacts.php", responseListenerContacts, errorListenerDismissLoading, params, true, context);

        } catch (Exception e) {
            PLog.sendException(e);
            Snackbar.make(coordinatorLayout, context.getString(R.string.errore_connessione), Snackbar.LENGTH_LONG).show();
        }

    }

}
