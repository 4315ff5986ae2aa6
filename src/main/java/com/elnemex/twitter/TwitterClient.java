/*
 * Talks to Twitter and to the app's backend. It follows users, composes tweets, loads the
 * signed-in user's profile, and then either logs in or links the Twitter account to the current
 * user. Profile data lives in public static fields. The two load methods fill these fields and
 * tryLogin and tryJoin read them, so a load must finish before either request is sent. tryLogin
 * runs on the activity stored by setActivity, so setActivity must be called before loadMyInfo when
 * join is false. The backend's numeric "error" field decides between finishing the login,
 * registering, asking for an access code or showing an error toast.
 */
package com.elnemex.twitter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.elnemex.components.PopupInsertCode;
import com.elnemex.models.Event;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.RegisterActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;
import com.elnemex.utility.Utils;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TwitterClient {
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static TwitterClient istanza = null;
    /**
     * Static and shared by every caller. tryLogin uses it for preferences, toasts and new
     * activities, and loggedLoadInfo casts it to MainActivity.
     */
    static AppCompatActivity activityInstance;

	/**
	 * Every load overwrites these for all users of the class. companyName, title and mail are not
	 * assigned in this class but are still read by tryLogin.
	 */
	public static String id = "";
	public static String firstName="";
	public static String lastName="";
	public static String title="";
	public static String companyName="";
	public static String mail="";
	public static String pic="";
	public static String token = "";

	/** Questa classe deve essere un Singleton **/
	public static TwitterClient getInstance() {
		if(istanza == null) {
			istanza = new TwitterClient();
		}
		return istanza;
	}

    /**
     * Stores the activity statically, so it replaces the one used by any earlier caller.
     */
    public void setActivity(AppCompatActivity activity) {
        TwitterClient.activityInstance=activity;
    }

    /**
     * Sends the analytics event, then queues the follow call. The request runs asynchronously and
     * its result reaches only the given callback.
     */
    public static void follow(final TwitterLoginButton twitterButtonForPubblicaTweet, final Context context, TwitterSession session, final String screenName, final String idStr, Callback<Tweet> callback ) {
        CommonFunctions.analyticsSendEvent("Bacheca","Follow","",context);
        PinEventTwitterApi twitterApiClient = new PinEventTwitterApi(session);
        RetweetFollowService rtService = twitterApiClient.follow();
        Call<Tweet> call = rtService.follow(true, screenName, idStr);

        call.enqueue(callback);

    }


    public static void composeTweet(String textTweet, final Event event, final Context context) {

        // createIntent is overridden so the share event is sent when the composer intent is built
        // during show(). event must therefore be non-null.
        TweetComposer.Builder builder = new TweetComposer.Builder(context) {
            public Intent createIntent() {
                CommonFunctions.analyticsSendEvent("Evento","Condiviso via twitter",event.name,context);
                return super.createIntent();
            }
        };
        builder.text(textTweet);
        builder.show();
    }


    /**
     * Shows a progress dialog, then stores the id and token and fetches the user from Twitter. On
     * success it splits the name, derives the picture URL, and continues with tryJoin or tryLogin
     * depending on join.
     */
    public  void loadMyInfo(long userid, String tw_token, TwitterSession session,final Activity activity) {

        final ProgressDialog load = ProgressDialog.show(activity, null, activity.getString(R.string.loading));

        // For example, 12345L becomes "12345". Both id and token are static and feed the later
        // backend request.
        id=Long.valueOf(userid).toString();
        token=tw_token;

        PinEventTwitterApi twitterApiClient = new PinEventTwitterApi(session);
        UserService customService = twitterApiClient.getCustomService();
        Call<TwitterUser> call = customService.show(userid);
        call.enqueue(new Callback<TwitterUser>() {
            @Override
            public void onResponse(Call<TwitterUser> call, Response<TwitterUser> response) {
                TwitterUser user = response.body();
                // Routing through onFailure means the progress dialog is dismissed on this path
                // too.
                if (user == null) {
                    // An error status (rate limit, auth) comes with no body
                    onFailure(call, new RuntimeException("HTTP " + response.code()));
                    return;
                }

                if (load != null) {
                    load.dismiss();
                }
                String nameSurname = user.name;
                // Reset first because the loop appends with +=. Without the reset, a name from an
                // earlier load would stay at the front. lastName is not reset, so a null name
                // keeps its earlier value.
                firstName="";
                if (nameSurname != null) {
                    // Splits on single spaces. "Anna Maria Rossi" gives lastName "Rossi" and
                    // firstName "Anna Maria". A one-word name gives that word as lastName and an
                    // empty firstName.
                    String[] el = nameSurname.split(" ");
                    lastName = el[el.length - 1];
                    for (int i = 0; i < el.length - 1; i++) firstName += (i > 0 ? " " : "") + el[i];
                }

                String imageNormal = user.profile_image_url;
                if (imageNormal != null) {
                    // Removes every "_normal" in the URL. For example, ".../photo_normal.jpg"
                    // becomes ".../photo.jpg".
                    pic = imageNormal.replace("_normal", "");
                }
                PLog.d(activity,"image: " + pic);
                PLog.d(activity,"name: " + firstName + ", " + lastName);

                // join is read when the response arrives, not when the call is made.
                if (join) {
                    tryJoin(activity);
                } else {
                    tryLogin();
                }
            }

            @Override
            public void onFailure(Call<TwitterUser> call, Throwable t) {
                if (load != null) {
                    load.dismiss();
                }
                PLog.d(activity,"loadmyinfo - failure " + t.getMessage());
            }
        });

    }

    /**
     * Works like loadMyInfo but is static and always ends in tryJoin, so it needs neither an
     * instance nor the join flag.
     */
    public static void loadMyInfoAndJoin(long userid, String tw_token, TwitterSession session,int changePicture, final Activity context) {

        final ProgressDialog load = ProgressDialog.show(context, null, context.getString(R.string.loading));

        id=Long.valueOf(userid).toString();
        token=tw_token;


        PinEventTwitterApi twitterApiClient = new PinEventTwitterApi(session);
        UserService customService = twitterApiClient.getCustomService();
        Call<TwitterUser> call = customService.show(userid);
        call.enqueue(new Callback<TwitterUser>() {
            @Override
            public void onResponse(Call<TwitterUser> call, Response<TwitterUser> response) {
                TwitterUser user = response.body();
                if (user == null) {
                    // An error status (rate limit, auth) comes with no body
                    onFailure(call, new RuntimeException("HTTP " + response.code()));
                    return;
                }

                if (load != null) {
                    load.dismiss();
                }
                String nameSurname = user.name;
                firstName="";
                if (nameSurname != null) {
                    String[] el = nameSurname.split(" ");
                    lastName = el[el.length - 1];
                    for (int i = 0; i < el.length - 1; i++) firstName += (i > 0 ? " " : "") + el[i];
                }

                String imageNormal = user.profile_image_url;
                if (imageNormal != null) {
                    pic = imageNormal.replace("_normal", "");
                }
                PLog.d(context,"image: " + pic);
                PLog.d(context,"name: " + firstName + ", " + lastName);

				// Uses the activity passed in here for toasts and the request.
				tryJoin(context);
            }

            @Override
            public void onFailure(Call<TwitterUser> call, Throwable t) {
                if (load != null) {
                    load.dismiss();
                }
                PLog.d(context,"loadmyinfo - failure " + t.getMessage());
            }
        });

    }

    /**
     * activityInstance must be a MainActivity, or this cast throws.
     */
    private void loggedLoadInfo() {

        ((MainActivity) activityInstance).loggedLoadInfo();
    }

    /**
     * When true, loadMyInfo links the account instead of logging in.
     */
    public boolean join = false;
    private void tryLogin() {
        // The stored push registration id is sent so the backend can link this device.
        String registrationId= PreferencesManager.getSharePreferenceRegId(activityInstance);

        HashMap<String, String> params = new HashMap<String, String> ();
        params.put("id_twitter",id);
        params.put("token_twitter",token);
        params.put("pushtoken",registrationId);
        params.put("udid", PineventApplication.getInstance().getDeviceId_2());
        // The stored access code is sent only as an MD5 hash of the code plus a fixed suffix. auth
        // is built the same way from the Twitter id.
        params.put("code",Utils.md5(PreferencesManager.getSharePreferenceCode(activityInstance)+"<CODE_SALT>"));
        PLog.d("TOKEN: " + token);
        params.put("auth", Utils.md5(id + "<AUTH_SALT>"));
        com.android.volley.Response.Listener<String> responseListener = new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                PLog.d(activityInstance.getApplicationContext(),"MyLoginResponse: " + response);
                JSONObject o = JSONParser.getObject(response);
                if (o != null) {
                    try {
                        // A reply without an "error" key throws JSONException, and the catch below
                        // shows the login error toast.
                        if (o.getInt("error")==0){
                            CommonFunctions.responseLoginCommonLine(o,activityInstance);
                            loggedLoadInfo();


                            // Runs only after a successful login.
                            if(PineventApplication.getInstance().getSession().isLinkedin()){
                                // Update the skills of user with the linkedin new skill during the Tw logged in process
                                CommonFunctions.refreshTokenLinkedinToUpdateSkill(activityInstance);
                            }
                        }


                        else if (o.getInt("error")==-1){
                            // Error -1 is handled as "no account yet". The profile is copied into
                            // the session so registration can use it.
                            PineventApplication.getInstance().getSession().setIsTwitter(true);
                            PineventApplication.getInstance().getSession().setFirstName(firstName);
                            PineventApplication.getInstance().getSession().setLastName(lastName);
                            PineventApplication.getInstance().getSession().setCompanyName(companyName);
                            PineventApplication.getInstance().getSession().setTitle(title);
                            PineventApplication.getInstance().getSession().setMail(mail);
                            PineventApplication.getInstance().getSession().setPic(pic);

                            PLog.d(activityInstance.getApplicationContext(), "openProfiloCreato");
                            // Either opens RegisterActivity with request code 1 or registers
                            // directly, using an e-mail built from the Twitter id.
                            if(!PineventApplication.getInstance().isRegistrationMoreSimply()){
                                Intent registerIntent=new Intent(activityInstance,RegisterActivity.class);
                                activityInstance.startActivityForResult(registerIntent, 1);
                            }
                            else{
                                CommonFunctionsEvent.tryRegisterBefore(activityInstance,TwitterClient.getInstance().id+"@social-login.example",TwitterClient.getInstance().firstName,TwitterClient.getInstance().lastName,TwitterClient.getInstance().companyName,TwitterClient.getInstance().title);
                            }

                        }
                        else if (o.getInt("error")==-5 && PineventApplication.getInstance().isMandatoryCode()){
                            PopupInsertCode rt = new PopupInsertCode(
                                    activityInstance, 0, R.string.access_code_hint) {
                                // Saves the entered code and calls tryLogin again. The prompt
                                // comes back for as long as the backend keeps returning -5.
                                public void method(String text) { // text is the accessCode
                                    PLog.d("reply " + text);
                                    PreferencesManager.saveSharePreferenceCode(text,activityInstance);
                                    tryLogin();
                                }

                            };
                            rt.show();
                        }
                        else {
                            Toast.makeText(activityInstance.getBaseContext(), activityInstance.getString(R.string.errore_login), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e){
                        e.printStackTrace();
                        Toast.makeText(activityInstance.getBaseContext(), activityInstance.getString(R.string.errore_login), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activityInstance.getBaseContext(), activityInstance.getString(R.string.errore_login), Toast.LENGTH_SHORT).show();
                }
            }

        };

        com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PLog.sendException(new RuntimeException("Errore listener login tw: "+error.toString()+" --- "+error.getMessage()));
                // Guards against the stored activity being null when the error arrives.
                if (activityInstance!=null) Toast.makeText(activityInstance, activityInstance.getString(R.string.errore_login), Toast.LENGTH_LONG).show();
            }
        };

        // getRequest can throw before any listener runs. Such failures get the connection error
        // toast instead of the login one.
        try {
            CommonFunctions.getRequest("login.php", responseListener, errorListener, params, true,activityInstance);
        } catch (Exception e) {
            PLog.sendException(e);
            if (activityInstance!=null) Toast.makeText(activityInstance, activityInstance.getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Links the Twitter id and token to the session user's uid. Unlike tryLogin, it uses only the
     * activity passed in.
     */
    private static void tryJoin(final Activity context) {

        HashMap<String, String>  params = new HashMap<> ();
        params.put("uid", PineventApplication.getInstance().getSession().getId());
        params.put("id_twitter",id);
        params.put("token_twitter",token);
        params.put("auth", Utils.md5(id+"<AUTH_SALT>"));

        com.android.volley.Response.Listener<String> responseListener = new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                PLog.d(context.getApplicationContext(), "MyJoinResponse: " + response);
                JSONObject o = JSONParser.getObject(response);
                if (o != null) {
                    try {
                        // On success only the session's Twitter flag changes. Any other error
                        // value shows the link-failed toast.
                        if (o.getInt("error") == 0) {
                            PineventApplication.getInstance().getSession().setIsTwitter(true);
                            Toast.makeText(context, context.getString(R.string.account_associato), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, context.getString(R.string.errore_associazione), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A parse failure is only printed, and a null response object shows
                        // nothing, so the user gets no message in either case.
                        e.printStackTrace();
                    }
                }
            }

        };

        com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PLog.sendException(new RuntimeException("Errore listener social join tw: " + error.toString() + " --- " + error.getMessage()));
                Toast.makeText(context, context.getString(R.string.errore_associazione), Toast.LENGTH_SHORT).show();
            }
        };
        try {

            // A synchronous failure here shows the connection error toast, not the link-failed
            // one.
            CommonFunctions.getRequest("socialjoin.php", responseListener, errorListener, params, true,context);
        } catch (Exception e) {
            PLog.sendException(e);
            Toast.makeText(context, context.getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
        }



    }
}
