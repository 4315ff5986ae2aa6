/*
 * Drives a LinkedIn sign-in inside a WebView, then logs the user into the app's own server account
 * or links LinkedIn to it. onCreate shows the LinkedIn login page. Once a page finishes with an
 * li_at session cookie, linkedRefresh reuses the same static WebView to run the OAuth
 * authorization-code flow, catching the redirect to CALLBACK and exchanging the code for a token.
 * The token response triggers a profile fetch, whose fields are stored in static LinkedinClient
 * fields and then sent to tryJoin or tryLogin depending on the static join flag. State is shared
 * through static fields (context, mWebView, join and the LinkedinClient values), so these steps
 * rely on onCreate having run first.
 */
package com.elnemex.linkedin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.elnemex.components.PopupInsertCode;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.RegisterActivity;
import com.elnemex.pinevent.StartFragment;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;
import com.elnemex.utility.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkedinActivity extends BaseActivity {

    /**
     * Set to the current instance in onCreate; the static methods and most listeners use it for
     * toasts, preferences and requests, so it points at whichever LinkedinActivity was created
     * last.
     */
    static Activity context;
    /**
     * Redirect URI of the OAuth flow; linkedRefresh detects the end of authorization by checking
     * whether a loading URL starts with this prefix.
     */
    static final String CALLBACK = "http://linkedin";
    /**
     * Base of the LinkedIn URLs built in this class, read from the linkedin.url system property
     * and falling back to the given default when the property is unset.
     */
    static final String LINKEDIN_URL = System.getProperty("linkedin.url", "http://localhost:8080/linkedin");
    /**
     * The WebView of this screen, kept static so linkedRefresh can run the authorization page in
     * the same view the user logged in with instead of a new off-screen one.
     */
    static WebView mWebView;
    /**
     * Read by the token response listener: true links LinkedIn to the current session's account
     * via tryJoin, false logs in with it via tryLogin.
     */
    public static boolean join = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be set before any listener fires, since onPageFinished passes this static field to
        // linkedRefresh.
        context = this;
        setContentView(R.layout.linkedin_oauth_view);
        AppCompatTextView viewTitle = findViewById(R.id.oauth_title);
        viewTitle.setText(getString(R.string.accesso_lk));



        {
            PLog.d(getBaseContext(), "webview linkedin");
            // Cookies are needed because login success is detected only by the li_at cookie that
            // LinkedIn sets.
            CookieManager.getInstance().setAcceptCookie(true);

            mWebView = findViewById(R.id.oauth_webview);
                mWebView.loadUrl(LINKEDIN_URL + "/uas/login");
                // This client opens the reset and sign-up pages outside the app and starts the
                // OAuth step once the session cookie appears.
                mWebView.setWebViewClient(new MyWebViewClient());

        }
    }

    /**
     * Handles the login page only; linkedRefresh replaces it with its own client on the same
     * WebView, so after the token flow starts this class no longer receives events.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {

            PLog.d(getBaseContext(), "url shouldOverrideUrlLoading: " + url);

            // password reset and sign-up pages open in the external browser
            if ( (url.equals(LINKEDIN_URL + "/uas/request-password-reset?session_redirect=") || (url.startsWith(LINKEDIN_URL + "/reg/join")))) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);
                PLog.d(getBaseContext(), "password dimenticata override url");
                // Returning true stops the WebView from loading the URL, leaving only the external
                // browser to open it.
                return true;

            }else{
                // Any other URL, including login form posts, loads inside the WebView.
                return false;
            }
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {

            PLog.d(getBaseContext(), "url onPageFinished: "+url);

            super.onPageFinished(view, url);

            String cookieValue = null;

            // The cookie header for the finished page, as "name=value; name=value"; null when the
            // page has none.
            String cookies = CookieManager.getInstance().getCookie(url);
            PLog.d(getBaseContext(), "Cookies present:" + (cookies != null));
            if (cookies != null) {
                // Example: "JSESSIONID=x; li_at=abc" splits into "JSESSIONID=x" and " li_at=abc";
                // the second contains li_at, and splitting it on "=" gives " li_at" and "abc", so
                // cookieValue becomes "abc". Only the text between the first and second "=" is
                // kept, and a later matching entry overwrites an earlier one.
                String[] cookieList = cookies.split(";");
                for (String cookie : cookieList)
                {
                    if (cookie.contains("li_at"))
                    {
                        String[] nameValue = cookie.split("=");
                        cookieValue = nameValue[1];
                    }

                }
            }
            PLog.d(getBaseContext(), "CookieValue found:" + (cookieValue != null));



            // Receives the access-token exchange result posted by linkedRefresh; it is built here
            // so the token flow reports back to this activity.
            Response.Listener<String> responseListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    PLog.d(LinkedinActivity.this, "LINKEDIN OauthResponse received");

                    JSONObject r;
                    try {

                        r = new JSONObject(response);
                        // The token goes into the shared LinkedinClient field that the join or
                        // login parameters read later.
                        LinkedinClient.tokenLk = r.getString("access_token");

                        String expiresIn = r.getString("expires_in");
                        PLog.d(LinkedinActivity.this, "\n\nLINKEDIN Token received, expires_in: " + expiresIn);
                        // Passes the static join flag, which decides whether the fetched profile
                        // is used to link or to log in.
                        loadMyInfoAndJoinAfterRefreshLinkedin(join);

                    } catch (JSONException e) {

                        // A reply without access_token or expires_in, or one that is not JSON,
                        // closes the screen with no message.
                        e.printStackTrace();
                        finish();

                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {


                    // A null base context skips both the toast and the finish call.
                    if (getBaseContext() != null) {
                        PLog.d("LINKEDIN Error: " + error.toString() + " --- " + error.getMessage());
                        Toast.makeText(getBaseContext(), getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
                        finish();
                    }

                }
            };

            // once logged in (li_at session cookie), request the OAuth token
            if (cookieValue != null) {
                // Runs on each finished page that carries li_at until linkedRefresh swaps the
                // WebView client; without the cookie the user is still on the login form and
                // nothing happens.
                linkedRefresh(responseListener,errorListener, context);
            }
        }
    }

    /**
     * Runs the authorization-code step: it loads the authorization page, captures the code from
     * the redirect to CALLBACK and posts it for an access token, whose result goes to the given
     * listeners. Being static, it uses the static mWebView when one exists and otherwise creates a
     * WebView from the passed context.
     */
    public static void linkedRefresh(Response.Listener<String> responseListener,Response.ErrorListener errorListener, final Context context){


        PLog.d(context, "LINKEDIN linkedRefresh");

        // Asks for a code with the basic profile, share and email scopes and a fixed state, and
        // names CALLBACK as the redirect target.
        final String authURL = LINKEDIN_URL + "/uas/oauth2/authorization?response_type=code&client_id=YOUR_LINKEDIN_CLIENT_ID&scope=r_basicprofile%20w_share%20r_emailaddress&state=tislamo&redirect_uri=" + CALLBACK;

        WebView webView;

        if (mWebView != null){
            webView = mWebView;
        }else{
            webView = new WebView(context);
        }

        // The local mWebView shadows the static field so the anonymous client below refers to the
        // chosen view.
        WebView mWebView = webView;

        CookieManager.getInstance().setAcceptCookie(true);

        // Replacing the client on a reused view ends the MyWebViewClient handling set up in
        // onCreate.
        mWebView.setWebViewClient(new WebViewClient(){

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);


                PLog.d(context, "LINKEDIN onPageFinished Url: " + url);
                String cookieValue = null;

                // Same li_at extraction as in MyWebViewClient, but here the value is saved to
                // preferences on every page that carries it.
                String cookies = CookieManager.getInstance().getCookie(url);
                PLog.d(context, "Cookies present:" + (cookies != null));
                if (cookies != null) {
                    String[] cookieList = cookies.split(";");
                    for (String cookie : cookieList) {
                        if (cookie.contains("li_at")) {
                            String[] nameValue = cookie.split("=");
                            cookieValue = nameValue[1];
                        }

                    }
                }
                PLog.d(context, "CookieValue found:" + (cookieValue != null));

                if (cookieValue!=null){
                    PreferencesManager.saveSharePreferenceCookie(cookieValue,context);
                }
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                PLog.d(context, "LINKEDIN Url loading... " + url);

                super.shouldOverrideUrlLoading(view, url);


                // Only the redirect back to CALLBACK is acted on; every other URL of the
                // authorization pages loads normally.
                if (url.startsWith(CALLBACK)) {


                    // Under OAuth 2.0 a refused or failed authorization comes back with an error
                    // query parameter, so any "error" text in the redirect URL is treated as a
                    // denial.
                    if (!url.contains("error")) {
                        // Hides the view so the callback page is not shown while the token request
                        // runs.
                        mWebView.setVisibility(View.GONE);

                        String code = Uri.parse(url).getQueryParameter("code");

                        PLog.d(context, "LINKEDIN Code received: " + (code != null));

                        HashMap<String, String> hm = new HashMap<>();
                        // All values travel in the URL query, so the parameter map is empty; the
                        // result reaches the listeners given to linkedRefresh.
                        LinkedinClient.postRequestLinkedin(context, LINKEDIN_URL + "/uas/oauth2/accessToken?grant_type=authorization_code&code=" + code + "&redirect_uri=http://linkedin&client_id=YOUR_LINKEDIN_CLIENT_ID&client_secret=YOUR_LINKEDIN_CLIENT_SECRET", responseListener, errorListener, hm);

                    } else {
                        Toast.makeText(context, context.getString(R.string.no_accesso), Toast.LENGTH_LONG).show();
                    }
                }
                // Returning false for every URL lets the WebView go on to load the callback page
                // as well; onReceivedError below keeps a failure on that page from showing a
                // connection error.
                return false;
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                PLog.d(context, "LINKEDIN Error: " + errorCode + ", " + description);

                // Load errors on the CALLBACK URL show no toast; errors on other pages do.
                if (!failingUrl.startsWith(CALLBACK)) {
                    Toast.makeText(context, context.getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Only logs load progress.
        mWebView.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int newProgress) {
                PLog.d(context, "onProgressChanged " + newProgress);
            }
        });

        // Loading starts after both clients are set, so the redirect is caught by the client
        // above.
        mWebView.loadUrl(authURL);

        PLog.d(context, "start linkedin url: " + authURL);
    }


    @Override
    protected void onResume() {
        PLog.d(context, "onresume linkedin ");
        super.onResume();
    }

    /**
     * Fetches the LinkedIn profile, copies its fields into LinkedinClient, then calls tryJoin when
     * join is true or tryLogin otherwise. The parameter shadows the static join field.
     */
    public void loadMyInfoAndJoinAfterRefreshLinkedin(final boolean join) {

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                PLog.d(context, "LINKEDINloadMyInfoAndJoinAfterRefreshLinkedin - MyInfoResponse: " + response);

                // A reply that JSONParser cannot turn into an object ends here, with no toast and
                // without closing the screen.
                JSONObject o = JSONParser.getObject(response);
                if (o != null) {

                    LinkedinClient.idLk = JSONParser.getString(o, "id");

                    try {
                        // Takes the first original-size picture URL; if pictureUrls or its values
                        // are missing, the exception is only printed and picLk keeps its earlier
                        // value.
                        LinkedinClient.picLk = o.getJSONObject("pictureUrls").getJSONArray("values").getString(0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    PLog.d(context, "\n \n picture: "+LinkedinClient.picLk);
                    LinkedinClient.firstNameLk = JSONParser.getString(o, "firstName");
                    LinkedinClient.lastNameLk = JSONParser.getString(o, "lastName");
                    LinkedinClient.mailLk = JSONParser.getString(o, "emailAddress");
                    LinkedinClient.linkedinResponse = response;
                    LinkedinClient.publicUrlLk = JSONParser.getString(o,"publicProfileUrl");


                    try {

                        // Company and title come from the first position marked isCurrent; with
                        // none, the static fields keep whatever they held before.
                        JSONArray positions = o.getJSONObject("positions").getJSONArray("values");

                        for (int i = 0; i < positions.length(); i++){

                            JSONObject pos = positions.getJSONObject(i);
                            if (pos.getBoolean("isCurrent")){
                                LinkedinClient.companyNameLk = pos.getJSONObject("company").getString("name");
                                LinkedinClient.titleLk = pos.getString("title");
                                break;
                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }finally {

                        // In finally so the join or login still happens when positions are missing
                        // or malformed.
                        if (join)
                            tryJoin();
                        else
                            tryLogin();

                    }
                }

            }
        };
        // Profile fetch failures are reported and close the screen; the toast and finish are
        // skipped only when the static context is null.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                PLog.sendException(new RuntimeException("Errore listener fetch info lk: " + error.toString() + " --- " + error.getMessage()));

                if (context != null) {
                    Toast.makeText(context, getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        };

        // Runs once the token listener has stored tokenLk in LinkedinClient.
        refreshLinkedin(responseListener, errorListener, context);

    }

    // associa l'account linkedin all'utente sul server; finish nel listener della risposta
    private void tryJoin() {

        // Sends the current session's user id together with the LinkedIn id, token and public
        // profile URL to socialjoin.php.
        HashMap<String, String> params = new HashMap<>();

        params.put("uid", PineventApplication.getInstance().getSession().getId());
        params.put("id_linkedin", LinkedinClient.idLk);
        params.put("token_linkedin", LinkedinClient.tokenLk);

        PLog.d(context, "linkedin url: "+ LinkedinClient.publicUrlLk);
        params.put("lkurl",LinkedinClient.publicUrlLk);
        StringBuilder s = new StringBuilder();
        s.append(LinkedinClient.idLk);
        s.append("stringafissa");

        //variabile post "auth", id linkedin+"stringafissa" criptato in md5
        String md5_code = Utils.md5(s.toString());

        params.put("auth", md5_code);
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                PLog.d(context, "LINKEDINMyJoinResponse: " + response);

                JSONObject o = JSONParser.getObject(response);
                if (o != null) {
                    // Any JSON reply closes the screen; finish only schedules the close, so the
                    // toasts and the refresh below still run.
                    finish();
                    try {

                        // error 0 means the link succeeded; any other value shows the association
                        // error toast, and a reply without an error field is only printed.
                        if (o.getInt("error") == 0){
                            PineventApplication.getInstance().getSession().setIsLinkedin(true);

                            Toast.makeText(context, context.getString(R.string.account_associato), Toast.LENGTH_SHORT).show();

                            try {
                                if (LinkedinClient.profileButton != null){
                                    LinkedinClient.profileButton.setBackgroundColor(getResources().getColor(R.color.social_colour));
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }

                            PLog.d(context, "faccio il refresh del token di linkedin");
                            // Passes the raw profile response and the token kept by
                            // loadMyInfoAndJoinAfterRefreshLinkedin.
                            CommonFunctions.tryLinkedinRefresh(LinkedinClient.linkedinResponse, LinkedinClient.tokenLk, context);



                        }else
                            Toast.makeText(context, context.getString(R.string.errore_associazione), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else{

                    finish();
                }

            }
        };
        // A failed socialjoin.php request is reported, then the association error is shown and the
        // screen closes.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                PLog.sendException(new RuntimeException("Errore listener social join lk: " + error.toString() + " --- " + error.getMessage()));

                if (context != null) {
                    Toast.makeText(context, context.getString(R.string.errore_associazione), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        };

        try {

            // An exception thrown by getRequest itself goes to the catch below, which leaves the
            // screen open after the toast.
            CommonFunctions.getRequest("socialjoin.php", responseListener, errorListener, params, true, context);

        } catch (Exception e) {
            if (PLog.isDebuggable(context))
                e.printStackTrace();
            else {
                Crashlytics.getInstance().core.logException(e);
            }

            Toast.makeText(context, context.getString(R.string.errore_connessione), Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Requests the signed-in member's profile with the fields
     * loadMyInfoAndJoinAfterRefreshLinkedin reads (id, names, positions, email, original picture
     * and public profile URL), plus skills. Exceptions thrown by the call itself are reported and
     * shown as a connection error; request failures go to errorListener.
     */
    public static void refreshLinkedin(Response.Listener<String> responseListener,Response.ErrorListener errorListener, Context context){

        try {
            LinkedinClient.get("people/~:(id,first-name,last-name,positions,email-address,picture-urls::(original),skills,public-profile-url)", new HashMap<String, String>(), responseListener, errorListener,context);
            } catch (Exception e) {
            PLog.sendException(e);
            if (context != null)
                Toast.makeText(context, context.getString(R.string.errore_connessione), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Logs in to the server with the LinkedIn identity and handles three outcomes: a known user
     * (error 0), an unregistered one (-1) sent to registration, and a missing access code (-5)
     * that is asked for and retried. Any other error code shows a login error and leaves the
     * screen open.
     */
    private void tryLogin() {


        //recupera il pushtoken
        String registrationId = PreferencesManager.getSharePreferenceRegId(context);

        HashMap<String, String> params = new HashMap<>();

        params.put("id_linkedin", LinkedinClient.idLk);
        params.put("token_linkedin", LinkedinClient.tokenLk);
        StringBuilder s = new StringBuilder();
        s.append(LinkedinClient.idLk);
        s.append("stringafissa");

        params.put("pushtoken", registrationId);
        params.put("udid", PineventApplication.getInstance().getDeviceId_2());

        //variabile post "auth", id linkedin+"stringafissa" criptato in md5
        String md5_code = Utils.md5(s.toString());

        params.put("auth", md5_code);

        // The access code stored in preferences is hashed together with a fixed suffix before
        // sending, the same way auth is built from the LinkedIn id.
        String code = PreferencesManager.getSharePreferenceCode(context);
        StringBuilder sb = new StringBuilder();
        sb.append(code);
        sb.append("pinevent");

        params.put("code", Utils.md5(sb.toString()));

        // invio la versione del codice al server
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // A missing package name only skips versione; the login request is still sent.
            params.put("versione", ""+info.versionCode);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                PLog.d(context, "LINKEDIN responseListener: MyLoginResponse: " + response);
                JSONObject o = JSONParser.getObject(response);
                if (o != null) {
                    try {
                        //devo controllare che non ci sia errore nel login
                        if (o.getInt("error") == 0){

                            // Success: shared login handling, a token refresh, then result OK with
                            // extra ok=1 for the caller before closing.
                            CommonFunctions.responseLoginCommonLine(o, context);
                            CommonFunctions.tryLinkedinRefresh(LinkedinClient.linkedinResponse, LinkedinClient.tokenLk, context);

                            Intent data = new Intent();
                            data.putExtra("ok", 1);
                            setResult(RESULT_OK, data);

                            finish();
                        }else if (o.getInt("error") ==-1){
                            // Stores the LinkedIn profile in the session so the registration path
                            // starts with these details.
                            PineventApplication.getInstance().getSession().setIsLinkedin(true);
                            PineventApplication.getInstance().getSession().setFirstName(LinkedinClient.firstNameLk);
                            PineventApplication.getInstance().getSession().setLastName(LinkedinClient.lastNameLk);
                            PineventApplication.getInstance().getSession().setCompanyName(LinkedinClient.companyNameLk);
                            PineventApplication.getInstance().getSession().setTitle(LinkedinClient.titleLk);
                            PineventApplication.getInstance().getSession().setMail(LinkedinClient.mailLk);
                            PineventApplication.getInstance().getSession().setPic(LinkedinClient.picLk);

                            // utente non registrato: avvio la registrazione

                            PLog.d(context, "LinkedinActivity register");

                            // Either opens RegisterActivity, whose result onActivityResult handles
                            // under request code 6, or registers directly with the LinkedIn names,
                            // company, title and a mail built from the LinkedIn id.
                            if (!PineventApplication.getInstance().isRegistrationMoreSimply()) {
                                Intent registerIntent = new Intent(context, RegisterActivity.class);
                                startActivityForResult(registerIntent, 6);
                            }else
                                CommonFunctionsEvent.tryRegisterBefore(context, LinkedinClient.idLk+"@app.example",LinkedinClient.firstNameLk
                                        ,  LinkedinClient.lastNameLk
                                        ,  LinkedinClient.companyNameLk
                                        ,  LinkedinClient.titleLk);


                        }else
                            if (o.getInt("error") ==-5 && PineventApplication.getInstance().isMandatoryCode()){
                                //new popup to insert code
                                PopupInsertCode rt = new PopupInsertCode(context,0,R.string.access_code_hint){
                                    @Override
                                    public void method(String text) {
                                        PLog.d("reply " + text);
                                        String code= text;

                                        // Saving first matters: tryLogin rereads the code from
                                        // preferences, so the retry sends the new value; a wrong
                                        // code returns -5 again and the popup reappears.
                                        PreferencesManager.saveSharePreferenceCode(code,context);

                                        tryLogin();

                                    }
                                };
                                rt.show();

                            }else
                                Toast.makeText(context, context.getString(R.string.errore_login), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        // A reply missing the error field closes the screen without a message.
                        e.printStackTrace();
                        finish();
                    }


                } else{
                    // A non-JSON reply closes the screen silently.
                    finish();
                }
            }
        };
        // A failed login.php request is reported, then a login error toast appears and the screen
        // closes.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PLog.sendException(new RuntimeException("Errore listener login lk: " + error.toString() + " --- " + error.getMessage()));
                if (context != null) {
                    Toast.makeText(context, context.getString(R.string.errore_login), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        };
        try {
            CommonFunctions.getRequest("login.php", responseListener, errorListener, params, true, context);

        } catch (Exception e) {
            if (PLog.isDebuggable(context))
                e.printStackTrace();
            else {
                Crashlytics.getInstance().core.logException(e);
            }

            // Here the screen stays open after the toast, unlike on the request-failure path.
            Toast.makeText(context, context.getString(R.string.errore_connessione), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Handles results of screens started for this one: request 6 is RegisterActivity from
     * tryLogin, and request 1 carries registration details. Non-OK results leave the activity
     * open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        PLog.d(this, "onActivityResult di linkedin activity");
        if (requestCode == 1){
            if (resultCode == RESULT_OK){

                String firstName = data.getStringExtra("firstName");
                String lastName = data.getStringExtra("lastName");
                String companyName = data.getStringExtra("companyName");
                String title = data.getStringExtra("title");
                String mail = data.getStringExtra("mail");
                String code = data.getStringExtra("code");
                String pwd = data.getStringExtra("pwd");

                // Registers with the returned details, then closes.
                StartFragment.tryRegister(firstName,lastName, companyName,title,mail,pwd,code);

                finish();

            }
        } else
        if (requestCode == 6){
            if (resultCode == RESULT_OK){
                // Passes RegisterActivity's data through as this activity's result.
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }
}
