/*
 * Static helpers used across the app. App-server calls go through getRequest or postRequest, which
 * copy the params, add "lang" and drop null values. Both then put a StringRequest built by
 * newRequest, with mRetryPolicy, on the one queue from getQueue. The endpoint helpers start from
 * userParams and send errors to the caller's listener or to logError. responseLoginCommonLine
 * stores login replies after applying setSingleMultiple. Analytics calls pass names through
 * firebaseName and values through firebaseValue, and the picture helpers check runtime permissions
 * before starting the picker or camera.
 */
package com.elnemex.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.elnemex.components.BlockAlert;
import com.elnemex.components.BlockItem;
import com.elnemex.facebook.FacebookClient;
import com.elnemex.linkedin.LinkedinActivity;
import com.elnemex.linkedin.LinkedinClient;
import com.elnemex.models.Event;
import com.elnemex.models.PinEventSession;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.twitter.TwitterClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Server access (every app endpoint lives under Constants.SERVER + "/api/"), analytics, the
 * common handling of login replies and the runtime-permission helpers for pictures.
 */
public class CommonFunctions {

    /**
     * 30 s per attempt and no retry, so an upload is never sent twice.
     */
    public static RetryPolicy mRetryPolicy = new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

    /**
     * The shared Volley queue and the application context it was built with; getQueue reads and
     * replaces both under its lock.
     */
    private static RequestQueue queue;
    private static Context queueContext;

    /**
     * For example, "hashtag.php" becomes SERVER + "/api/hashtag.php"; the relative part is
     * appended as given, without encoding.
     */
    public static String getAbsoluteUrl(String relativeUrl) {
        return Constants.SERVER + "/api/" + relativeUrl;
    }

    /**
     * GET with the params as query string (null values skipped, values URL-encoded) plus "lang".
     * relative true: url is an endpoint of the app server; false: url is already absolute.
     * Only errors while building or queueing the request are thrown; the reply and network
     * errors go to the listeners.
     */
    public static void getRequest(String url, Response.Listener<String> rl, Response.ErrorListener el,
                                  HashMap<String, String> params, boolean relative, Context context) throws Exception {
        // With relative false the URL is used untouched, so it may point outside the app server.
        String absoluteUrl = relative ? getAbsoluteUrl(url) : url;
        PLog.d(context, "GET " + absoluteUrl);
        // A working copy, so the caller's map is not changed; the "lang" set next overrides any
        // "lang" the caller passed.
        HashMap<String, String> all = new HashMap<String, String>();
        if (params != null) {
            all.putAll(params);
        }
        all.put("lang", Constants.language);
        // Pairs join in HashMap iteration order, not insertion order. For example, {eid=5, q=a b}
        // plus lang gives pairs such as eid=5&q=a+b&lang=…, with spaces turned into "+" by
        // URLEncoder.
        String query = "";
        for (String key : all.keySet()) {
            String value = all.get(key);
            // A null value is skipped together with its key.
            if (value == null) continue;
            query += (query.equals("") ? "" : "&") + key + "=" + URLEncoder.encode(value, "utf-8");
        }
        // Joins with "&" when the URL already has a query, e.g. "list.php?x=1" becomes
        // "list.php?x=1&…".
        absoluteUrl += (absoluteUrl.contains("?") ? "&" : "?") + query;
        // No form and no custom headers, so Volley's defaults apply and the GET carries no body.
        StringRequest request = newRequest(Request.Method.GET, absoluteUrl, rl, el, null, null);
        request.setRetryPolicy(mRetryPolicy);
        // The request is only queued; the listeners run later with the reply or the error.
        getQueue(context).add(request);
    }

    /**
     * POST of the params as a form (plus "lang") to an endpoint of the app server. headers may
     * be null.
     */
    public static void postRequest(String url, Response.Listener<String> rl, Response.ErrorListener el,
                                   HashMap<String, String> params, Map<String, String> headers, Context context) {
        PLog.d(context, "POST " + getAbsoluteUrl(url));
        // Only non-null values are copied, and the caller's map is left as it is.
        HashMap<String, String> all = new HashMap<String, String>();
        if (params != null) {
            for (String key : params.keySet()) {
                if (params.get(key) != null) all.put(key, params.get(key));
            }
        }
        all.put("lang", Constants.language);
        // Unlike getRequest, the URL is always relative to the app server; the form becomes the
        // URL-encoded request body through getParams.
        StringRequest request = newRequest(Request.Method.POST, getAbsoluteUrl(url), rl, el, all, headers);
        request.setRetryPolicy(mRetryPolicy);
        getQueue(context).add(request);
    }

    /**
     * Builds the StringRequest both senders use: the reply is decoded as in MultipartRequest, the
     * form comes from getParams and the headers from the given map.
     */
    private static StringRequest newRequest(int method, String url, Response.Listener<String> rl, Response.ErrorListener el,
                                            final Map<String, String> form, final Map<String, String> headers) {
        return new StringRequest(method, url, rl, el) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Replies larger than 10000 bytes are kept out of the cache.
                if (response.data.length > 10000) {
                    // This must run before the response is returned, because Volley decides
                    // whether to write the cache entry after parsing. A reply of exactly 10000
                    // bytes is still cached; one of 10001 is not.
                    setShouldCache(false);
                }
                String text;
                try {
                    // Uses the Content-Type charset, with UTF-8 as the default; an unsupported
                    // charset falls back to the platform default.
                    text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    text = new String(response.data);
                }
                return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Null for GET requests, which leaves Volley's body empty.
                return form;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A null map keeps Volley's default headers; a given map replaces them and is not
                // merged with them.
                return headers != null ? headers : super.getHeaders();
            }
        };
    }

    /**
     * One queue for the application.
     */
    public static synchronized RequestQueue getQueue(Context context) {
        // The queue holds the application context rather than an activity. Two activities of the
        // app therefore share one queue, since both give the same application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A new queue is built only on first use or when the application context differs from the
        // stored one.
        if (queue == null || queueContext != app) {
            queue = Volley.newRequestQueue(app);
            queueContext = app;
        }
        return queue;
    }

    private static HashMap<String, String> userParams(Context context) {
        // A new map on each call, so callers can add their own keys; a null uid, udid or token is
        // later dropped by getRequest.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", PineventApplication.getInstance().getSession().getId());
        params.put("udid", PineventApplication.getInstance().getDeviceId_2());
        params.put("token", PreferencesManager.getSharePreferenceToken(context));
        return params;
    }

    private static Response.ErrorListener logError(final String what) {
        // Errors sent to this listener are only reported through PLog; the user sees nothing.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PLog.sendException(new RuntimeException("Errore listener " + what + ": " + error.toString() + " --- " + error.getMessage()));
            }
        };
    }

    // ----------------------------------------------------------------------------------------
    // Analytics (Firebase through PineventApplication's tracker)

    private static FirebaseAnalytics tracker(Context context) {
        // The application's tracker is preferred; the Firebase default instance is used only when
        // no application instance exists.
        if (PineventApplication.getInstance() != null) {
            return PineventApplication.getInstance().getDefaultTracker();
        }
        return FirebaseAnalytics.getInstance(context);
    }

    /**
     * Firebase event names allow only letters, digits and "_" (at most 40, starting with a
     * letter): "Partecipante premuto" becomes "Partecipante_premuto".
     */
    private static String firebaseName(String name) {
        // For example, "3D view" becomes "3D_view" and, since it starts with a digit, then
        // "e_3D_view"; null becomes "e_". The 40-character cut is applied after the prefix.
        String n = name == null ? "" : name.replaceAll("[^A-Za-z0-9_]", "_");
        if (n.length() == 0 || !Character.isLetter(n.charAt(0))) {
            n = "e_" + n;
        }
        return n.length() > 40 ? n.substring(0, 40) : n;
    }

    private static String firebaseValue(String value) {
        // Cuts at 100 characters, so a 130-character label keeps its first 100. The value must not
        // be null; analyticsSendEvent and firebaseAnalyticsSendEvent check for null before
        // calling.
        return value.length() > 100 ? value.substring(0, 100) : value;
    }

    /**
     * Category as the event name, action and label (when given) as its parameters.
     */
    public static void analyticsSendEvent(String category, String action, String label, Context context) {
        PLog.d("Analytics - " + category + " / " + action + " / " + label);
        Bundle bundle = new Bundle();
        // A null action is left out, while an empty one is still sent; the label is dropped when
        // null or empty.
        if (action != null) bundle.putString("azione", firebaseValue(action));
        if (label != null && label.length() > 0) bundle.putString("etichetta", firebaseValue(label));
        tracker(context).logEvent(firebaseName(category), bundle);
    }

    public static void analyticsSendScreen(String screenName, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", firebaseValue(screenName));
        // Sent as an ordinary event named screen_view, with the screen name as its parameter.
        tracker(context).logEvent("screen_view", bundle);
    }

    public static void firebaseAnalyticsSendEvent(String uid, String mail, String eid, String eventName, Context context) {
        Bundle bundle = new Bundle();
        // uid and eid go in as given and only mail is cut to 100 characters; null fields are left
        // out.
        if (uid != null) bundle.putString("uid", uid);
        if (mail != null) bundle.putString("mail", firebaseValue(mail));
        if (eid != null) bundle.putString("eid", eid);
        tracker(context).logEvent(firebaseName(eventName), bundle);
    }

    // ----------------------------------------------------------------------------------------
    // Chat, badges, notifications, profile visits

    /**
     * messages.php: a null message fetches the conversation with otherUid, a message sends it;
     * both replies carry the conversation. broadcast != 0 is the organizer's chat to every
     * participant of eid.
     */
    public static void getMessages(String message, String otherUid, int broadcast, int eid,
                                   Response.Listener<String> rl, Response.ErrorListener el, Context context) {
        // Trace: message "ciao", broadcast 1 and eid 7 give req "broadcast_send" with eid "7".
        // Message null and broadcast 0 give req "get" and no eid.
        HashMap<String, String> params = userParams(context);
        // receiver is set even when otherUid is null; getRequest then drops it.
        params.put("receiver", otherUid);
        String req = message == null ? "get" : "send";
        if (broadcast != 0) {
            req = "broadcast_" + req;
            params.put("eid", "" + eid);
        }
        params.put("req", req);
        if (message != null) {
            params.put("message", message);
        }
        try {
            getRequest("messages.php", rl, el, params, true, context);
        } catch (Exception e) {
            PLog.sendException(e);
            // Build errors reach the caller's error listener wrapped in a VolleyError, so the
            // caller has one failure path; a null listener skips this.
            if (el != null) el.onErrorResponse(new VolleyError(e));
        }
    }

    /**
     * Unread counts {"badge","push_badge"} for the message and notification badges.
     */
    public static void getUnread(Context context, Response.Listener<String> rl) {
        HashMap<String, String> params = userParams(context);
        // Errors here are only logged, so a failed count never calls the listener.
        params.put("req", "unread");
        try {
            getRequest("messages.php", rl, logError("unread"), params, true, context);
        } catch (Exception e) {
            PLog.sendException(e);
        }
    }

    public static void readNotification(int pushId, Response.Listener<String> rl, Context context) {
        HashMap<String, String> params = userParams(context);
        // Marks notification pushId as read through get_notifications.php; failures are only
        // logged.
        params.put("action", "read");
        params.put("push_id", "" + pushId);
        try {
            getRequest("get_notifications.php", rl, logError("read notification"), params, true, context);
        } catch (Exception e) {
            PLog.sendException(e);
        }
    }

    /**
     * Records that the user opened visitedUid's profile through type (0 Facebook, 1 LinkedIn,
     * 2 Twitter, 3 chat). The reply is only logged.
     */
    public static void sendProfileVisit(int type, String visitedUid, Context context) {
        HashMap<String, String> params = userParams(context);
        params.put("action", "add");
        params.put("type", "" + type);
        params.put("visited", visitedUid);
        Response.Listener<String> rl = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                PLog.d("sendProfileVisit: " + response);
            }
        };
        try {
            getRequest("visitors.php", rl, logError("profile visit"), params, true, context);
        } catch (Exception e) {
            PLog.sendException(e);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Login replies

    /**
     * Applies the app configuration of a login/check/register reply ("config"); keys that are
     * absent keep the current value.
     */
    public static void setSingleMultiple(JSONObject o) throws JSONException {
        JSONObject config = o.optJSONObject("config");
        // A reply without a config object changes nothing.
        if (config == null) {
            return;
        }
        PineventApplication app = PineventApplication.getInstance();
        // Each key is applied only when present, so a partial config leaves the other settings as
        // they were. getInt on single_eid or hidden_drawer_index throws JSONException when the
        // value is not a number.
        if (config.has("multi_events")) {
            app.setSingleMultiEvents(JSONParser.getBoolean(config, "multi_events")
                    ? Constants.singleMultiEvents.MULTI_EVENTS : Constants.singleMultiEvents.SINGLE_EVENTS);
        }
        if (config.has("single_eid")) app.getSession().setSingleEid(config.getInt("single_eid"));
        if (config.has("skip_login")) app.setIsPossibleSkipLogin(JSONParser.getBoolean(config, "skip_login"));
        if (config.has("tutorial")) app.setThereIsTutorial(JSONParser.getBoolean(config, "tutorial"));
        if (config.has("slide_always_available")) app.setSlideAlwaysAvailable(JSONParser.getBoolean(config, "slide_always_available"));
        if (config.has("registration_simplified")) app.setRegistrationMoreSimply(JSONParser.getBoolean(config, "registration_simplified"));
        if (config.has("checkin_qrcode")) app.setCheckInViaQRCode(JSONParser.getBoolean(config, "checkin_qrcode"));
        if (config.has("partecipants_visible")) app.setPartecipantsVisible(JSONParser.getBoolean(config, "partecipants_visible"));
        if (config.has("hide_live_tweet_without_hashtag")) app.setHideLiveTweetWithoutHashtag(JSONParser.getBoolean(config, "hide_live_tweet_without_hashtag"));
        if (config.has("login_only_email_psw")) app.setLoginOnlyEmailPsw(JSONParser.getBoolean(config, "login_only_email_psw"));
        if (config.has("share_social")) app.setShareSocial(JSONParser.getBoolean(config, "share_social"));
        if (config.has("credits_page")) app.setCreditsPage(JSONParser.getBoolean(config, "credits_page"));
        if (config.has("photo_gallery")) app.setPhotoGallery(JSONParser.getBoolean(config, "photo_gallery"));
        if (config.has("hidden_drawer_index")) app.setIndiceCronologiaDaNasconderePerSingleEvents(config.getInt("hidden_drawer_index"));
    }

    /**
     * Stores a successful (error 0) login reply: app config, uid and token in session and
     * preferences, profile fields, and the linked social accounts. A provider counts as linked
     * with a valid id (and, for LinkedIn and Facebook, a token longer than 6 characters).
     */
    public static void responseLoginCommonLine(JSONObject o, Activity context) throws JSONException {
        PinEventSession session = PineventApplication.getInstance().getSession();
        // The config is applied before uid and token are read. A reply missing either throws
        // JSONException after the config is set and before the session gets an id.
        setSingleMultiple(o);
        session.setId(o.getString("uid"), context);
        PreferencesManager.saveSharePreferenceUid(session.getId(), context);
        PreferencesManager.saveSharePreferenceToken(o.getString("token"), context);
        session.setFirstName(JSONParser.getString(o, "name"));
        session.setLastName(JSONParser.getString(o, "surname"));
        session.setCompanyName(JSONParser.getString(o, "company"));
        session.setTitle(JSONParser.getString(o, "role"));
        session.setMail(JSONParser.getString(o, "mail"));
        session.setPic(JSONParser.getString(o, "pic"));
        session.setPushChannel(JSONParser.getString(o, "push_channels"));
        LinkedinClient.idLk = JSONParser.getString(o, "lkid");
        LinkedinClient.tokenLk = JSONParser.getString(o, "lkauth");
        // A provider flag is only ever set to true here, so when the reply shows no link the flag
        // keeps its earlier value. For example, lkauth "abcdef" (6 characters) does not count,
        // while a 7-character token does.
        if (Utils.isValidId(LinkedinClient.idLk) && LinkedinClient.tokenLk.length() > 6) {
            session.setIsLinkedin(true);
        }
        FacebookClient.getInstance().id = JSONParser.getString(o, "fbid");
        FacebookClient.getInstance().token = JSONParser.getString(o, "fbauth");
        if (Utils.isValidId(FacebookClient.getInstance().id) && FacebookClient.getInstance().token.length() > 6) {
            session.setIsFacebook(true);
        }
        TwitterClient.id = JSONParser.getString(o, "twid");
        // Twitter needs only a valid id; there is no token length check.
        if (Utils.isValidId(TwitterClient.id)) {
            session.setIsTwitter(true);
        }
        // Logged as a Firebase "login" event with uid and mail and no event id.
        firebaseAnalyticsSendEvent(session.getId(), session.getMail(), null, "login", context);
    }

    // ----------------------------------------------------------------------------------------
    // LinkedIn

    /**
     * Reads the LinkedIn profile with the current token and sends token and skills to the
     * server (tryLinkedinRefresh).
     */
    public static void refreshTokenLinkedinToUpdateSkill(final Activity context) {
        Response.Listener<String> rl = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The raw profile is kept in LinkedinClient.linkedinResponse before the refresh.
                // The token is read when the reply arrives, not when the call starts.
                LinkedinClient.linkedinResponse = response;
                tryLinkedinRefresh(response, LinkedinClient.tokenLk, context);
            }
        };
        LinkedinActivity.refreshLinkedin(rl, logError("refresh linkedin"), context);
    }

    /**
     * linkedin_refresh.php with the LinkedIn token and the skill names found in the profile
     * JSON (skills.values[].skill.name).
     */
    public static void tryLinkedinRefresh(String linkedinResponse, String tokenLk, Context context) {
        JSONObject profile = JSONParser.getObject(linkedinResponse);
        String skills = "";
        try {
            // For example, values [{skill:{name:Java}},{skill:{name:SQL}}] gives "Java,SQL". A
            // missing key or a null profile ends in the catch with the names gathered so far, e.g.
            // "Java" if the second entry has no name.
            JSONArray values = profile.getJSONObject("skills").getJSONArray("values");
            for (int i = 0; i < values.length(); i++) {
                skills += (i == 0 ? "" : ",") + values.getJSONObject(i).getJSONObject("skill").getString("name");
            }
        } catch (Exception e) {
            PLog.d(context, "nessuna competenza nel profilo linkedin");
        }
        HashMap<String, String> params = userParams(context);
        // The profile's id and public URL win; LinkedinClient.idLk and publicUrlLk are used when
        // the profile is null or lacks them.
        params.put("lkid", profile != null && profile.has("id") ? JSONParser.getString(profile, "id") : LinkedinClient.idLk);
        params.put("lkauth", tokenLk);
        params.put("lkurl", profile != null && profile.has("publicProfileUrl") ? JSONParser.getString(profile, "publicProfileUrl") : LinkedinClient.publicUrlLk);
        params.put("skills", skills);
        Response.Listener<String> rl = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                PLog.d("linkedin_refresh: " + response);
            }
        };
        try {
            // The reply is only logged.
            getRequest("linkedin_refresh.php", rl, logError("linkedin refresh"), params, true, context);
        } catch (Exception e) {
            PLog.sendException(e);
        }
    }

    /**
     * Asks to link a LinkedIn account; OK opens the LinkedIn login in join mode (button is the
     * profile button coloured on success, may be null).
     */
    public static void invitoAJoinSuLinkedin(final Activity context, String message, final ImageButton button) {
        BlockAlert alert = new BlockAlert(context);
        alert.setHeaderTitle(context.getString(R.string.linkedin_login));
        alert.setHeaderMessage(message);
        alert.add(0, context.getString(R.string.ok), 0);
        alert.add(1, context.getString(R.string.no_grazie), 1);
        alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem item) {
                // Only the OK item (id 0) links the account; no_grazie does nothing here.
                if (item.getItemId() == 0) {
                    LinkedinClient.joinAccount(button, context);
                }
            }
        });
        alert.show();
    }

    public static void deviLoggartiSuLinkedin(Activity context, ImageButton button) {
        // The same prompt, with the operation_no_login message.
        invitoAJoinSuLinkedin(context, context.getString(R.string.operation_no_login), button);
    }

    // ----------------------------------------------------------------------------------------
    // Twitter

    public static void buttonTwitterLoginAndJoin(TwitterLoginButton twitterButton, Callback<TwitterSession> callback) {
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The callback fires once the button receives the login result through its
        // onActivityResult, as the event tabs forward it.
        twitterButton.setCallback(callback);
    }

    // ----------------------------------------------------------------------------------------
    // Misc

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null and so false; a network that exists but is not connected
        // also gives false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void toastForCheckInternetConnection(Context context) {
        Toast.makeText(context, context.getString(R.string.errore_connessione), Toast.LENGTH_SHORT).show();
    }

    /**
     * Now in milliseconds (also the unit of the PDF cache expiries).
     */
    public static long getTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * -1, 0 or 1 by start date; 0 when either date is missing.
     */
    public static int confrontaDate(Event a, Event b) {
        if (a.dataObject == null || b.dataObject == null) {
            return 0;
        }
        // signum maps any compareTo result to -1, 0 or 1, so a later start for a gives 1; a
        // missing date makes two events compare equal.
        return Integer.signum(a.dataObject.compareTo(b.dataObject));
    }

    /**
     * Draws the laid-out row into a bitmap and blurs it. Throws when the row has no size yet or
     * RenderScript is missing; callers catch it.
     */
    public static Bitmap setBlurImage(View row, Activity context) {
        // The row is drawn at its current size into an ARGB_8888 bitmap, and the blurred result is
        // copied back into that same bitmap.
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        RenderScript rs = RenderScript.create(context);
        Allocation input = Allocation.createFromBitmap(rs, bitmap);
        Allocation output = Allocation.createTyped(rs, input.getType());
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        // ScriptIntrinsicBlur accepts radii up to 25, so 20 is close to the strongest blur.
        blur.setRadius(20f);
        blur.setInput(input);
        blur.forEach(output);
        output.copyTo(bitmap);
        // The RenderScript context is destroyed on each call, and a new one is made on the next.
        rs.destroy();
        return bitmap;
    }

    /**
     * One horizontal shake to draw the eye to the check-in button.
     */
    public static void shakeOneTime(View view, BaseActivity context) {
        TranslateAnimation shake = new TranslateAnimation(0, Utils.dpToPx(context, 6), 0, 0);
        // CycleInterpolator(3) runs a sine over three cycles, so the view swings up to 6 dp to
        // each side of its place three times in 600 ms and ends where it started.
        shake.setDuration(600);
        shake.setInterpolator(new CycleInterpolator(3));
        view.startAnimation(shake);
    }

    // ----------------------------------------------------------------------------------------
    // Pictures: permissions, picker, camera (request codes 1 read storage, 2 camera result,
    // 3 picker result, 8 camera permission, 9 write storage)

    public static void checkForReadExternalStoragePermission(Activity context) {
        // Before API 23 permissions are granted at install, so the picker opens directly;
        // otherwise the answer to the request arrives later through the activity's permission
        // callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            actionPermission(context);
        } else {
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }

    /**
     * Opens the gallery picker; the picked image comes back with request code 3.
     */
    public static void actionPermission(Activity context) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // Started for result, so the activity passed in receives the picked image in its
        // onActivityResult.
        context.startActivityForResult(intent, 3);
    }

    public static void explainPermissionReadExternalStorage(final Activity context) {
        // Asks again with the storage request code, so the answer takes the same path as the first
        // request.
        explainPermission(context, context.getString(R.string.permission_storage_rationale), Manifest.permission.READ_EXTERNAL_STORAGE, 1);
    }

    public static void checkForCameraPermission(Activity context) {
        // The same API 23 rule as the storage check; a missing grant goes on to
        // requestForCameraPermission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            dispatchTakePictureIntent(context);
        } else {
            requestForCameraPermission(context);
        }
    }

    public static void requestForCameraPermission(Activity context) {
        ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CAMERA}, 8);
    }

    public static void explainPermissionCamera(Activity context) {
        explainPermission(context, context.getString(R.string.permission_camera_rationale), Manifest.permission.CAMERA, 8);
    }

    public static void requestForWriteExternalStoragePermission(Activity context) {
        // The answer arrives in the activity's permission callback with request code 9.
        ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9);
    }

    /**
     * Camera without an output file: the thumbnail comes back in the "data" extra of request 2.
     */
    public static void dispatchTakePictureIntent(Activity context) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without an app that handles ACTION_IMAGE_CAPTURE, starting the intent would throw, so a
        // toast is shown instead.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivityForResult(intent, 2);
        } else {
            Toast.makeText(context, context.getString(R.string.errore_operazione), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rationale alert in the style of CommonFunctionsPermission.explainPermissionCalendar:
     * item 0 asks again with the same request code, item 1 does nothing.
     */
    private static void explainPermission(final Activity context, String message, final String permission, final int requestCode) {
        BlockAlert blockAlert = new BlockAlert(context) {
            @Override
            public Boolean touchInterceptor(MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_OUTSIDE;
            }
        };
        blockAlert.setHeaderTitle(context.getString(R.string.permission_denied));
        blockAlert.setHeaderMessage(message);
        blockAlert.add(0, context.getString(R.string.richiedi), 0);
        blockAlert.add(1, context.getString(R.string.iam_sure), 1);
        blockAlert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem item) {
                if (item.getItemId() == 0) {
                    // The same permission and request code are asked again, so the answer reaches
                    // the handler of the first request.
                    ActivityCompat.requestPermissions(context, new String[]{permission}, requestCode);
                }
            }
        });
        blockAlert.show();
    }

    /**
     * versionCode of the app as text, or null when it cannot be read.
     */
    static String versionCode(Context context) {
        try {
            // Flags 0 read only the basic package info; a NameNotFoundException for the app's own
            // package gives null.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return "" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
