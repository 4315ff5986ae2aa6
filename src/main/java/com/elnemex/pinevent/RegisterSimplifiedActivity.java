/*
 * Shows a profile-creation form prefilled from the app session, checks the entries locally, and
 * sends them to CommonFunctionsEvent.tryRegister. The listener built in tryRegister reads the
 * server's JSON reply. On success it stores the returned identity, token and profile fields in the
 * session and preferences, then finishes with RESULT_OK. Cancel, back and any toolbar item clear
 * the social-login flags and the Facebook, LinkedIn and Twitter ids before closing. The session's
 * social flags also decide which form hints are shown and whether an empty password is accepted.
 */
package com.elnemex.pinevent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.elnemex.facebook.FacebookClient;
import com.elnemex.linkedin.LinkedinClient;
import com.elnemex.models.PinEventScreen;
import com.elnemex.twitter.TwitterClient;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * Activity che gestice la registrazione
 * Registra tramite tutti e tre i metodi
 */
public class RegisterSimplifiedActivity extends BaseActivity {
    /**
     * Overlay handed to CommonFunctionsEvent.tryRegister and hidden again when a response arrives;
     * it is null-checked there because findViewById may not find it in the layout.
     */
    RelativeLayout progressBar;
    /**
     * Set to this activity in onCreate; used for toasts, strings, analytics and preference writes,
     * including inside the anonymous listeners.
     */
    Activity context;
    AppCompatEditText editCreateProfilePwd;
    AppCompatEditText editCreateProfileConfirmPwd;
    AppCompatEditText editCreateProfileName;
    AppCompatEditText editCreateProfileSurname;
    AppCompatEditText editCreateProfileCompany;
    AppCompatEditText editCreateProfileMail;
    AppCompatButton cancelCreate;
    AppCompatButton creaProfilo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_profile_view_semplified);
        context = this;

        progressBar = (RelativeLayout) findViewById(R.id.progress_bar);


        editCreateProfileName = (AppCompatEditText) findViewById(R.id.editCreateProfileName);
        editCreateProfileSurname = (AppCompatEditText) findViewById(R.id.editCreateProfileSurname);
        editCreateProfileCompany = (AppCompatEditText) findViewById(R.id.editCreateProfileCompany);
        editCreateProfileMail = (AppCompatEditText) findViewById(R.id.editCreateProfileMail);
        editCreateProfilePwd = (AppCompatEditText) findViewById(R.id.editCreateProfilePwd);
        editCreateProfileConfirmPwd = (AppCompatEditText) findViewById(R.id.editCreateProfileConfirmPwd);

        creaProfilo = (AppCompatButton) findViewById(R.id.createProfile);
        cancelCreate = (AppCompatButton) findViewById(R.id.cancelCreate);

        // Marks this screen as current; onResume repeats it so the value is restored after
        // returning from another screen.
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.CREATE_PROFILE);

        //setto le info di base dell'utente o se ha fatto l'accesso
        editCreateProfileName.setText(PineventApplication.getInstance().getSession().getFirstName());
        // Name, surname, company and mail come from the session, so data already known from a
        // social login shows up prefilled.
        editCreateProfileSurname.setText(PineventApplication.getInstance().getSession().getLastName());
        editCreateProfileCompany.setText(PineventApplication.getInstance().getSession().getCompanyName());

        editCreateProfileMail.setText(PineventApplication.getInstance().getSession().getMail());
        // Both password fields always start empty, whatever the session holds.
        editCreateProfilePwd.setText("");
        editCreateProfileConfirmPwd.setText("");

        editCreateProfileMail.setHint(getString(R.string.mail_hint));
        // With a Facebook or LinkedIn session the company and password hints use the optional
        // wording; otherwise the required wording is shown.
        if(PineventApplication.getInstance().getSession().isFacebook()||
                PineventApplication.getInstance().getSession().isLinkedin()) {
            editCreateProfileCompany.setHint(context.getString(R.string.azienda_nome_opzionale));
            editCreateProfilePwd.setHint(context.getString(R.string.psw_hint_opzionale));
        }else{
            editCreateProfileCompany.setHint(context.getString(R.string.azienda_nome));
            editCreateProfilePwd.setHint(context.getString(R.string.psw_hint));
        }



        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is optional in the layout; without it no up arrow is set and
        // onOptionsItemSelected is not reached from it.
        if(toolbar!=null){

            toolbar.setTitle(getString(R.string.crea_profilo));
            setSupportActionBar(toolbar);
            // The up arrow arrives as a menu item, which onOptionsItemSelected routes to
            // onBackPressed.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }

                // Listeners are attached only after every field and button above has been looked
                // up, because the click handlers read those fields.
                listener();
        }


    private void listener(){
                //se registro
                creaProfilo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The analytics event is sent before validation, so every tap is counted,
                        // including ones rejected below.
                        CommonFunctions.analyticsSendEvent("Login", "Registrazione", null, context);
                        String firstName = editCreateProfileName.getText().toString();
                        firstName=firstName.trim();
                        String lastName = editCreateProfileSurname.getText().toString();
                        lastName=lastName.trim();
                        String companyName = editCreateProfileCompany.getText().toString();
                        companyName=companyName.trim();
                        String mail = editCreateProfileMail.getText().toString();
                        mail=mail.trim();
                        String pwd = editCreateProfilePwd.getText().toString();
                        // The passwords are not trimmed, so leading or trailing spaces count
                        // toward length and must match exactly.
                        String pwd2 = editCreateProfileConfirmPwd.getText().toString();

                        // Checks run in a fixed order: name, surname, mail, mail format, password,
                        // confirmation. The first failure shows its toast and stops the click.
                        if (firstName.length() < 1) {
                            Toast.makeText(context, getString(R.string.nome_mancante), Toast.LENGTH_SHORT).show();
                            return;
                        } else if ((firstName.startsWith(" "))||
                                (firstName.endsWith(" "))) {
                            firstName = firstName.trim();
                            return;
                        }
                        if (lastName.length() < 1) {
                            Toast.makeText(context, getString(R.string.cognome_mancante), Toast.LENGTH_SHORT).show();
                            return;
                        } else if ((lastName.startsWith(" "))||
                                (lastName.endsWith(" "))) {
                            lastName = lastName.trim();
                            return;
                        }
                        if (mail.length() < 1) {
                            Toast.makeText(context, getString(R.string.mail_mancante), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The format check only requires an "@" and a "." anywhere in the string.
                        // For example, "a@b" is rejected for having no dot, while "a.b@c" passes.
                        if (mail.length() > 0 &&
                                (!mail.contains("@") || !mail.contains("."))) {
                            Toast.makeText(context, getString(R.string.mail_non_valida2), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // An empty password is refused only when no LinkedIn, Facebook or Twitter
                        // login is active. A social session may register without a password.
                        if (pwd.length() < 1 && !PineventApplication.getInstance().getSession().isLinkedin()
                                && !PineventApplication.getInstance().getSession().isFacebook()
                                && !PineventApplication.getInstance().getSession().isTwitter()) {
                            Toast.makeText(context, getString(R.string.password_mancante), Toast.LENGTH_SHORT).show();
                            return;
                        } else if (pwd.length() < 6 && pwd.length() > 0) {
                            Toast.makeText(context, getString(R.string.psw_corta), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // compareTo returns 0 only for identical strings, so any difference fails.
                        // Two empty fields pass, which lets a social user leave both blank.
                        if (pwd.compareTo(pwd2) != 0) {
                            Toast.makeText(context, getString(R.string.psw_non_corrispondenti), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Title and access code are passed as null because this simplified form
                        // has no fields for them.
                        tryRegister(firstName, lastName, companyName, null,
                                mail, pwd, null);
                    }
                });

                //cancel
                cancelCreate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel clears all three social flags and client ids, so the next screen
                        // does not treat the user as logged in through a social network.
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
         * Builds the response handler first and then hands it, together with the form values and
         * progressBar, to CommonFunctionsEvent.tryRegister, which starts the request. This method
         * returns without waiting for the result.
         */
        public void tryRegister(String firstNameA, String lastNameA, String companyNameA, String titleA,
                                String mailA, String pwdA, String code) {
        /*
	Controllo il risultato dell'operazione
	 */
            PLog.d("tryRegister");

            // Runs when a response arrives. It maps the server's "error" field to either a stored
            // session or a toast.
            Response.Listener<String> responseListenerRegistration = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {


                    // The overlay is hidden before parsing, so it disappears whatever the outcome.
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);

                    PLog.d("MyRegResponse: " + response);

                    JSONObject o;
                    // A null result means the body was not parsed as JSON; that case falls to the
                    // generic cannot-register toast at the end.
                    o = JSONParser.getObject(response);
                    if (o != null) {
                        try {
                            // getInt throws JSONException when "error" is missing or not numeric.
                            // The catch below only prints the trace, so no toast appears and the
                            // form stays open.
                            int error = o.getInt("error");

                            if (error == 0) {
                                CommonFunctions.firebaseAnalyticsSendEvent(o.getString("uid"),
                                        JSONParser.getString(o, "mail"), null, "login", getBaseContext());
                                CommonFunctions.setSingleMultiple(o);

                                // The id must be set before the uid is saved, because the next
                                // preference write reads it back from the session.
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

                                // RESULT_OK with an empty intent tells the caller that
                                // registration succeeded; the new data travels through the session
                                // and preferences, not the intent.
                                Intent data = new Intent();
                                setResult(RESULT_OK, data);
                                finish();
                            }

                            else if (error == -1)
                                Toast.makeText(context, context.getString(R.string.errore_mail), Toast.LENGTH_LONG).show();
                            else if (error == -10)
                                Toast.makeText(context, context.getString(R.string.impossibile_registrare), Toast.LENGTH_LONG).show();
                            else if (error == -100)
                                Toast.makeText(context, context.getString(R.string.text_toast_registration_code_error), Toast.LENGTH_LONG).show();
                            else if (error == -3)
                                Toast.makeText(context, context.getString(R.string.dati_errati), Toast.LENGTH_LONG).show();
                            else if (error == -5)
                                Toast.makeText(context, context.getString(R.string.access_code_wrong), Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(context, context.getString(R.string.impossibile_registrare), Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else
                        Toast.makeText(context, context.getString(R.string.impossibile_registrare), Toast.LENGTH_LONG).show();

                }
            };

            // The same progressBar is passed on, so the overlay shown while the request runs is
            // the one the listener later hides.
            CommonFunctionsEvent.tryRegister(firstNameA, lastNameA, companyNameA, titleA,
                    mailA, pwdA, code, context, progressBar, responseListenerRegistration,true, true);

        }

    @Override
    protected void onResume() {
        super.onResume();
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.CREATE_PROFILE);
    }

    @Override
    public void onBackPressed() {
        // Does the same reset as the cancel button and calls finish() directly instead of the
        // superclass back handling.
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

        // Every menu item, including the up arrow, is treated as back, so the social state is
        // cleared before the superclass also sees the item.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

}
