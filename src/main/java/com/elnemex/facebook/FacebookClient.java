/*
 * Holds the signed-in Facebook user's data in one lazily created shared instance, and uses it to
 * log in to the app's server or to link Facebook to an account. joinFacebook or a direct
 * fbGraphRequest call fetches the profile asynchronously through the Graph API. Its callback fills
 * the public fields and calls setFBProfile, which sends either socialjoin.php (when join is set)
 * or login.php through CommonFunctions.getRequest. The Volley listeners then update the session,
 * open registration or an access-code popup, and show toasts. setActivity must run before these
 * requests, because they and their toasts use the stored Activity; tryShareEvent instead needs
 * shareDialog assigned by the caller.
 */
package com.elnemex.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.elnemex.components.PopupInsertCode;
import com.elnemex.models.Event;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.RegisterActivity;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.Constants;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;
import com.elnemex.utility.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookClient{

	public static final int OBJECTIVE_OPEN = 0;
	public static final int OBJECTIVE_GETINFO = 1;
	public static final int OBJECTIVE_PUBLISH = 2;

	private static FacebookClient istanza;

	public ShareDialog shareDialog;
	/**
	 * The Graph callback overwrites id, token, the names, mail and pic on each successful fetch.
	 * title and companyName are never filled in this class, so they stay empty unless other code
	 * sets them.
	 */
	public String id = "";
	public String firstName = "";
	public String lastName = "";
	public String title = "";
	public String companyName = "";
	public String mail = "";
	public String pic = "";
	public String token = "";

	private static final String BASE_URL = "https://graph.facebook.com/";

	private boolean mailRichiesta = false;
	private boolean publishRichieste = false;
	/**
	 * Once joinFacebook sets this flag, nothing in this class clears it, so every later profile
	 * fetch takes the join path instead of the login path.
	 */
	public boolean join = false;

	public int objective = OBJECTIVE_OPEN;
	public ImageButton buttonFacebook;
	public Runnable azionePublish = null;
	Activity context;

	ProgressBar pb;
	ProgressDialog load = null;

	/**
	 * The instance is created on first call and then reused, so all callers share the same fields
	 * and Activity.
	 */
	public static FacebookClient getInstance(){
		if (istanza == null){
			istanza = new FacebookClient();
		}
		return istanza;
	}

	/**
	 * This writes through istanza, so getInstance must already have been called or istanza is
	 * still null here.
	 */
	public void setActivity(Activity activity){
		istanza.context = activity;
	}

	/**
	 * Get absolute graph url
	 */
	private String getAbsoluteUrl(String relativeUrl) {
		return BASE_URL + relativeUrl;
	}


	/**
	 * With a cached token the profile is fetched right away. Without one, the Facebook login is
	 * started by clicking the activity's loginFB button. If act is null, only the log line runs.
	 */
	public void joinFacebook(ImageButton b, BaseActivity act){
		getInstance().join = true;
		getInstance().buttonFacebook = b;

		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null){
			getInstance().fbGraphRequest(accessToken);
		} else {
			PLog.d("current profile =null");

			if (act != null){
				act.loginFB.performClick();
			}

		}
	}

	/**
	 * This chooses the server call from the join flag. The push registration id and device id are
	 * read only for the login path.
	 */
	public void setFBProfile(){
		if (join){
			tryJoin();
		} else {
			String regid = PreferencesManager.getSharePreferenceRegId(context);
			String udid = PineventApplication.getInstance().getDeviceId_2();
			tryLogin(regid, udid);
		}
	}

	public void fbGraphRequest(final AccessToken accessToken){

		final GraphRequest fbGraphRequest = GraphRequest.newMeRequest
				(accessToken, new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject user, GraphResponse response) {

						// On a Graph error nothing is stored and setFBProfile is not called, so no
						// server request follows.
						if (response.getError() == null){
							FacebookClient.getInstance().token = accessToken.getToken();
							PLog.d("my profile "+ Profile.getCurrentProfile());
							// optString returns an empty string for a missing key, for example
							// when no email comes back.
							FacebookClient.getInstance().mail = user.optString("email");
							FacebookClient.getInstance().firstName = user.optString("first_name");
							FacebookClient.getInstance().lastName = user.optString("last_name");
							FacebookClient.getInstance().id = user.optString("id");
							JSONObject data = response.getJSONObject();

							// The large picture URL sits at picture.data.url. If that path is
							// malformed, the exception is printed and pic keeps its previous
							// value.
							if(data.has("picture")){
								try {
									FacebookClient.getInstance().pic = data.getJSONObject("picture").getJSONObject("data").getString("url");
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							PLog.d("mail: "+FacebookClient.getInstance().mail+", "+user.optString("id")+", "+user.optString("name")+", "+FacebookClient.getInstance().pic);

							FacebookClient.getInstance().setFBProfile();
						}
					}
				});


		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,first_name,last_name,email,picture.type(large)");
		fbGraphRequest.setParameters(parameters);
		fbGraphRequest.executeAsync();
	}


	/**
	 * Sends the Facebook id and token to login.php. The "error" code in the reply selects the next
	 * step: 0 logs in, -1 starts registration, -5 asks for an access code, and anything else shows
	 * a login error.
	 */
	private void tryLogin(final String regId, final String deviceId){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id_facebook", id);
		params.put("token_facebook", token);

		params.put("pushtoken", regId);
		// The code parameter is the MD5 of the stored access code with a fixed suffix appended.
		params.put("code", Utils.md5(PreferencesManager.getSharePreferenceCode(context)+"CODE_SALT_PLACEHOLDER"));
		params.put("udid", deviceId);

		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			params.put("versione", ""+pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the versione parameter is simply left out of the
			// request.
			e.printStackTrace();
		}

		// auth is the MD5 of the Facebook id plus a fixed suffix, the same value tryJoin sends.
		params.put("auth", Utils.md5(id+"AUTH_SALT_PLACEHOLDER"));

		Response.Listener<String> responseListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				if (load != null){
					load.dismiss();
				}
				PLog.d(context, "FB Login Response: "+response);

				JSONObject o = JSONParser.getObject(response);
				if(o != null){
					try {
						if (o.getInt("error") == 0){
							CommonFunctions.responseLoginCommonLine(o, context);

							// This casts context to MainActivity, so a login that succeeds from
							// another activity throws ClassCastException here.
							loggedLoadInfo();

							if (PineventApplication.getInstance().getSession().isLinkedin()){
								CommonFunctions.refreshTokenLinkedinToUpdateSkill(context);
							}
						} else if (o.getInt("error") == -1){ // fb non associato a nessun account => si inseriscono i dati ed un account Pinevent viene creato
							PineventApplication.getInstance().getSession().setIsFacebook(true);

							PineventApplication.getInstance().getSession().setFirstName(firstName);
							PineventApplication.getInstance().getSession().setLastName(lastName);
							PineventApplication.getInstance().getSession().setCompanyName(companyName);
							PineventApplication.getInstance().getSession().setTitle(title);
							PineventApplication.getInstance().getSession().setMail(mail);
							PineventApplication.getInstance().getSession().setPic(pic);

							// In both branches the session has just been filled from the Graph
							// profile. The full path opens RegisterActivity with request code 1.
							// The simpler path registers directly with a synthetic address, e.g.
							// id 123 gives 123@social-login.example.
							if (!PineventApplication.getInstance().isRegistrationMoreSimply()){
								Intent intent = new Intent(context, RegisterActivity.class);
								context.startActivityForResult(intent, 1);
							} else {
								CommonFunctionsEvent.tryRegisterBefore(context, getInstance().id+"@social-login.example", firstName, lastName, companyName, title);
							}

						} else if (o.getInt("error") == -5) { // richiesto codice evento
							if (PineventApplication.getInstance().isMandatoryCode()){
								PopupInsertCode rt = new PopupInsertCode(context, 0, R.string.access_code_hint) {
									@Override
									public void method(String reply) {
										PLog.d("reply " + reply);

										PreferencesManager.saveSharePreferenceCode(reply, context);
										// The login is retried with the same ids and the new code,
										// so a wrong code answered with -5 opens the popup again.
										tryLogin(regId, deviceId);

									}
								};
								rt.show();
							} else {
								Toast.makeText(context, context.getString(R.string.errore_login), Toast.LENGTH_SHORT).show();
							}

						} else {
							Toast.makeText(context, context.getString(R.string.errore_login), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						// A reply without an integer "error" field also lands here and shows the
						// generic login error.
						e.printStackTrace();
						Toast.makeText(context, context.getString(R.string.errore_login), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context, context.getString(R.string.errore_login), Toast.LENGTH_SHORT).show();

					if (load != null){
						load.dismiss();
					}
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError e) {

				if (load != null){
					load.dismiss();
				}

				PLog.sendException(new RuntimeException("Errore listener login fb: "+e.toString()+" --- "+e.getMessage()));
				if (context != null){
					Toast.makeText(context, context.getString(R.string.errore_login), Toast.LENGTH_LONG).show();
				}
			}
		};

		try {
			CommonFunctions.getRequest("login.php", responseListener, errorListener, params, true, context);
		} catch (Exception e) {
			// This catch covers only failures while building or queuing the request; network
			// failures arrive in errorListener instead.
			if (PLog.isDebuggable(context))
				e.printStackTrace();
			else
				Crashlytics.getInstance().core.logException(e);

			if (load != null){
				load.dismiss();
			}
			Toast.makeText(context, context.getString(R.string.errore_connessione), Toast.LENGTH_SHORT).show();
		}


	}

	/**
	 * This requires the stored Activity to be a MainActivity.
	 */
	private void loggedLoadInfo(){
		((MainActivity)context).loggedLoadInfo();
	}

	/**
	 * Links the Facebook id to the signed-in session user through socialjoin.php. Only error 0
	 * marks the session as Facebook-linked and turns buttonFacebook to the social colour.
	 */
	private void tryJoin(){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", PineventApplication.getInstance().getSession().getId());
		params.put("id_facebook", id);
		params.put("token_facebook", token);

		params.put("auth", Utils.md5(id+"AUTH_SALT_PLACEHOLDER"));


		Response.Listener<String> responseListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				if (load != null){
					load.dismiss();
				}

				PLog.d(context, "FB Join Response: "+response);

				JSONObject o = JSONParser.getObject(response);
				if(o != null){
					try {
						if (o.getInt("error") == 0){

							PineventApplication.getInstance().getSession().setIsFacebook(true);
							Toast.makeText(context, context.getString(R.string.account_associato), Toast.LENGTH_SHORT).show();
							// The recolour is guarded so that a failure there cannot undo the
							// success toast or the session flag already set.
							try{
								if (buttonFacebook!= null){
									buttonFacebook.setBackgroundColor(context.getResources().getColor(R.color.social_colour));
								}
							}catch (Exception e){
								e.printStackTrace();
							}
						} else {
							Toast.makeText(context, context.getString(R.string.errore_associazione), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						// A malformed reply is only printed here, and no toast tells the user.
						e.printStackTrace();
					}
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError e) {

				if (load != null){
					load.dismiss();
				}

				PLog.sendException(new RuntimeException("Errore listener socialjoin fb: "+e.toString()+" --- "+e.getMessage()));
				if (context != null){
					Toast.makeText(context, context.getString(R.string.errore_associazione), Toast.LENGTH_SHORT).show();
				}

			}
		};

		try {
			CommonFunctions.getRequest("socialjoin.php", responseListener, errorListener, params, true, context);
		} catch (Exception e) {
			PLog.sendException(e);

			if (load != null){
				load.dismiss();
			}

			if (context != null){
				Toast.makeText(context, context.getString(R.string.errore_connessione), Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * The context parameter shadows the field and is used only for strings. When the dialog cannot
	 * show link content, or e is null, the method returns without feedback.
	 */
	public void tryShareEvent(Event e, String regId, String udid, Activity context){

		if (ShareDialog.canShow(ShareLinkContent.class)){
			if (e != null){
				String desc = e.desc;
				PLog.d("desc: "+desc);

				if (desc != null){
					desc = Html.fromHtml(desc).toString();

					// This cuts the HTML-stripped text: 150 characters, for example, become the
					// first 100 characters, trimmed, followed by "...".
					if (desc.length()>100){
						desc = desc.substring(0, Math.min(100, e.desc.length())).trim()+"...";
					}

					PLog.d("share desc: "+desc);
				}


				// A null description is sent as an empty string.
				if (desc == null){
					desc = "";
				}

				ShareLinkContent content = new ShareLinkContent.Builder()
						.setContentUrl(Uri.parse(context.getString(R.string.link_evento_fb)))
						.setContentTitle(e.name)
						.setContentDescription(desc)
						.setImageUrl(Uri.parse(Constants.SERVER + "/images/icon_512.png"))
						.build();

				// shareDialog is never assigned in this class, so the caller must set it before
				// sharing.
				shareDialog.show(content);
			}
		}
	}

}
