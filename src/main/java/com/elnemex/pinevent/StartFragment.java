/*
 * Presents the login choices and runs each sign-in path: LinkedIn, Facebook, Twitter, mail login
 * or registration, or skipping login. Activities started from here report back through
 * onActivityResult, which tells them apart by request code. Mail login posts to login.php, and a
 * stored uid and token are checked against check.php, either on creation or when skipping.
 * Successful paths fill the shared session and end in MainActivity.loggedLoadInfo. The static
 * context and progressBar are assigned in onCreateView and read by the static tryRegister, so they
 * always refer to the most recently created view.
 */
package com.elnemex.pinevent;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.elnemex.components.PopupInsertCode;
import com.elnemex.facebook.FacebookClient;
import com.elnemex.linkedin.LinkedinActivity;
import com.elnemex.linkedin.LinkedinClient;
import com.elnemex.models.PinEventScreen;
import com.elnemex.twitter.TwitterClient;
import com.elnemex.utility.AnimationFactory;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.Constants;
import com.elnemex.utility.DialogTwoButton;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;
import com.elnemex.utility.Utils;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment con i pulsanti di scelta fra i vari metodi di Login
 * Gestisce il layout {@link R.layout#start_view}
 */
public class StartFragment extends Fragment {

    /**
     * Static so the static tryRegister can reach the hosting activity; it stays null until the
     * first onCreateView runs and is replaced by each later one.
     */
    static Activity context;
    /**
     * The hosting activity, cast once in onCreateView; the check response listener calls
     * loggedLoadInfo and selectItem on it.
     */
    MainActivity mainActivity;
    /**
     * Filled only by newInstance; regId is part of the condition that decides the automatic check
     * in onCreateView.
     */
    String regId, deviceId;
    /**
     * Set to true by newInstance, but onCreateView always recomputes it from the stored
     * credentials before reading it.
     */
    boolean tryCheck = false;
    // Dichiarazione pulsanti:
    Button skipButton;                          // Procedi senza Login
    Button loginLinkedIn;                       // Login con Linkedin
    Button loginOther;                          // Scegli un altro metodo
    Button loginFacebook;                       // Login con Facebook
    Button loginPE;                             // Login con mail
    /**
     * Plain button shown to the user; its click forwards to the real TwitterLoginButton through
     * performClick.
     */
    Button twitterLoginButtonFinto;
    /**
     * Real Twitter SDK button; MainActivity.buttonTwitterLogin attaches the callback field to it,
     * and it must also receive the Twitter auth result in onActivityResult.
     */
    TwitterLoginButton twitterButtonStartView;
    /**
     * Container of the Twitter buttons, expanded together with them when the other login methods
     * are revealed.
     */
    RelativeLayout twitterLoginLayout;
    /**
     * Group of login buttons, hidden while a check.php request is pending and shown again when it
     * answers.
     */
    RelativeLayout layoutButtons;
    /**
     * Public static and reassigned by every onCreateView; the static tryRegister and the check
     * listeners null-check it before use.
     */
    public static RelativeLayout progressBar;

    /**
     * Creazione layout Login
     *
     * @param inflater           layout
     * @param container          viewgroup
     * @param savedInstanceState bundle
     * @return view del layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Viene controllato se bisogna utilizzare l'apposito start (della versione base) oppure quello normale:
        View rootView;
        // Chooses the reduced mail-and-password layout or the full one; both are read with the
        // same ids below and those buttons get listeners without null checks, so each layout must
        // provide them.
        if(PineventApplication.getInstance().isLoginOnlyEmailPsw()){
            rootView = inflater.inflate(R.layout.start_view_only_mail_psw, container, false);
        } else{
            rootView = inflater.inflate(R.layout.start_view, container, false);
        }

        // Marks the start screen as current; onResume repeats this when the user comes back from a
        // launched activity.
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.START);

        // Assegnamento in base all'id dei pulsanti:
        context = getActivity();
        mainActivity = (MainActivity) getActivity();
        loginLinkedIn = (Button) rootView.findViewById(R.id.loginLinkedIn);
        loginOther = (Button) rootView.findViewById(R.id.loginOther);
        loginFacebook = (Button) rootView.findViewById(R.id.loginFacebook);
        loginPE = (Button) rootView.findViewById(R.id.loginPE);
        skipButton = (Button) rootView.findViewById(R.id.skipButton);
        twitterButtonStartView = (TwitterLoginButton) rootView.findViewById(R.id.twitter_login_button_startview);
        MainActivity parent = ((MainActivity) getActivity());
        ((MainActivity) getActivity()).buttonTwitterLogin(twitterButtonStartView,callback);
        twitterLoginButtonFinto = (Button) rootView.findViewById(R.id.twitter_login_button_finto);
        twitterLoginLayout = (RelativeLayout) rootView.findViewById(R.id.twitter_login_layout);
        progressBar = (RelativeLayout) rootView.findViewById(R.id.progress_bar);
        layoutButtons = (RelativeLayout) rootView.findViewById(R.id.layout_buttons);

        // Controlliamo se l'opzione skip è da mostrare:
        if(PineventApplication.getInstance().isPossibleSkipLogin() == false){
            // With skipping disabled the button is removed from the layout, so its listener can
            // never fire.
            skipButton.setVisibility(View.GONE);
        }

        // Disabilitiamo la Toolbar:
        parent.toolbar.setVisibility(View.GONE);

        // Vengono creati i clickListener:
        onClick();

        //Se ho tutti i dati (uid, token, regid) provo ad eseguire il Check
        PLog.d("fine oncreate");
        // The automatic check needs a non-empty uid, a token longer than 2 characters and a
        // non-empty regId. For example, uid "42" with token "ab" fails, because a length of 2 is
        // not greater than 2. A fragment not built through newInstance has a null regId and never
        // checks automatically.
        String uid = PreferencesManager.getSharePreferenceUid(context);
        PLog.d("UID: " + uid);
        String token = PreferencesManager.getSharePreferenceToken(context);
        if (uid.length() > 0 && token.length() > 2 && regId != null && !regId.equals(""))
            tryCheck = true;
        else
            tryCheck = false;

        // Se abbiamo tutti i parametri e un token, proviamo a chiamare check per verificare la validità del login
        if (tryCheck) {
            // skip is 0 here, so a successful answer without a uid only shows the buttons again
            // and navigates nowhere.
            tryAuthenticationAndCheckCache(getActivity(), regId, PineventApplication.getInstance().getDeviceId_2(), progressBar, 0);
        }

        return rootView;
    }

    /**
     * Al click dei vari pulsanti viene avviata una determinata schermata:
     * 1) LoginActivity.java per il login con Pinevent
     * 2) LinkedinActivity.java per il login con Linkedin
     * 3) Mostra i due pulsanti per effettuare il login con Twitter e Facebook
     */
    public void onClick(){

        // Login con Linkedin:
        loginLinkedIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each handler first checks that the fragment is still attached, because
                // getActivity and startActivityForResult need a host.
                if(getActivity() != null && isAdded()) {
                    CommonFunctions.analyticsSendEvent("Login", "Linkedin", "Auth", getActivity());
                    // The static join flag is cleared before launching, the same way the Facebook
                    // and Twitter handlers clear their client's flag.
                    LinkedinActivity.join = false;
                    Intent myIntent = new Intent(getActivity(), LinkedinActivity.class);
                    // Request code 6: on RESULT_OK onActivityResult calls loggedLoadInfo.
                    startActivityForResult(myIntent, 6);
                }
            }
        });

        loginOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The change is one way: the "other methods" button collapses and the alternatives
                // expand, and no code in this fragment collapses them again.
                AnimationFactory.collapse(loginOther);
                AnimationFactory.expand(loginFacebook);
                AnimationFactory.expand(loginPE);
                AnimationFactory.expand(twitterButtonStartView);
                AnimationFactory.expand(twitterLoginButtonFinto);
                AnimationFactory.expand(twitterLoginLayout);
            }
        });

        loginFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null && isAdded()) {
                    CommonFunctions.analyticsSendEvent("Login", "Facebook", "Auth", getActivity());
                    // The join flag is cleared on the shared Facebook client before loginFacebook
                    // reuses or requests a token.
                    FacebookClient.getInstance().join = false;
                    loginFacebook();
                }
            }
        });

        twitterLoginButtonFinto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null && isAdded()) {
                    CommonFunctions.analyticsSendEvent("Login", "Twitter", "Auth", getActivity());
                    PLog.d("OnClick bottone twitter");
                    // The join flag is cleared on the Twitter client before the login flow starts.
                    TwitterClient.getInstance().join = false;
                    ((MainActivity) getActivity()).buttonTwitterLogin(twitterButtonStartView, callback);
                    twitterButtonStartView.performClick();
                }
            }
        });

        loginPE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null && isAdded()) {
                    // Come primo passo viene mostrato un Alert con i due pusanti:
                    DialogTwoButton d = new DialogTwoButton(getActivity(),
                            getString(R.string.login_mail),
                            getString(R.string.account_esistente),
                            getString(R.string.fai_login),
                            getString(R.string.crea_acoount)) {
                        @Override
                        public void ok() {
                            if(getActivity() != null && isAdded()) {
                                Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                                startActivityForResult(loginIntent, 2);
                                CommonFunctions.analyticsSendEvent("Login", "Mail", "Signin", getActivity());
                            }
                        }

                        @Override
                        public void no() {
                            if(getActivity() != null && isAdded()) {
                                // Andiamo alla RegisterActivity:
                                Intent registerIntent;
                                // The application setting chooses between the full and the
                                // simplified registration form; both report back on request code
                                // 1.
                                if(PineventApplication.getInstance().isRegistrationMoreSimply() == false){
                                    registerIntent = new Intent(getActivity(), RegisterActivity.class);
                                } else{
                                    registerIntent = new Intent(getActivity(), RegisterSimplifiedActivity.class);
                                }
                                startActivityForResult(registerIntent, 1);
                                CommonFunctions.analyticsSendEvent("Login", "Mail", "Signup", getActivity());
                            }
                        }
                    };
                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    d.show();
                }
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null && isAdded()) {
                    // The stored push registration id is read here, not taken from the regId
                    // field.
                    String registrationId = PreferencesManager.getSharePreferenceRegId(getActivity());

                    CommonFunctions.analyticsSendEvent("Login", "Skip", null, getActivity());
                    MainActivity activity = ((MainActivity) getActivity());
                    // The session id is set to "0" before the check. With skip set to 1, a
                    // successful answer that carries no uid navigates to event search.
                    PineventApplication.getInstance().getSession().setId("0", getActivity());
                    tryAuthenticationAndCheckCache(getActivity(), registrationId, PineventApplication.getInstance().getDeviceId_2(), progressBar, 1);
                }
            }
        });
    }

    /**
     * Login tramite Facebook
     */
    public void loginFacebook() {
        PLog.d("loginFacebook");
        MainActivity parent = ((MainActivity) getActivity());
        // An existing Facebook token is reused for the Graph request; otherwise the login is
        // delegated to the parent's Facebook button. The parent is null-checked because this can
        // run while the fragment is detached.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            FacebookClient.getInstance().fbGraphRequest(accessToken);
        } else {
            PLog.d("current profile =null");
            if(parent != null){ parent.loginFB.performClick(); }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PLog.d("onActivityResult di start fragment: " + requestCode + ", " + resultCode + ", " + data);
        // Request code 1 is registration; a successful result loads the logged-in info through the
        // static context.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                MainActivity parent = (MainActivity) context;
                parent.loggedLoadInfo();
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                // Request code 2 is LoginActivity, which on RESULT_OK must put "mail" and "pwd"
                // extras; the login request is then sent from this fragment.
                String mail = data.getStringExtra("mail");
                String pwd = data.getStringExtra("pwd");
                tryLogin(mail, pwd);
            }
        } else if (requestCode == TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE) {
            // Every Twitter auth result is forwarded to the SDK button whatever the result code,
            // and the button then calls the callback field.
            twitterButtonStartView.onActivityResult(requestCode, resultCode, data); //Twitter button
        } else if(requestCode == 6 && resultCode == Activity.RESULT_OK){ //Linkedin
            // Any exception, for example a null activity after detach, is reported instead of
            // propagating.
            try {
                MainActivity parent = (MainActivity) getActivity();
                parent.loggedLoadInfo();
            } catch (Exception e) {
                PLog.sendException(e);
            }
        }
    }

    /**
     * Sends the mail credentials to login.php, showing the progress bar while the request is
     * pending. On error 0 the response fills the session, a welcome toast shows the name, and
     * loggedLoadInfo runs. On error -5, when the application requires a code, a popup stores the
     * typed code and calls this method again with the same credentials, so the new hashed code is
     * sent. Any other error code, or a response that cannot be parsed, shows an error toast.
     */
    public void tryLogin(final String currMail, final String currPwd) {
        // The parent is taken from the static context before the request, so the listeners and the
        // catch below use this activity and not whichever one is current later.
        MainActivity parent = ((MainActivity) context);
        progressBar.setVisibility(View.VISIBLE);
        String registrationId = PreferencesManager.getSharePreferenceRegId(context);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mail", currMail);
        params.put("pass", currPwd);
        params.put("pushtoken", registrationId);
        params.put("udid", PineventApplication.getInstance().getDeviceId_2());
        params.put("os", "1");
        // The stored access code is sent only after a fixed suffix is appended and the result is
        // hashed through Utils.md5.
        params.put("code", Utils.md5(PreferencesManager.getSharePreferenceCode(context) + "pinevent"));
        params.put("api", Constants.api);
        try {
            PackageInfo info;
            // If the package lookup fails, "versione" is simply left out and the request is still
            // sent.
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            params.put("versione", "" + info.versionCode);
            PLog.d(context, "version code: " + info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Response.Listener<String> responseListenerLoginCheck = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The progress bar is hidden before the attachment check, so it is cleared even
                // when the fragment has been detached.
                progressBar.setVisibility(View.GONE);
                PLog.d("responseListenerLoginCheck: MyLoginResponse: " + response);
                JSONObject o = JSONParser.getObject(response);
                if(getActivity() != null && isAdded()) {
                    if (o != null) {
                        try {
                            int error = o.getInt("error");
                            if (error == 0) {
                                CommonFunctions.responseLoginCommonLine(o, getActivity());
                                Toast.makeText(getActivity(), context.getString(R.string.accesso_effettuato) + " " + PineventApplication.getInstance().getSession().getFirstName() + " " + PineventApplication.getInstance().getSession().getLastName(), Toast.LENGTH_SHORT).show();
                                parent.loggedLoadInfo();
                            } else if (o.getInt("error") == -5 && PineventApplication.getInstance().isMandatoryCode()) {
                                PopupInsertCode rt = new PopupInsertCode(context, 0, R.string.access_code_hint) {
                                    @Override
                                    public void method(String text) {
                                        PLog.d("reply " + text);
                                        PreferencesManager.saveSharePreferenceCode(text, context);
                                        tryLogin(currMail, currPwd);
                                    }
                                };
                                rt.show();
                            } else {
                                Toast.makeText(getActivity(), context.getString(R.string.utente_inesistente), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getActivity(), context.getString(R.string.errore_login), Toast.LENGTH_SHORT).show();
                    }
                    // Runs after every outcome of a response that arrives while the fragment is
                    // attached, including failures, so an existing LinkedIn session has its token
                    // refreshed either way.
                    if (PineventApplication.getInstance().getSession().isLinkedin()) {
                        CommonFunctions.refreshTokenLinkedinToUpdateSkill(getActivity());
                    }
                }
            }
        };

        Response.ErrorListener errorListenerLoginCheck = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error path also hides the progress bar before the attachment check; the
                // toast and report only happen while attached.
                progressBar.setVisibility(View.GONE);
                if(getActivity() != null && isAdded()) {
                    PLog.sendException(new RuntimeException("Errore listener login: " + error.toString() + " --- " + error.getMessage()));
                    Toast.makeText(getActivity(), context.getString(R.string.errore_login), Toast.LENGTH_SHORT).show();
                }
            }
        };

        try {
            // Only exceptions thrown while building or queueing the request land here; network
            // failures go to the error listener. The snackbar is anchored on the parent's
            // contentFrame.
            CommonFunctions.getRequest("login.php", responseListenerLoginCheck, errorListenerLoginCheck, params, true, getActivity());
        } catch (Exception e) {
            PLog.sendException(e);
            progressBar.setVisibility(View.GONE);
            Snackbar.make(parent.contentFrame, getString(R.string.errore_connessione), Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the screen marker after returning from LinkedIn, login or registration
        // activities.
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.START);
    }

    /**
     * Static entry point that depends on the static context and progressBar from the last
     * onCreateView, so it must be called after that view exists. The code is saved before the
     * request, so it stays stored even when registration fails. Sending the request is delegated
     * to CommonFunctionsEvent.tryRegister together with the listener built here.
     */
    public static void tryRegister(String firstNameA, String lastNameA, String companyNameA, String titleA, String mailA, String pwdA, String code) {
        PLog.d("tryRegister");
        PreferencesManager.saveSharePreferenceCode(code, context);
        Response.Listener<String> responseListenerRegistration = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The progress bar can be null if no view has been created yet, so it is only
                // hidden when present.
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                MainActivity parent = ((MainActivity) context);
                PLog.d("MyRegResponse: " + response);
                JSONObject o = JSONParser.getObject(response);
                if (o != null) {
                    try {
                        int error = o.getInt("error");
                        if (error == 0) {
                            // On success the session id is set first, because the uid saved to
                            // preferences is read back from the session. The token and profile
                            // fields are saved before loggedLoadInfo loads the logged-in state.
                            CommonFunctions.firebaseAnalyticsSendEvent(o.getString("uid"), JSONParser.getString(o, "mail"), null, "login", context);
                            CommonFunctions.setSingleMultiple(o);
                            PineventApplication.getInstance().getSession().setId(o.getString("uid"), context);
                            PreferencesManager.saveSharePreferenceToken(o.getString("token"), context);
                            PreferencesManager.saveSharePreferenceUid(PineventApplication.getInstance().getSession().getId(), context);
                            PineventApplication.getInstance().getSession().setFirstName(JSONParser.getString(o, "name"));
                            PineventApplication.getInstance().getSession().setLastName(JSONParser.getString(o, "surname"));
                            PineventApplication.getInstance().getSession().setCompanyName(JSONParser.getString(o, "company"));
                            PineventApplication.getInstance().getSession().setTitle(JSONParser.getString(o, "role"));
                            PineventApplication.getInstance().getSession().setMail(JSONParser.getString(o, "mail"));
                            PineventApplication.getInstance().getSession().setPic(JSONParser.getString(o, "pic"));
                            PineventApplication.getInstance().getSession().setPushChannel(JSONParser.getString(o, "push_channels"));
                            parent.loggedLoadInfo();
                        } else if (error == -1) {
                            Toast.makeText(context, context.getString(R.string.errore_mail), Toast.LENGTH_LONG).show();
                        } else if (error == -10) {
                            Toast.makeText(context, context.getString(R.string.impossibile_registrare), Toast.LENGTH_LONG).show();
                        } else if (error == -100) {
                            Toast.makeText(context, context.getString(R.string.text_toast_registration_code_error), Toast.LENGTH_LONG).show();
                        } else if (error == -3) {
                            Toast.makeText(context, context.getString(R.string.dati_errati), Toast.LENGTH_LONG).show();
                        } else if (error == -5) {
                            Toast.makeText(context, context.getString(R.string.access_code_wrong), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, context.getString(R.string.impossibile_registrare), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.impossibile_registrare), Toast.LENGTH_LONG).show();
                }
            }
        };

        CommonFunctionsEvent.tryRegister(firstNameA, lastNameA, companyNameA, titleA, mailA, pwdA, code, context, progressBar, responseListenerRegistration,
                false, false);
    }

    /**
     * Asks check.php whether the stored uid and token are still valid, hiding the buttons
     * meanwhile. On error 0 it sets the single or multiple mode and, if a uid is returned,
     * rebuilds the session and the social links. Without a uid, and only when skip is 1, it opens
     * event search. On error -5 with a required code it prompts for the code and runs again with
     * skip 0. Stored PDF cache entries are always pruned right after the request is queued.
     */
    public void tryAuthenticationAndCheckCache(final Activity middlewareContext, String regId, String deviceId, RelativeLayout progress, final int skip) {
        PLog.d("tryAuthenticationAndCheckCache - progressBar: " + progressBar);
        if(progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // The buttons stay hidden until the response or error listener shows them again, so the
        // user cannot start a second login while the check is running.
        layoutButtons.setVisibility(View.GONE);
        PLog.d(middlewareContext, "UDID: " + deviceId);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", PreferencesManager.getSharePreferenceUid(middlewareContext));
        params.put("token", PreferencesManager.getSharePreferenceToken(middlewareContext));
        params.put("udid", deviceId);
        // The code is hashed the same way as in tryLogin, so both endpoints receive the same form.
        params.put("code", Utils.md5(PreferencesManager.getSharePreferenceCode(middlewareContext) + "pinevent"));
        params.put("pushtoken", regId);
        try {
            PackageInfo info;
            info = middlewareContext.getPackageManager().getPackageInfo(middlewareContext.getPackageName(), 0);
            params.put("versione", "" + info.versionCode);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Response.Listener<String> responseListenerCheck = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The buttons are restored first, before any parsing, so a JSON failure cannot
                // leave them hidden.
                layoutButtons.setVisibility(View.VISIBLE);
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                PLog.d("responseListenerLoginCheck: MyLoginResponse: " + response);
                JSONObject o = JSONParser.getObject(response);
                if (o != null) {
                    try {
                        int error = o.getInt("error");
                        if (error == 0) {
                            // imposta la modalità single/multiple:
                            CommonFunctions.setSingleMultiple(o);
                            // se è un utente
                            if (o.has("uid")) {
                                // The uid is stored in the session before it is saved to
                                // preferences, because the saved value is read back through getId.
                                PineventApplication.getInstance().getSession().setId(o.getString("uid"), middlewareContext);
                                PreferencesManager.saveSharePreferenceUid(PineventApplication.getInstance().getSession().getId(), middlewareContext);
                                PreferencesManager.saveSharePreferenceToken(o.getString("token"), middlewareContext);
                                PineventApplication.getInstance().getSession().setFirstName(JSONParser.getString(o, "name"));
                                PineventApplication.getInstance().getSession().setLastName(JSONParser.getString(o, "surname"));
                                PineventApplication.getInstance().getSession().setCompanyName(JSONParser.getString(o, "company"));
                                PineventApplication.getInstance().getSession().setTitle(JSONParser.getString(o, "role"));
                                PineventApplication.getInstance().getSession().setMail(JSONParser.getString(o, "mail"));
                                PineventApplication.getInstance().getSession().setPic(JSONParser.getString(o, "pic"));
                                PineventApplication.getInstance().getSession().setPushChannel(JSONParser.getString(o, "push_channels"));
                                // The LinkedIn id and token are kept in static fields of
                                // LinkedinClient rather than on the client instance.
                                LinkedinClient.idLk = JSONParser.getString(o, "lkid");
                                LinkedinClient.tokenLk = JSONParser.getString(o, "lkauth");
                                // A LinkedIn link counts only with a valid id and a token longer
                                // than 6 characters. For example, "abc123" has length 6 and is
                                // rejected, while "abc1234" passes.
                                if (Utils.isValidId(LinkedinClient.idLk) && LinkedinClient.tokenLk.length() > 6) {
                                    // Segno la sessione come collegata a Linkedin
                                    PineventApplication.getInstance().getSession().setIsLinkedin(true);
                                }
                                // Facebook data goes onto the shared client instance and uses the
                                // same more-than-6-character token rule.
                                FacebookClient.getInstance().id = JSONParser.getString(o, "fbid");
                                FacebookClient.getInstance().token = JSONParser.getString(o, "fbauth");
                                if (Utils.isValidId(FacebookClient.getInstance().id) && FacebookClient.getInstance().token.length() > 6) {
                                    // Segno la sessione come collegata a Facebook
                                    PineventApplication.getInstance().getSession().setIsFacebook(true);
                                }
                                // Twitter needs only a valid id; no token is read from the
                                // response.
                                TwitterClient.getInstance().id = JSONParser.getString(o, "twid");
                                if (Utils.isValidId(TwitterClient.getInstance().id)) {
                                    // Segno la sessione come collegata a Twitter
                                    PineventApplication.getInstance().getSession().setIsTwitter(true);
                                }
                                Toast.makeText(middlewareContext, middlewareContext.getString(R.string.accesso_effettuato) + " " + PineventApplication.getInstance().getSession().getFirstName() + " " + PineventApplication.getInstance().getSession().getLastName(), Toast.LENGTH_SHORT).show();
                                mainActivity.loggedLoadInfo();
                            } else if(skip == 1){
                                mainActivity.selectItem(R.id.ricerca_eventi);
                            }
                        } else if (error == -5 && PineventApplication.getInstance().isMandatoryCode()) {
                            // The retry reads a fresh push registration id and passes skip 0, so
                            // the retried call does not take the skip navigation branch.
                            PopupInsertCode rt = new PopupInsertCode(getActivity(), 0, R.string.access_code_hint) {
                                @Override
                                public void method(String text) {
                                    PLog.d("reply " + text);
                                    PreferencesManager.saveSharePreferenceCode(text, middlewareContext);
                                    String registrationId = PreferencesManager.getSharePreferenceRegId(getActivity());
                                    tryAuthenticationAndCheckCache(getActivity(), registrationId, PineventApplication.getInstance().getDeviceId_2(), progressBar, 0);
                                }
                            };
                            rt.show();
                        } else {
                            Toast.makeText(middlewareContext, middlewareContext.getString(R.string.utente_inesistente), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(middlewareContext, middlewareContext.getString(R.string.errore_login), Toast.LENGTH_SHORT).show();
                }
                // Runs after every response, parsed or not, so a LinkedIn flag set just above
                // already triggers the token refresh.
                if (PineventApplication.getInstance().getSession().isLinkedin()) {
                    CommonFunctions.refreshTokenLinkedinToUpdateSkill(middlewareContext);
                }

            }
        };

        Response.ErrorListener errorListenerLoginCheck = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                // On a network error the buttons come back so the user can choose a login method
                // by hand.
                layoutButtons.setVisibility(View.VISIBLE);
                PLog.sendException(new RuntimeException("Errore listener login: " + error.toString() + " --- " + error.getMessage()));
                Toast.makeText(middlewareContext, middlewareContext.getString(R.string.errore_login), Toast.LENGTH_SHORT).show();
            }
        };

        try {
            // Exceptions thrown while queueing are only logged and shown in a snackbar anchored on
            // the buttons layout.
            CommonFunctions.getRequest("check.php", responseListenerCheck, errorListenerLoginCheck, params, true, middlewareContext);
        } catch (Exception e) {
            PLog.sendException(e);
            Snackbar.make(layoutButtons, getString(R.string.errore_connessione), Snackbar.LENGTH_SHORT).show();
        }

        // This call does not wait for the response; it runs as soon as the request has been
        // queued.
        checkFilePdf();

    }

    /**
     * Keeps the stored map of cache file names to expiry timestamps up to date. Entries whose
     * value is below CommonFunctions.getTimestamp() have their file under the cache directory
     * deleted and are dropped; all others are copied into mappa2, which replaces the stored map.
     * For example, {a: 100, b: 500} at time 300 deletes a and stores {b: 500}. An expired entry is
     * dropped even when its file is missing or cannot be deleted, and a null map leaves everything
     * as it is.
     */
    public void checkFilePdf() {
        HashMap<String, Long> mappa = PreferencesManager.getMap(getContext());
        HashMap<String, Long> mappa2 = new HashMap<>();
        if(mappa != null){
            Iterator it = mappa.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Long> pair = (Map.Entry)it.next();
                String chiave = pair.getKey();
                Long value = pair.getValue();
                PLog.d("chiave-valore:" + chiave + value);
                if(value< CommonFunctions.getTimestamp()) {
                    // The key is used as a path relative to the app cache directory; File.delete
                    // returns false for a non-empty directory, and ret records that result.
                    File dir = new File(getContext().getCacheDir(), chiave);

                    if (dir.exists()) {
                        PLog.d("esiste il file " + chiave);
                        boolean ret = dir.delete();
                        PLog.d("ret: " + ret);
                    }else{
                        PLog.d("non esiste il file " + chiave);
                    }
                }else{
                    mappa2.put(chiave, value);
                }
            }
            PreferencesManager.replaceMap(mappa2, getContext());
        }
    }

    /**
     * Created with the fragment so it exists before onCreateView attaches it. On success it reads
     * the active session from TwitterCore's session manager rather than from the result. It passes
     * the user id and token to TwitterClient.loadMyInfo, which continues the login. Failure is
     * only logged.
     */
    Callback<TwitterSession> callback = new Callback<TwitterSession>() {
        @Override
        public void success(Result<TwitterSession> result) {
            if (getActivity() != null && isAdded()) {
                TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
                TwitterAuthToken authToken = session.getAuthToken();
                PLog.d("userid" + session.getUserId());
                PLog.d(session.getUserName());
                TwitterClient.getInstance().loadMyInfo(session.getUserId(), authToken.token, session, getActivity());
            }
        }

        @Override
        public void failure(TwitterException e) {
            PLog.d("twitterButton: failure");
        }
    };

    /**
     * Sets the fields directly on the new instance before it is attached; of these values, only
     * regId affects onCreateView, because tryCheck is recomputed there.
     */
    public static StartFragment newInstance(String regId, String deviceId){
        StartFragment fragment = new StartFragment();
        fragment.regId = regId;
        fragment.deviceId = deviceId;
        fragment.tryCheck = true;

        return fragment;
    }

}
