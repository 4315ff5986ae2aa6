/*
 * Handles calls tied to LinkedIn through static members that every caller shares. Static fields
 * hold the LinkedIn profile and its access token. get adds that token to query parameters, and
 * tryShareEvent sends it with an event to the app server's share.php. joinAccount raises
 * LinkedinActivity's join flag, keeps the given button and starts that activity.
 * postRequestLinkedin queues form POSTs on the application's Volley queue, and their headers pass
 * through addSessionCookie.
 */
package com.elnemex.linkedin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.elnemex.models.Event;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
* Classe di gestione webservices Linkedin
*/
public class LinkedinClient {

    /**
     * Prefix for the relative paths given to get, read once when the class loads from the system
     * property linkedin.api.url, with the literal as fallback. getAbsoluteUrl only concatenates,
     * so the prefix must end in a slash.
     */
    private static final String BASE_URL = System.getProperty("linkedin.api.url", "http://localhost:8080/linkedin/v1/");
    public static String idLk = "";
    /**
     * get sends this token as oauth2_access_token and tryShareEvent sends it as lkauth. It starts
     * empty and goes out unchanged, so requests made before it is assigned carry an empty token.
     */
    public static String tokenLk = "";
    public static String linkedinResponse = null;
    public static String publicUrlLk = "";
    public static String firstNameLk = "";
    public static String lastNameLk = "";
    public static String titleLk = "";
    public static String companyNameLk = "";
    public static String mailLk = "";
    public static String picLk = "";

    static ImageButton profileButton;

    /**
     * format=json and the token are put straight into the caller's map, overwriting keys of the
     * same name. The absolute URL then goes to CommonFunctions.getRequest with false as its flag,
     * and any exception from that call reaches the caller.
     */
    public static void get(String url, HashMap<String, String> params, final Response.Listener<String> rl, final Response.ErrorListener el, final Context context) throws Exception {
        params.put("format","json");
        params.put("oauth2_access_token", tokenLk);
        CommonFunctions.getRequest(getAbsoluteUrl(url), rl, el, params,false,context);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }

    /**
     * The flag and the button are set before startActivity, so both are in place when
     * LinkedinActivity is launched. Nothing here clears the flag again.
     */
    public static void joinAccount(ImageButton button, Context context) {
        LinkedinActivity.join = true;
        profileButton = button;
        Intent myIntent = new Intent(context, LinkedinActivity.class);
        context.startActivity(myIntent);
    }

    /**
    * Metodo che tenta di condividere un evento su Linkedin attraverso pinevent
    * @param e evento condiviso
    * @param context context chiamante
    * @param text messaggio di accompagnamento all'event
    */
    public static void tryShareEvent(Event e, final Activity context, String text) {
        // Starts as null, so a show that throws leaves no dialog, and the listeners below then
        // skip dismissing it.
        ProgressDialog load=null;
        try {
            load = ProgressDialog.show(context, null, context.getString(R.string.pubblicando));
        } catch (Exception e1) {
            PLog.sendException(e1);
        }
        HashMap<String, String> params = new HashMap<String, String>();
        // event_desc uses getBoxDateAB, which stays empty unless setParameters was called on the
        // event. In that case the field is " - " followed by the place.
        params.put("uid", PineventApplication.getInstance().getSession().getId());
        params.put("name", PineventApplication.getInstance().getSession().getFirstName()+" "+PineventApplication.getInstance().getSession().getLastName());
        params.put("event_name",e.name);
        params.put("msg", text);
        params.put("image_url", e.img);
        params.put("event_desc", e.getBoxDateAB() + " - " + e.place);
        params.put("checked", e.checked ? "1" : "0");
        params.put("token", PreferencesManager.getSharePreferenceToken(context));
        params.put("lkauth", LinkedinClient.tokenLk);
        PLog.d(context,"LINKEDINTOKEN: "+(LinkedinClient.tokenLk != null && LinkedinClient.tokenLk.length() > 0 ? "set" : "empty"));
        // Copied into a variable assigned once so the anonymous listeners can capture it, because
        // load is assigned twice.
        ProgressDialog finalLoad = load;
        Response.Listener<String> getRl = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(finalLoad!=null)finalLoad.dismiss();
                PLog.d(context,"LINKEDIN - MyPostResponse: "+response);
                // A body that contains the text updateUrl anywhere counts as success, with no JSON
                // parsing.
                if(response.contains("updateUrl")){
                    Toast.makeText(context,context.getString(R.string.condiviso),Toast.LENGTH_SHORT).show();
                    CommonFunctions.analyticsSendEvent("Evento", "Condiviso via linkedin", e.name,context);
                }else{
                    // When getObject returns null, no toast is shown and only the dialog closes.
                    JSONObject o = JSONParser.getObject(response);
                    if(o!=null){
                        // status keeps 0 when the field is missing or not an int, and 0 takes the
                        // generic error branch. Only 401 opens the LinkedIn join invitation.
                        int status = 0;
                        try {
                            status = o.getInt("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        PLog.d(context,"Errore linkedin "+status);
                        if(status == 401){
                            CommonFunctions.invitoAJoinSuLinkedin(context,context.getString(R.string.operation_no_login), null);
                        }else{
                            Toast.makeText(context, context.getString(R.string.errore_condivisione), Toast.LENGTH_SHORT).show();
                        }
                    }


                }
            }
        };
        Response.ErrorListener getEl = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(finalLoad!=null)finalLoad.dismiss();
                PLog.sendException(new RuntimeException("Errore listener share lk: "+error.toString()+" --- "+error.getMessage()));
                Toast.makeText(context,context.getString(R.string.errore_connessione),Toast.LENGTH_SHORT).show();
            }
        };
        try {
            // Passed as a relative path with true as the flag, unlike get, which passes an
            // absolute URL with false.
            CommonFunctions.getRequest("share.php",getRl,getEl,params,true,context);
        } catch (Exception ex) {
            if(PLog.isDebuggable(context)){
                ex.printStackTrace();
            }else{
                Crashlytics.getInstance().core.logException(ex);
            }
            Toast.makeText(context, context.getString(R.string.errore_connessione), Toast.LENGTH_SHORT).show();
        }
    }




    /**
    * Metodo per aggiunta sessione di login su Linkedin
    * @param headers header http della richiesta 
    */
    public static final void addSessionCookie(Map<String, String> headers, Context c) {
        // The stored value is the li_at cookie's: "abc" gives the Cookie header "li_at=abc". An
        // existing Cookie header is kept after "; ", giving "li_at=abc; old". A null or empty
        // stored value leaves headers untouched.
        String sessionId = PreferencesManager.getSharePreferenceCookie(c);
        if(sessionId!=null && sessionId.length()>0){
            StringBuilder builder = new StringBuilder();
            builder.append("li_at");
            builder.append("=");
            builder.append(sessionId);
            if (headers.containsKey("Cookie")) {
                builder.append("; ");
                builder.append(headers.get("Cookie"));
            }
            headers.put("Cookie", builder.toString());
        }

    }

    /**
    * Metodo per richieste HTTP post
    */
    public static void postRequestLinkedin(final Context c, String url, Response.Listener<String> rl, Response.ErrorListener el,
                                           final HashMap<String, String> map){
        PLog.d(c,"Url chiamato: "+url);
        PLog.d(c, "Metodo post di PInEventClient, absolute url: "+url+",  parametri in post: " + map.toString());
            // The application's one queue, as for the app server's requests.
            RequestQueue queue = CommonFunctions.getQueue(c);
            // getParams returns map itself, so changes to the map made before Volley builds the
            // body end up in it.
            StringRequest request = new StringRequest(Request.Method.POST, url, rl, el){
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // A response over 10000 bytes turns caching off for this request before the normal
                // string parsing runs.
                if(response.data.length>10000)
                    setShouldCache(false);
                return super.parseNetworkResponse(response);
            }



            @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    return map;
                }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Volley's base getHeaders gives an immutable empty map, so any empty or null
                // result is replaced by a new HashMap that addSessionCookie can write to. A
                // non-empty map is changed in place.
                Map<String, String> headers = super.getHeaders();

                if (headers == null
                        || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<String, String>();
                }

                addSessionCookie(headers, c);

                return headers;
            }
        };
        queue.add(request);
    }



}
