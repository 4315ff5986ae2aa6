/*
 * Shows the PDF slides of the event held by the parent screen, either as one embedded viewer or as
 * a card list, and holds them back behind a follow or newsletter step when the event asks for it.
 * newInstance hands in the parent and a shared progress overlay; onCreateView then wires the
 * views, and getPdf fetches the PDF list, stores it on the parent's event and passes control to
 * checkIfBlur. checkIfBlur either calls loadFragment at once or asks the newsletter service
 * whether the slides are visible. When they are not, a tappable image covers the content and leads
 * to a Twitter login, the follow dialog or the newsletter form. The unlocking paths all end in
 * loadFragment, and the parent's event (its PDF list, dates, flags and followOrganizer) is the
 * state they share.
 */
package com.elnemex.pinevent.scheda_evento;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.artifex.mupdflib.PDFFragment;
import com.elnemex.adapters.PdfCardListAdapter;
import com.elnemex.components.BlockAlert;
import com.elnemex.components.BlockItem;
import com.elnemex.models.Pdf;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.twitter.RelationshipContainer;
import com.elnemex.twitter.Tweet;
import com.elnemex.twitter.TwitterClient;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.Constants;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PdfCommonFunctions;
import com.elnemex.utility.PreferencesManager;
import com.elnemex.utility.Utils;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Keeps only view references of its own; the event, the PDF list and the overlay belong to the
 * parent, so parentFragment must be set through newInstance before the view is created.
 */
public class MultiPDFFragment extends Fragment {

    /**
     * Shows one card per PDF when the event has more than one; it is filled by refreshListPdf.
     */
    RecyclerView recyclerView;
    SchedaEventoFragmentCommon parentFragment;
    /**
     * Pull-to-refresh reruns getPdf; both the success and the error listener of that request stop
     * its spinner.
     */
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Container for the single embedded PDFFragment; it is hidden whenever a placeholder message
     * or the card list is shown instead.
     */
    FrameLayout frame;
    /**
     * Message shown in place of the slides, for example for an empty list or for a PDF that is
     * disabled, not yet visible or needs check-in.
     */
    TextView placeholder;
    /**
     * Kept invisible in most cases; only an ended event whose slides are not always available
     * hands it to PdfCommonFunctions.buttonBuyDownload.
     */
    Button buyButton;

    /**
     * Loading overlay shared with the parent and supplied by newInstance; it can be null, which is
     * why each use checks it first.
     */
    public RelativeLayout progressBar;
    /**
     * Overlay that holds the tappable image standing in for the slides until the follow or
     * newsletter step is done; it starts hidden.
     */
    FrameLayout containerForBlur;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.multi_pdf, container, false);
        // parentFragment is set only by newInstance and is not kept in the arguments, so a
        // fragment recreated by the system has no parent here; its views then stay unwired and no
        // request is made.
        if(parentFragment != null) initViews(view);
        return view;
    }
    private void initViews(View view){

        placeholder = (TextView) view.findViewById(R.id.placeholder);
        recyclerView = (RecyclerView) view.findViewById(R.id.pdfview);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        frame = (FrameLayout) view.findViewById(R.id.frame);
        containerForBlur = (FrameLayout) view.findViewById(R.id.container_for_blur);
        containerForBlur.setVisibility(View.GONE);
        buyButton = (Button) view.findViewById(R.id.buyButton);
        // The refresh callback posts getPdf through a new Handler with zero delay, so the request
        // starts on a later pass of the current thread's message queue rather than inside the
        // listener call.
        swipeRefreshLayout.setOnRefreshListener(() -> new Handler().postDelayed(this::getPdf, 0));
        // Loads the list on first display; the reply path runs checkIfBlur, which decides what the
        // views end up showing.
        getPdf();
    }

    /**
     * Builds a new card adapter from the parent's event on each call, passing the shared overlay
     * along. Nothing happens when the event is null. A null or empty PDF list still sets the new
     * adapter but turns the placeholder on instead of notifying it.
     */
    public void refreshListPdf(){

        if(parentFragment.event!=null) {
            PLog.d("refreshListPdf: " + parentFragment.event.getListaPartecipanti());

            PdfCardListAdapter adapter = new PdfCardListAdapter(getActivity(), parentFragment.event, progressBar);

            recyclerView.setScrollContainer(false);
            recyclerView.setAdapter(adapter);
            if(parentFragment.event.getPdfList()!=null && parentFragment.event.getPdfList().size()>0){
                recyclerView.getAdapter().notifyDataSetChanged();
                placeholder.setVisibility(View.GONE);
            }
            else placeholder.setVisibility(View.VISIBLE);

        }
    }
    /**
     * Requests the event's PDFs from get_pdf.php with user id, device id, event id, stored token
     * and action "get". On status 0 the "pdf" array becomes a new list of Pdf objects that
     * replaces the event's list, and then checkIfBlur runs. Missing data, a non-zero status or a
     * parse failure leave the stored list untouched and only hide the overlay and spinner.
     * Exceptions are reported through PLog and not rethrown.
     */
    public void getPdf(){
        try{

            if(progressBar!=null) progressBar.setVisibility(View.VISIBLE);

            HashMap<String, String> params = new HashMap<>();

            // String concatenation turns a null session id into the text "null" rather than
            // failing.
            params.put("uid", ""+ PineventApplication.getInstance().getSession().getId());
            params.put("udid", PineventApplication.getInstance().getDeviceId_2());
            params.put("eid", ""+parentFragment.event.id);
            params.put("token", PreferencesManager.getSharePreferenceToken(getActivity()));
            params.put("action", "get");

            Response.Listener<String> responseListener = response -> {
                PLog.d("Response: " + response);
                // A reply that arrives after the fragment lost its activity is dropped unparsed;
                // the overlay is still hidden at the end of the listener.
                if(getActivity() != null && PineventApplication.getInstance()!=null) {
                    if(swipeRefreshLayout!=null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    List<Pdf> pdfList= new ArrayList<>();

                    try {
                        JSONObject o = new JSONObject(response);
                        if(o!=null) {

                            JSONObject data = null;

                            //error status -2 authentication failed -
                            try {
                                data = o.getJSONObject("data");
                            } catch (JSONException e) {
                                JSONObject errors;
                                try {
                                    // A reply without "data" is read as an error object; status -2
                                    // is only logged and no status is acted on, so the screen
                                    // keeps what it showed before.
                                    errors = o.getJSONObject("errors");
                                    int status = errors.getInt("status");
                                    if(status==-2){
                                        PLog.d("Authentication failed - gestito");
                                    }
                                } catch (JSONException e1) {
                                    PLog.sendException(e1);
                                }
                            }

                            if(data!=null) {
                                int status = data.getInt("status");

                                if (status == 0) {
                                    JSONArray pdfArray = data.getJSONArray("pdf");

                                    if (pdfArray != null) {

                                        // Both branches build the same list and call checkIfBlur;
                                        // one item gives a list of size 1, which later routes
                                        // loadFragment to the single viewer. An empty array takes
                                        // the loop branch and stores an empty list, which
                                        // loadFragment and setBlurImage both skip.
                                        if (pdfArray.length() == 1) {

                                            Pdf pdf = CommonFunctionsEvent.fromJsonObjectToPdf ((JSONObject) pdfArray.get(0));
                                            pdfList.add(pdf);
                                            // The new list replaces the one on the parent's event,
                                            // which is where the adapter, setBlurImage and
                                            // setPdfFragmentWithoutBlur read it.
                                            parentFragment.event.setPdfList(pdfList);
                                            checkIfBlur();

                                        } else {
                                            for (int i = 0; i < pdfArray.length(); i++) {
                                                Pdf pdf = CommonFunctionsEvent.fromJsonObjectToPdf((JSONObject) pdfArray.get(i));
                                                pdfList.add(pdf);
                                            }
                                            parentFragment.event.setPdfList(pdfList);
                                            checkIfBlur();
                                        }

                                    }
                                }
                            }

                        }

                    }

                    catch (Exception e) {
                        PLog.sendException(e);
                    }
                }
                // Runs for every reply, parsed or ignored, so a request started here does not
                // leave the overlay up after its answer.
                if(progressBar!=null) progressBar.setVisibility(View.GONE);
            };

            // On a network failure both spinners stop and the error text is reported; the stored
            // list and the views stay as they were.
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(progressBar!=null) progressBar.setVisibility(View.GONE);
                    if(swipeRefreshLayout!=null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    PLog.sendException(new RuntimeException("Errore listener event detail v2: " + error.toString() + " --- " + error.getMessage()));
                }
            };

            try{
                // If the request cannot be built or queued, the overlay is hidden and a
                // connection-error toast appears.
                CommonFunctions.getRequest("get_pdf.php", responseListener, errorListener, params, true, getActivity());
            }catch (Exception e){
                PLog.sendException(e);
                if(progressBar!=null) progressBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();

            }
        }
        catch(Exception e){
            PLog.sendException(e);
        }
    }

    /**
     * Shows the first PDF of the event, or a message instead, chosen by the event phase and the
     * PDF's flags. The phases are ended (end date passed through Utils.addHourToDate is before the
     * current date and hour), not started (start date after it) and in progress otherwise. A
     * disabled PDF gives the same disabled message in each phase. The list must have an element;
     * loadFragment calls this only with exactly one.
     */
    public void setPdfFragmentWithoutBlur() {

        // The VIEW_SLIDE analytics event is sent whenever the session has a mail, before any
        // check, so it is recorded even when a placeholder replaces the slides.
        if(PineventApplication.getInstance()!=null && PineventApplication.getInstance().getSession()!=null && PineventApplication.getInstance().getSession().getMail()!=null)
            CommonFunctions.firebaseAnalyticsSendEvent(PineventApplication.getInstance().getSession().getId(),
                    PineventApplication.getInstance().getSession().getMail(), null, "VIEW_SLIDE", getContext());
        Pdf pdf = parentFragment.event.getPdfList().get(0);

        //caso evento finito
        if(Utils.addHourToDate(parentFragment.event.dataObjectEnd).before(Utils.getDateAndHourOfToday())){
            if(!pdf.isEnable()){  //caso pdf disabilitato
                placeholder.setVisibility(View.VISIBLE);
                placeholder.setText(getText(R.string.text_slide_card_for_event_disabled));
                frame.setVisibility(View.GONE);
                buyButton.setVisibility(View.INVISIBLE);
            }
            else{ //caso pdf abilitato
                // After the end, an enabled PDF is shown only when the app reports slides as
                // always available; otherwise the ended message appears and the button is set up
                // for this event and PDF.
                if(!PineventApplication.getInstance().isSlideAlwaysAvailable() ) { //caso slide non sempre disponibili
                    placeholder.setVisibility(View.VISIBLE);
                    placeholder.setText(getText(R.string.text_slide_card_for_event_finished));
                    frame.setVisibility(View.GONE);
                    PdfCommonFunctions.buttonBuyDownload(buyButton, parentFragment.event, pdf, progressBar, getContext(), pdf.getPdfId());
                }
                else{ //caso slide sempre disponibili
                    showSlide(pdf);
                }
            }
        }
        //caso evento non iniziato
        else if(parentFragment.event.dataObject.after(Utils.getDateAndHourOfToday())){
            if(!pdf.isEnable()){ //caso pdf disabilitato
                placeholder.setVisibility(View.VISIBLE);
                placeholder.setText(getText(R.string.text_slide_card_for_event_disabled));
                frame.setVisibility(View.GONE);
                buyButton.setVisibility(View.INVISIBLE);
            }
            else{ // caso pdf abilitato
                // Before the start, an enabled PDF is shown only if it is marked visible before
                // the event.
                if (!pdf.isPdfVisibleBeforeStartingEvent()){ //caso pdf non visibile prima dell'inizio
                    placeholder.setVisibility(View.VISIBLE);
                    placeholder.setText(getText(R.string.text_slide_card_before_event));
                    buyButton.setVisibility(View.INVISIBLE);
                    frame.setVisibility(View.GONE);
                }
                else{ //caso pdf visibile prima dell'inizio
                    showSlide(pdf);
                }
            }
        }
        //caso evento in corso
        else {
            if(!pdf.isEnable()){ //caso pdf disabilitato
                placeholder.setVisibility(View.VISIBLE);
                placeholder.setText(getText(R.string.text_slide_card_for_event_disabled));
                frame.setVisibility(View.GONE);
                buyButton.setVisibility(View.INVISIBLE);
            }
            else{ // caso pdf abilitato
                // During the event an enabled PDF is hidden only when it needs check-in and the
                // event is not checked; if either of the two is true the slide is shown.
                if (!pdf.ispdfVisibleAlsoWithoutCheckin() && !parentFragment.event.checked) { //se è disabilitato il pdf se non soddisfare il checkin
                    placeholder.setVisibility(View.VISIBLE);
                    placeholder.setText(getText(R.string.text_slide_card_have_to_checkin));
                    buyButton.setVisibility(View.INVISIBLE);
                    frame.setVisibility(View.GONE);
                }
                else{
                    showSlide(pdf);
                }
            }
        }
    }

    /**
     * Each call replaces the PDFFragment already in the frame, so a refresh shows one viewer.
     */
    private void showSlide( Pdf pdf ){
        buyButton.setVisibility(View.INVISIBLE);
        placeholder.setVisibility(View.INVISIBLE);
        frame.setVisibility(View.VISIBLE);
        PDFFragment pdfFragment = new PDFFragment();
        pdfFragment.pdf = pdf;
        pdfFragment.event = parentFragment.event;
        pdfFragment.showFabAndArrow = true;
        // The viewer gets the parent's pb overlay, not this fragment's progressBar.
        pdfFragment.progressBar = parentFragment.pb;
        // commitAllowingStateLoss lets the replace run even after the host has saved its state,
        // where commit would throw; such a change can be lost if that saved state is later
        // restored.
        getChildFragmentManager().beginTransaction().replace(R.id.frame, pdfFragment, "tag").commitAllowingStateLoss();
    }

    /**
     * Covers the content with a tappable image that runs onclick. With one PDF the frame is hidden
     * under it; with several the frame stays visible. Every call replaces the ImageView of the
     * call before; loadFragment only hides the container. An empty list adds nothing.
     */
    public void setBlurImage(View.OnClickListener onclick){
        PLog.d("setBlurImage");
        containerForBlur.removeAllViews();
        // The size is read from the parent's event, so the list must already be set; getPdf stores
        // it before checkIfBlur can lead here.
        if(parentFragment.event.getPdfList().size()==1){
            ImageView blurImageView = new ImageView(getActivity());
            blurImageView.setImageResource(R.drawable.slide_screen);
            frame.setVisibility(View.GONE);
            containerForBlur.addView(blurImageView);
            containerForBlur.setVisibility(View.VISIBLE);
            blurImageView.setOnClickListener(onclick);
        }
        else if(parentFragment.event.getPdfList().size()>1){
            PLog.d("blur lista");
            frame.setVisibility(View.VISIBLE);
            ImageView blurImageView = new ImageView(getActivity());
            blurImageView.setImageResource(R.drawable.list_pdf);
            containerForBlur.addView(blurImageView);
            containerForBlur.setVisibility(View.VISIBLE);
            blurImageView.setOnClickListener(onclick);
        }
    }

    /**
     * Removes the blur overlay and shows the slides: one PDF goes through the phase checks of
     * setPdfFragmentWithoutBlur, several rebuild the card list and hide the single-viewer frame.
     * An empty list only hides the overlay. It is reached from checkIfBlur, the newsletter post, a
     * successful follow and the relationship checks.
     */
    public void loadFragment(){
        PLog.d("no blur");
        containerForBlur.setVisibility(View.GONE);
        if(parentFragment.event.getPdfList().size()==1)
            setPdfFragmentWithoutBlur();
        else if(parentFragment.event.getPdfList().size()>1) {
            PLog.d("no blur lista");
            refreshListPdf();
            frame.setVisibility(View.GONE);
        }
    }

    /**
     * Decides whether the slides can be shown at once. Without an event nothing happens. When the
     * event is not flagged show-after-follow, or its organizer screen name is null or empty,
     * loadFragment runs directly. Otherwise newsletter_status.php is asked: error 0 with
     * visibility true loads the slides, visibility false starts followOrNewsletterBeforeShowSlide,
     * and any other reply leaves the views as they are.
     */
    public void checkIfBlur(){ // va in blur solo se l'evento richiede il follow dell'organizzatore

        if(parentFragment.event!=null) {
            PLog.d("ho fatto checkin nell'evento");
            boolean showFab = true;
            // For a non-null event the two branches are complementary: the first needs the flag
            // off, a null screen name or an empty one; the second needs none of the three.
            if (parentFragment.event != null && (!parentFragment.event.isShowPdfAfterFollow() || parentFragment.event.screenNameOrganizer == null || parentFragment.event.screenNameOrganizer.equals("")) || !showFab) {
                loadFragment();
            } else if (parentFragment.event != null && parentFragment.event.isShowPdfAfterFollow() && parentFragment.event.screenNameOrganizer != null && !parentFragment.event.screenNameOrganizer.equals("")) {
                PLog.d("verifico che l'utente non sia già iscritto alla newsletter");

                Response.Listener<String> responseListener = response -> {
                    PLog.d("Newsletter Response: " + response);
                    try {
                        JSONObject o = new JSONObject(response);
                        // The reply must hold an integer "error"; a missing key or bad JSON falls
                        // into the catch, which only prints the trace, so nothing is loaded or
                        // covered.
                        int error = o.getInt("error");
                        if (error == 0) {
                            boolean visibility = o.getBoolean("visibility");
                            if (visibility) {
                                loadFragment();
                            } else {
                                PLog.d("devo chiedere di fare il follow prima di mostrare le slide");
                                followOrNewsletterBeforeShowSlide();
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The overlay is hidden after each reply this listener handles, whether it
                    // parsed or not.
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                };

                getNewsletterStatus(responseListener);
            }
        }
    }

    /**
     * Asks newsletter_status.php, with action "get", about this user, organizer and event, and
     * leaves the reply to the caller's listener. It does not show the overlay, only hides it on
     * failure; a request that cannot be issued is reported and the listener is never called.
     */
    public void getNewsletterStatus(Response.Listener<String> responseListener){

        HashMap<String, String> params = new HashMap<>();

        params.put("uid", PineventApplication.getInstance().getSession().getId());
        params.put("token",  PreferencesManager.getSharePreferenceToken(getActivity()));
        params.put("twitter_organizer", parentFragment.event.screenNameOrganizer);
        params.put("eid", ""+ parentFragment.event.id);
        // The session's own mail is sent here, while postNewsletterStatus sends the address typed
        // in the form.
        params.put("email", PineventApplication.getInstance().getSession().getMail());
        params.put("action", "get");

        Response.ErrorListener errorListenerDismissLoading = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(progressBar!=null) progressBar.setVisibility(View.GONE);

                PLog.sendException(new RuntimeException("Errore listener dismiss loading: " + error.toString() + " --- "+ error.getMessage()));
            }
        };
        try {
            CommonFunctions.getRequest("newsletter_status.php", responseListener, errorListenerDismissLoading, params, true,getActivity());

        }
        catch (Exception e){
            PLog.sendException(e);
            if(progressBar!=null) progressBar.setVisibility(View.GONE);
        }

    }

    /**
     * Registers the given mail for the organizer's newsletter on the same endpoint with action
     * "post". A reply with error 0 shows a confirmation toast and unlocks the slides through
     * loadFragment; a non-zero error or an unreadable reply only hides the overlay, and a network
     * failure also shows the registration-failure toast.
     */
    public void postNewsletterStatus(String mail){

        if(progressBar != null) progressBar.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", PineventApplication.getInstance().getSession().getId());
        params.put("token",  PreferencesManager.getSharePreferenceToken(getActivity()));
        params.put("twitter_organizer", parentFragment.event.screenNameOrganizer);
        params.put("eid", ""+ parentFragment.event.id);
        params.put("email", mail);
        params.put("action", "post");

        Response.Listener<String> responseListenerNewsletter = response -> {
            PLog.d("Newsletter Response: " + response);
            try {
                JSONObject o = new JSONObject(response);
                int error = o.getInt("error");
                if (error == 0) {
                    Toast.makeText(getActivity(), getString(R.string.text_toast_newsletter_post_ok), Toast.LENGTH_LONG).show();
                    loadFragment();

                }
            }
            catch (Exception e){
                e.printStackTrace();
            }

            if(progressBar != null) progressBar.setVisibility(View.GONE);
        };

        Response.ErrorListener errorListenerDismissLoading = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(progressBar != null) progressBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getString(R.string.impossibile_registrare), Toast.LENGTH_LONG).show();

                PLog.sendException(new RuntimeException("Errore listener dismiss loading: " + error.toString() + " --- "+ error.getMessage()));
            }
        };
        try {
            CommonFunctions.getRequest("newsletter_status.php", responseListenerNewsletter, errorListenerDismissLoading, params, true, getActivity());

        }
        catch (Exception e){
            PLog.sendException(e);
            if(progressBar != null) progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Dialog opened when the covered slides are tapped without a Twitter session. Option 0 logs in
     * to Twitter and then checks the organizer follow, option 1 has no case and does nothing,
     * option 2 offers the newsletter form. Each id passed to add must match a case in the listener
     * below.
     */
    public void deviFareLoginSuTwitter(){
        BlockAlert alert = new BlockAlert( getActivity());
        alert.setHeaderTitle(getString(R.string.title_dialog_slide));
        alert.setHeaderMessage(getString(R.string.text_dialog_login_su_twitter_per_slide));
        alert.add(0, getString(R.string.si), 0);
        alert.add(1, getString(R.string.no), 1);
        alert.add(2, getString(R.string.button_dialog_no_twitter), 2); //inserisci mail
        alert.setOnItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case 0:
                    // Twitter login is offered only to a user already logged in to the app; others
                    // go to the app's login, in single-event mode through
                    // MainActivity.invitoALoginSuLinkedin on the parent's activity, otherwise by
                    // starting MainActivity.
                    if (PineventApplication.getInstance().getSession().isLogged()) {
                        TwitterClient.getInstance().join = true;

                        PLog.d("join su twitter");

                        Callback<TwitterSession> callback = new Callback<TwitterSession>() {
                            @Override
                            public void success(Result<TwitterSession> result) {
                                //If success load my info and join
                                PLog.d("onsuccess ");
                                if (progressBar != null)   progressBar.setVisibility(View.GONE);

                                // After a successful login the active Twitter session supplies the
                                // user id and token for TwitterClient.loadMyInfoAndJoin; the
                                // parent then looks up the relationship with the organizer.
                                TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
                                TwitterAuthToken authToken = session.getAuthToken();
                                PLog.d("userid" + session.getUserId());
                                PLog.d(session.getUserName());
                                PLog.d(authToken.token);
                                TwitterClient.getInstance();
                                TwitterClient.loadMyInfoAndJoin(session.getUserId(), authToken.token, session, 0, getActivity());
                                //callback adhoc per vedere se seguo o meno

                                retrofit2.Callback<RelationshipContainer> callback = new retrofit2.Callback<RelationshipContainer>() {
                                    @Override
                                    public void onResponse(Call<RelationshipContainer> call, retrofit2.Response<RelationshipContainer> response) {
                                        RelationshipContainer rel = response.body();
                                        if (progressBar!=null) progressBar.setVisibility(View.GONE);
                                        PLog.d("showfollow - success");
                                        if(rel!=null && rel.relationship!=null && rel.relationship.source!=null) {
                                            PLog.d("follow - rel.source: "+rel.relationship.source);

                                            Boolean isFollowing = rel.relationship.source.following;
                                            PLog.d("following: " + rel.relationship.source.following);
                                            // The answer is stored on the shared event; following
                                            // loads the slides, while not following opens the
                                            // follow dialog at once and also sets a blur image
                                            // whose tap reopens it after the user dismisses it.
                                            parentFragment.event.followOrganizer = isFollowing;
                                            if(isFollowing)
                                            {
                                                PLog.d("following true after login");
                                                loadFragment();
                                            }

                                            else {

                                                alertDeviSeguireOrganizzatore();
                                                setBlurImage(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        alertDeviSeguireOrganizzatore();
                                                    }
                                                });
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<RelationshipContainer> call, Throwable t) {
                                        if (progressBar!=null) progressBar.setVisibility(View.GONE);
                                        PLog.d("showfollow - failure " + t.getMessage());
                                    }
                                };

                                parentFragment.showFollow(parentFragment.event.screenNameOrganizer, null, progressBar, callback);
                            }


                            @Override
                            public void failure(TwitterException exception) {
                                PLog.d("failure");
                            }
                        };

                        // The callback is attached to the parent's Twitter login button, and
                        // performClick starts the login as if the user had tapped that button.
                        CommonFunctions.buttonTwitterLoginAndJoin(parentFragment.twitterLoginButton, callback);
                        parentFragment.twitterLoginButton.performClick();
                    } else {
                        if (PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.SINGLE_EVENTS)
                            ((MainActivity) parentFragment.getActivity()).invitoALoginSuLinkedin(getActivity(), getString(R.string.vuoi_fare_login));
                        else {
                            Intent start = new Intent(getActivity(), MainActivity.class);
                            startActivity(start);
                        }
                    }
                    break;
                case 2:
                    //newsletter
                    BlockAlert alertNewsletter = new BlockAlert(getActivity());
                    alertNewsletter.setHeaderTitle(getString(R.string.slide));
                    // The organizer name fills the format placeholder of the dialog text.
                    alertNewsletter.setHeaderMessage(String.format(getString(R.string.text_dialog_newsletter), parentFragment.event.organizer));
                    alertNewsletter.add(0, getString(R.string.si), 0);
                    alertNewsletter.add(1, getString(R.string.no), 1);

                    alertNewsletter.setOnItemSelectedListener(itemNewsletter -> {
                        switch (itemNewsletter.getItemId()) {
                            case 0:
                                //si newsletter
                                CommonFunctions.analyticsSendEvent("Newletter", "Open-Newletter", parentFragment.event.name, getActivity());
                                Intent filter = new Intent(getActivity(), FormNewsletter.class);
                                filter.putExtra("event_title", parentFragment.event.name);
                                filter.putExtra("eid", parentFragment.event.id);
                                // Request code 4 is the one onActivityResult matches to post the
                                // entered mail, so both places must change together.
                                startActivityForResult(filter, 4);
                                break;

                            case 1:
                                //no newsletter

                                break;
                        }
                    });
                    alertNewsletter.show();
            }
        });
        alert.show();
    }

    /**
     * Only option 0 acts. It follows the organizer through the parent and loads the slides when
     * the follow succeeds.
     */
    public void alertDeviSeguireOrganizzatore(){
        PLog.d("alertDeviSeguireOrganizzatore");
        BlockAlert alert = new BlockAlert(getContext());
        alert.setHeaderTitle(getString(R.string.title_dialog_follow_organizer));
        // The organizer's screen name fills the format placeholder of the dialog text.
        alert.setHeaderMessage(String.format(getString(R.string.text_dialog_follow_organizer), parentFragment.event.screenNameOrganizer));
        alert.add(0, getString(R.string.response_dialog_follow), 0);
        alert.add(1, getString(R.string.no), 1);

        alert.setOnItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case 0:
                    //checksession, crea session se non presente, segue
                    retrofit2.Callback<Tweet> callback = new retrofit2.Callback<Tweet>() {
                        @Override
                        public void onResponse(Call<Tweet> call, retrofit2.Response<Tweet> response) {
                            PLog.d("follow - success");
                            if (progressBar!=null) progressBar.setVisibility(View.GONE);
                            if (!response.isSuccessful()) // an HTTP error reply: not followed
                                return;
                            loadFragment();
                            Toast.makeText(getActivity(), "Ora segui "+parentFragment.event.screenNameOrganizer, Toast.LENGTH_LONG).show();
                        }
                        @Override
                        public void onFailure(Call<Tweet> call, Throwable t) {
                            if (progressBar!=null) progressBar.setVisibility(View.GONE);

                            PLog.d("follow - failure " + t.getMessage());
                        }
                    };

                    parentFragment.checkSessionAndFollow(callback);
                    break;
                case 1:
                    //no follow
                    break;
            }
        });
        alert.show();
    }

    /**
     * Asks the parent to look up whether the user follows the organizer. A follower gets the
     * slides through loadFragment; a non-follower gets only the blur image, and the follow dialog
     * opens when it is tapped. The analytics event is sent as soon as the lookup starts, whatever
     * its result.
     */
    public void followBeforeShowSlide(){

        //follow
        retrofit2.Callback<RelationshipContainer> callback = new retrofit2.Callback<RelationshipContainer>() {
            @Override
            public void onResponse(Call<RelationshipContainer> call, retrofit2.Response<RelationshipContainer> response) {
                RelationshipContainer rel = response.body();
                // The reply can arrive after the fragment is detached or the event is gone; then
                // nothing is done and the overlay is left as it is.
                if(MultiPDFFragment.this.getActivity() != null && parentFragment.event!=null) {
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    PLog.d("showfollow - success");
                    if (rel != null && rel.relationship != null && rel.relationship.source != null) {
                        PLog.d("follow - rel.source: " + rel.relationship.source);
                        Boolean isFollowing = rel.relationship.source.following;
                        parentFragment.event.followOrganizer = isFollowing;
                        if (isFollowing)
                            loadFragment();
                        else {
                            setBlurImage(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDeviSeguireOrganizzatore();
                                }
                            });
                        }
                    }
                }
            }
            @Override
            public void onFailure(Call<RelationshipContainer> call, Throwable t) {
                if (progressBar!=null) progressBar.setVisibility(View.GONE);
                PLog.d("showfollow - failure " + t.getMessage());
            }
        };

        parentFragment.showFollow(parentFragment.event.screenNameOrganizer, null, progressBar, callback);
        CommonFunctions.analyticsSendEvent("Newletter", "Follow-Twitter", parentFragment.event.name, getActivity());
    }

    /**
     * With a Twitter session in the app session the follow is checked directly; otherwise the
     * slides are covered by a blur image whose tap opens the Twitter-login dialog.
     */
    public void followOrNewsletterBeforeShowSlide(){
        if(PineventApplication.getInstance().getSession().isTwitter()) {
            PLog.d("Sono loggata su twitter");
            followBeforeShowSlide();
        }
        else{
            setBlurImage(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deviFareLoginSuTwitter();
                }
            });
        }
    }

    /**
     * Hands back navigation to the parent's own handler.
     */
    public void onBackPressed(){
        parentFragment.onBackPressedSuper();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        PLog.d("onActivityResult-  code: " + requestCode);
        // Only request code 4 from FormNewsletter is handled: a RESULT_OK result carries the
        // entered address under "mail", which is then posted; a cancel or any other code does
        // nothing.
        switch (requestCode) {

            case 4:
                //FormNewsletter
                if (getActivity().RESULT_OK == resultCode) {
                    String mail = data.getStringExtra("mail");
                    postNewsletterStatus(mail);

                }
                break;
            default:
                break;

        }
    }

    /**
     * Stores the parent and the overlay straight into fields; the arguments bundle stays empty, so
     * neither survives recreation by the system. The parent must be non-null for onCreateView to
     * set up the views.
     */
    public static MultiPDFFragment newInstance(RelativeLayout progressBar, SchedaEventoFragmentCommon parent) {
        MultiPDFFragment fragment = new MultiPDFFragment();
        fragment.progressBar = progressBar;
        fragment.parentFragment = parent;
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
}
