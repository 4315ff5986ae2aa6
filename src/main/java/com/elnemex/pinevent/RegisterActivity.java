/*
 * Runs the profile-creation form: it prefills fields from the app session, validates input when
 * the create button is tapped, and sends the registration along with the two marketing consents.
 * onCreate binds every view, then listener() wires all click handlers. tryRegister builds the
 * response handler and passes the request, the progress view and the handler to
 * CommonFunctionsEvent.tryRegister. On success the returned identity and token are written to the
 * session and preferences, and the activity finishes with RESULT_OK. Cancel, back and any toolbar
 * item clear the social-login session flags and the client ids before finishing.
 */
package com.elnemex.pinevent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.crashlytics.android.Crashlytics;
import com.elnemex.components.BlockAlert;
import com.elnemex.facebook.FacebookClient;
import com.elnemex.linkedin.LinkedinClient;
import com.elnemex.models.PinEventScreen;
import com.elnemex.twitter.TwitterClient;
import com.elnemex.utility.AnimationFactory;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity{
	
	
	RelativeLayout progressBar;
	
	/**
	 * Form inputs; the name, surname, company, position and mail fields are prefilled from the
	 * session, and both password fields start empty.
	 */
	AppCompatEditText editCreateProfileMail, editCreateProfileConfirmPwd, editCreateProfilePwd, editCreateProfileCompany,editCreateProfileSurname, editCreateProfileName, editCreateProfilePosition;
	
	AppCompatEditText editCode;
	
	AppCompatButton creaProfilo, cancelCreate;
	
	LinearLayout layoutCode;

	LinearLayout layoutPrivacyText;

	CheckBox privacyCheckbox;
	TextView privacyText;

	LinearLayout layoutGeolocalizationConsent;
	CheckBox checkboxGeolocalizationConsent;
	TextView textviewGeolocalizationConsentMoreInfo;
	TextView linkGeolocalizationConsentMoreInfo;

	LinearLayout layoutProfilingConsent;
	CheckBox checkboxProfilingConsent;
	TextView textviewProfilingConsentMoreInfo;
	TextView linkProfilingConsentMoreInfo;

	LinearLayout layoutMarketingConsent;
	CheckBox checkboxMarketingConsent;
	TextView textviewMarketingConsentMoreInfo;
	TextView linkMarketingConsentMoreInfo;

	LinearLayout layoutThirdMarketingConsent;
	CheckBox checkboxThirdMarketingConsent;
	TextView textviewThirdMarketingConsentMoreInfo;
	TextView linkThirdMarketingConsentMoreInfo;




	/**
	 * Holds this activity so the anonymous listeners can show toasts and read strings.
	 */
	Activity context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.create_profile_view);
		context=this;
		
		this.progressBar = (RelativeLayout) findViewById(R.id.progress_bar);
		editCreateProfileName = (AppCompatEditText) findViewById(R.id.editCreateProfileName);
		editCreateProfileSurname = (AppCompatEditText) findViewById(R.id.editCreateProfileSurname);
		
		editCreateProfileCompany = (AppCompatEditText) findViewById(R.id.editCreateProfileCompany);
		editCode = (AppCompatEditText) findViewById(R.id.edit_codice);
		editCreateProfilePosition = (AppCompatEditText) findViewById(R.id.editCreateProfilePosition);
		editCreateProfileMail = (AppCompatEditText) findViewById(R.id.editCreateProfileMail);
		editCreateProfilePwd = (AppCompatEditText) findViewById(R.id.editCreateProfilePwd);
		editCreateProfileConfirmPwd = (AppCompatEditText) findViewById(R.id.editCreateProfileConfirmPwd);
		creaProfilo = (AppCompatButton) findViewById(R.id.createProfile);
		cancelCreate = (AppCompatButton) findViewById(R.id.cancelCreate);
		layoutCode = (LinearLayout) findViewById(R.id.layout_codice_obbligatorio);
		layoutPrivacyText =  (LinearLayout) findViewById(R.id.layout_privacy_text);
		privacyCheckbox =  (CheckBox) findViewById(R.id.privacy_checkbox);
		privacyText =  (TextView) findViewById(R.id.privacy_text);


		layoutGeolocalizationConsent =  (LinearLayout) findViewById(R.id.layout_geolocalization_consent);
		checkboxGeolocalizationConsent =  (CheckBox) findViewById(R.id.checkbox_geolocalization_consent);
		textviewGeolocalizationConsentMoreInfo =   (TextView)findViewById(R.id.tetview_geolocalization_consent_more_info);
		linkGeolocalizationConsentMoreInfo =  (TextView) findViewById(R.id.link_geolocalization_consent_more_info);

		layoutProfilingConsent =  (LinearLayout) findViewById(R.id.layout_profiling_consent);
		checkboxProfilingConsent =  (CheckBox) findViewById(R.id.checkbox_profiling_consent);
		textviewProfilingConsentMoreInfo =   (TextView)findViewById(R.id.tetview_profiling_consent_more_info);
		linkProfilingConsentMoreInfo =  (TextView) findViewById(R.id.link_profiling_consent_more_info);

		layoutMarketingConsent =  (LinearLayout) findViewById(R.id.layout_marketing_consent);
		checkboxMarketingConsent =  (CheckBox) findViewById(R.id.checkbox_marketing_consent);
		textviewMarketingConsentMoreInfo =   (TextView)findViewById(R.id.tetview_marketing_consent_more_info);
		linkMarketingConsentMoreInfo =  (TextView) findViewById(R.id.link_marketing_consent_more_info);

		layoutThirdMarketingConsent =  (LinearLayout) findViewById(R.id.layout_third_marketing_consent);
		checkboxThirdMarketingConsent =  (CheckBox) findViewById(R.id.checkbox_third_marketing_consent);
		textviewThirdMarketingConsentMoreInfo =   (TextView)findViewById(R.id.tetview_third_marketing_consent_more_info);
		linkThirdMarketingConsentMoreInfo =  (TextView) findViewById(R.id.link_third_marketing_consent_more_info);



		// The code row is hidden when the app does not require a code; validation checks the same
		// flag before requiring one.
		if(!PineventApplication.getInstance().isMandatoryCode())
			layoutCode.setVisibility(View.GONE);
		
		PineventApplication.getInstance().setCurrentScreen(PinEventScreen.CREATE_PROFILE);
	
		this.editCreateProfileName.setText(PineventApplication.getInstance().getSession().getFirstName());
		this.editCreateProfileSurname.setText(PineventApplication.getInstance().getSession().getLastName());
		this.editCreateProfileCompany.setText(PineventApplication.getInstance().getSession().getCompanyName());
		this.editCreateProfilePosition.setText(PineventApplication.getInstance().getSession().getTitle());
		this.editCreateProfileMail.setText(PineventApplication.getInstance().getSession().getMail());
		editCreateProfilePwd.setText("");
		editCreateProfileConfirmPwd.setText("");
		
		this.editCreateProfileMail.setHint(getString(R.string.mail_hint));
		
		
		// In a Facebook or LinkedIn session, company, position and password are hinted as
		// optional. Validation accepts an empty password for those sessions and also for Twitter
		// ones.
		if(PineventApplication.getInstance().getSession().isFacebook() || PineventApplication.getInstance().getSession().isLinkedin()){
			
			
			
			editCreateProfileCompany.setHint(context.getString(R.string.azienda_nome_opzionale));
			editCreateProfilePosition.setHint(context.getString(R.string.azienda_position_opzionale));
			editCreateProfilePwd.setHint(context.getString(R.string.psw_hint_opzionale));
			
		}
		else{
			editCreateProfileCompany.setHint(context.getString(R.string.azienda_nome));
			editCreateProfilePosition.setHint(context.getString(R.string.azienda_position));
			editCreateProfilePwd.setHint(context.getString(R.string.psw_hint));
		}

		// Toolbar initialization
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if(toolbar!=null){
			toolbar.setTitle(getString(R.string.crea_profilo));
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		
		listener();
		
	}
	
	
	private void listener(){

		// The geolocation, profiling and privacy boxes cannot be unticked: each click re-checks
		// the box and shows the mandatory alert. Only the marketing and third-party marketing
		// boxes carry a real user choice, and those two values are sent to the server.
		checkboxGeolocalizationConsent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkboxGeolocalizationConsent.setChecked(true);
				BlockAlert.showSimpleAlert(context,context.getString(R.string.attenzione), context.getString(R.string.privacy_mandatory));

			}
		});

		checkboxProfilingConsent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkboxProfilingConsent.setChecked(true);
				BlockAlert.showSimpleAlert(context,context.getString(R.string.attenzione), context.getString(R.string.privacy_mandatory));

			}
		});

		privacyCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				privacyCheckbox.setChecked(true);
				BlockAlert.showSimpleAlert(context,context.getString(R.string.attenzione), context.getString(R.string.privacy_mandatory));

			}
		});


		// Each "more info" link clears focus from the name field, expands its explanation and
		// collapses itself, so each link can be used only once.
		linkThirdMarketingConsentMoreInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				editCreateProfileName.clearFocus();
				AnimationFactory.expand(textviewThirdMarketingConsentMoreInfo);
				AnimationFactory.collapse(linkThirdMarketingConsentMoreInfo);
			}
		});

		linkMarketingConsentMoreInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				editCreateProfileName.clearFocus();
				AnimationFactory.expand(textviewMarketingConsentMoreInfo);
				AnimationFactory.collapse(linkMarketingConsentMoreInfo);
			}
		});

		linkProfilingConsentMoreInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				editCreateProfileName.clearFocus();
				AnimationFactory.expand(textviewProfilingConsentMoreInfo);
				AnimationFactory.collapse(linkProfilingConsentMoreInfo);
			}
		});

		linkGeolocalizationConsentMoreInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				editCreateProfileName.clearFocus();
				AnimationFactory.expand(textviewGeolocalizationConsentMoreInfo);
				AnimationFactory.collapse(linkGeolocalizationConsentMoreInfo);
			}
		});



		// Opens the privacy policy in a Custom Tab with the app colour and slide animations. A
		// failure to launch is printed in debug builds and logged to Crashlytics otherwise; the
		// user sees nothing.
		privacyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
					builder.setToolbarColor(ContextCompat.getColor(RegisterActivity.this, R.color.pinevent_blue));
					builder.setStartAnimations(RegisterActivity.this, R.anim.pull_in_right, R.anim.push_out_left);
					builder.setExitAnimations(RegisterActivity.this, R.anim.pull_in_left, R.anim.push_out_right);

					CustomTabsIntent customTabsIntent = builder.build();
					customTabsIntent.launchUrl(RegisterActivity.this, Uri.parse("http://www.app-site.example/privacy_policy_app.html"));

				}catch (Exception e){
					if(PLog.isDebuggable()){
						e.printStackTrace();
					}
					else{
						Crashlytics.getInstance().core.logException(e);
					}

				}
			}
		});

		creaProfilo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The analytics event is sent on every tap, before any validation.
				CommonFunctions.analyticsSendEvent("Login", "Registrazione", null, context);

				String nameA = editCreateProfileName.getText().toString().trim();
				String lastNameA = editCreateProfileSurname.getText().toString().trim();
				
				String companyNameA = editCreateProfileCompany.getText().toString().trim();
				String titleA = editCreateProfilePosition.getText().toString().trim();
				String mailA = editCreateProfileMail.getText().toString().trim();
				// Unlike the other fields, the passwords are not trimmed, so spaces count toward
				// the length and the match.
				String pwdA = editCreateProfilePwd.getText().toString();
				String pwdBis = editCreateProfileConfirmPwd.getText().toString();
				
				String code = editCode.getText().toString();
				
				boolean isError=false;
				
				// The checks run in a fixed order: name, surname, mail presence, mail shape,
				// password presence, password length, password match and code. The first failing
				// check shows one toast and nothing is sent.
				if(nameA.length()<1){
					isError=true;
					Toast.makeText(context, getString(R.string.nome_mancante), Toast.LENGTH_SHORT).show();
				}
				else {
					
					if(nameA.startsWith(" ")||nameA.endsWith(" ")){
						isError=true;
						nameA.trim();
					}
					else{
						
						if(lastNameA.length()<1){
							isError=true;
							Toast.makeText(context, getString(R.string.cognome_mancante), Toast.LENGTH_SHORT).show();
						}
						else{
							if(lastNameA.startsWith(" ")||lastNameA.endsWith(" ")){
								isError=true;
								lastNameA.trim();
							}
							else{				
							if(!isError){
							
								if(mailA.length()<1){
									isError = true;
									Toast.makeText(context, getString(R.string.mail_mancante), Toast.LENGTH_SHORT).show();
								}
								else{
								
									if(mailA.length()>0 && (!mailA.contains("@") || !mailA.contains("."))){
										
										isError = true;
										Toast.makeText(context, getString(R.string.mail_non_valida2), Toast.LENGTH_SHORT).show();
									}
									else{
										
										// An empty password is rejected only when none of the
										// LinkedIn, Facebook or Twitter session flags is set.
										if(pwdA.length()<1 && !PineventApplication.getInstance().getSession().isLinkedin() && !PineventApplication.getInstance().getSession().isFacebook() && !PineventApplication.getInstance().getSession().isTwitter()){
											Toast.makeText(context, getString(R.string.password_mancante), Toast.LENGTH_SHORT).show();
										}
										else{
											
											// Lengths 1 to 5 are rejected. A social user who
											// leaves both password fields empty gets through here
											// and through the match check, since "" equals "".
											if(pwdA.length()<6 && pwdA.length()>0){
												Toast.makeText(context, getString(R.string.psw_corta), Toast.LENGTH_SHORT).show();
											}
											else{
										
												// compareTo returns 0 only for identical strings, so
												// the match is exact and case-sensitive.
												if(pwdA.compareTo(pwdBis)!=0){
													
													Toast.makeText(context, getString(R.string.psw_non_corrispondenti), Toast.LENGTH_SHORT).show();
												}
												else{
													if(PineventApplication.getInstance().isMandatoryCode() && code.length()<1){
														Toast.makeText(context, getString(R.string.text_toast_code_mandatory), Toast.LENGTH_SHORT).show();
													}
													else{
														
														// The code is sent only when the app requires one;
														// otherwise null is passed even if something was
														// typed.
														if(code!=null && PineventApplication.getInstance().isMandatoryCode())
															tryRegister(nameA, lastNameA, companyNameA, titleA, mailA, pwdA,code);
														else
															tryRegister(nameA, lastNameA, companyNameA, titleA, mailA, pwdA,null);
														
													}
												}
											}
										}
								
									}
								
							
								}
							}
						}
						}
					}
					
				}
						
			}
		});
		
		// Clears the three social-login flags and the three client ids, as onBackPressed does,
		// then finishes without setting a result.
		cancelCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				PineventApplication.getInstance().getSession().setIsLinkedin(false);
				PineventApplication.getInstance().getSession().setIsFacebook(false);
				PineventApplication.getInstance().getSession().setIsTwitter(false);
				FacebookClient.getInstance().id="";
				LinkedinClient.idLk="";
				TwitterClient.getInstance().id="";
				finish();
			}
		});
		
	}

	/**
	 * The marketing and third-party marketing checkbox states are read at send time and passed as
	 * the last two arguments.
	 */
	public void tryRegister(String firstNameA, String lastNameA, String companyNameA, String titleA, String mailA,String pwdA, String code){
		
		PLog.d("tryRegister");
		

		Response.Listener<String> responseListenerReg = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// The progress view is hidden on every response, before it is parsed.
				if(progressBar!=null)
				progressBar.setVisibility(View.GONE);
				PLog.d("MyRegResponse: "+response);
				
				
				JSONObject json = JSONParser.getObject(response);
				
				
				// A null from JSONParser.getObject shows the generic failure toast.
				if(json!=null){
					try {
						// getInt throws JSONException when "error" is missing or not numeric. The
						// catch below only prints it, so no toast is shown in that case.
						int error = json.getInt("error");

						if (error == 0) {
							// user successfully registered

							CommonFunctions.firebaseAnalyticsSendEvent(json.getString("uid"), JSONParser.getString(json, "mail"), null, "login", getBaseContext());

							CommonFunctions.setSingleMultiple(json);
							
							// This must run before the uid is saved, because the next-but-one line
							// reads the id back from the session.
							PineventApplication.getInstance().getSession().setId(json.getString("uid"), context);	
							PreferencesManager.saveSharePreferenceToken(json.getString("token"), context);		
							PreferencesManager.saveSharePreferenceUid(PineventApplication.getInstance().getSession().getId(), context);
							PineventApplication.getInstance().getSession().setFirstName(JSONParser.getString(json,"name"));
							PineventApplication.getInstance().getSession().setLastName(JSONParser.getString(json,"surname"));
							PineventApplication.getInstance().getSession().setCompanyName(JSONParser.getString(json,"company"));
							PineventApplication.getInstance().getSession().setTitle(JSONParser.getString(json,"role"));
							PineventApplication.getInstance().getSession().setMail(JSONParser.getString(json,"mail"));
							PineventApplication.getInstance().getSession().setPic(JSONParser.getString(json,"pic"));
							PineventApplication.getInstance().getSession().setPushChannel(JSONParser.getString(json,"push_channels"));


							// The result intent carries no extras; callers learn of success only
							// through RESULT_OK.
							Intent data = new Intent();
							setResult(RESULT_OK, data);
							finish();
							
						
							
						}  else if (error == -1) {
							
							// mail error
							Toast.makeText(context, context.getString(R.string.errore_mail), Toast.LENGTH_LONG).show();
						}
						else if (error == -10 ) {
							
							// not registered
							Toast.makeText(context, context.getString(R.string.impossibile_registrare), Toast.LENGTH_LONG).show();
						}
						else if (error == -100 ) {

							// registration code error
							Toast.makeText(context, context.getString(R.string.text_toast_registration_code_error), Toast.LENGTH_LONG).show();
						}
						
						else if (error == -3 ) {
							
							// errore nei dati inviati
							Toast.makeText(context, context.getString(R.string.dati_errati), Toast.LENGTH_LONG).show();
						}
						
						else if (error == -5 ) {
							
							// codice di accesso mancante o errato
							Toast.makeText(context, context.getString(R.string.access_code_wrong), Toast.LENGTH_LONG).show();
						}
						else {
							// Unlisted error codes get the same message as -10.
							Toast.makeText(context, context.getString(R.string.impossibile_registrare), Toast.LENGTH_LONG).show();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else{
					Toast.makeText(context, context.getString(R.string.impossibile_registrare), Toast.LENGTH_LONG).show();
				}
				
			}
		};

		//--------- send registration request to server

		CommonFunctionsEvent.tryRegister(firstNameA,lastNameA,companyNameA,titleA,mailA,pwdA,code,context,progressBar,responseListenerReg, checkboxMarketingConsent.isChecked(),checkboxThirdMarketingConsent.isChecked());
		
		
	}




	
	@Override
	protected void onResume() {
		super.onResume();
		// The current screen is set on every resume, not only in onCreate.
		PineventApplication.getInstance().setCurrentScreen(PinEventScreen.CREATE_PROFILE);
	}
	
	/**
	 * super is not called; finish() runs directly after the social flags and client ids are
	 * cleared, so no result is set.
	 */
	@Override
	public void onBackPressed() {
		
		
		PineventApplication.getInstance().getSession().setIsLinkedin(false);
		PineventApplication.getInstance().getSession().setIsFacebook(false);
		PineventApplication.getInstance().getSession().setIsTwitter(false);
		FacebookClient.getInstance().id="";
		LinkedinClient.idLk="";
		TwitterClient.getInstance().id="";
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item, including the toolbar's up arrow, is treated as back.
		onBackPressed();
		return super.onOptionsItemSelected(item);
	}
	
	
}
