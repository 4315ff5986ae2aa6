/*
 * Lets the user enter an email and password, checks them locally and hands them back to the
 * calling activity as a result, without contacting the server. A second button sends the typed
 * email to the password-recovery endpoint and picks a toast from the response status; the rules
 * differ by Constants.api. The progress overlay is shown while that request runs and is hidden by
 * either listener. Cancel and the toolbar's Up button close the screen without setting a result.
 */
package com.elnemex.pinevent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elnemex.models.PinEventScreen;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.Constants;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Activity che gestisce la login page.
 *
 */
public class LoginActivity extends BaseActivity 
{
	/**
	 * Holds this activity so the anonymous click listeners can use it for toasts.
	 */
	Activity context;
	EditText editLoginMail;
	EditText editLoginPwd;
	Button loginButton;
	Button cancelLogin;
	Button recuperPsw;
	/**
	 * Overlay shown during the recovery request; it is passed into recuperaPassword, which shows
	 * it, and either listener hides it.
	 */
	RelativeLayout progressBar;


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.login_view);
		
		context=this;
		
		editLoginMail = (EditText)findViewById(R.id.editLoginMail);
		editLoginPwd = (EditText)findViewById(R.id.editLoginPwd);
		progressBar = (RelativeLayout)findViewById(R.id.progress_bar);
		
		loginButton = (Button)findViewById(R.id.loginButton);
		cancelLogin = (Button)findViewById(R.id.cancelLogin);
		recuperPsw = (Button)findViewById(R.id.recuper_psw);


		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setTitle(getString(R.string.login_pinevent));
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Marks the login screen as current on the application object; onResume repeats this when
		// the user comes back.
		PineventApplication.getInstance().setCurrentScreen(PinEventScreen.LOGIN);
		
		
		//Login: valida mail e password e restituisce le credenziali al chiamante
		loginButton.setOnClickListener(new View.OnClickListener() 
		{
		    @Override
		    public void onClick(View v) 
		    {
		    	String userMail = editLoginMail.getText().toString();
		    	String userPwd = editLoginPwd.getText().toString();
		    	
		    	// Checks run in order and stop at the first failure. The email test only needs an
		    	// '@' and a '.' anywhere, so "a.b@c" passes. The password needs at least six
		    	// characters, so "abcde" shows the missing-password message.
		    	if (userMail.length()<1)
	            {
	                Toast.makeText(context, getString(R.string.mail_mancante), Toast.LENGTH_SHORT).show();
	            }
		    	else if (!(userMail.contains("@") && userMail.contains(".")))
                {
                    Toast.makeText(context, getString(R.string.mail_non_valida), Toast.LENGTH_SHORT).show();
	            }
		    	else if (userPwd.length()<6)
	            {
	                Toast.makeText(context, getString(R.string.password_mancante), Toast.LENGTH_SHORT).show();
                }
	            else
	            {
	                // After RESULT_OK the caller reads the credentials from the "mail" and "pwd"
	                // extras.
	                Intent data = new Intent();
	                data.putExtra("mail", userMail);
	                data.putExtra("pwd", userPwd);

	                setResult(RESULT_OK, data);

	                finish();
                }
		    }
		});

		//------------------------------------------------------------------------
		//Torna indietro
		cancelLogin.setOnClickListener(new Button.OnClickListener() 
		{
			public void onClick(View v) 
			{   
			    // Finishing without setResult returns RESULT_CANCELED to the caller.
			    finish();		
			}
		});
		//------------------------------------------------------------------------

        //Recupera password
		recuperPsw.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				String userMail = editLoginMail.getText().toString();

                // Same email checks as login, with recovery-specific messages, before any request
                // is made.
                if (userMail.length()<1)
                {
                    Toast.makeText(context, getString(R.string.email_obbligatoria), Toast.LENGTH_SHORT).show();
                }
                else if (!(userMail.contains("@") && userMail.contains(".")))
                {
                    Toast.makeText(context, getString(R.string.recuper_psw_mail_errata), Toast.LENGTH_SHORT).show();
                }
                else
                    recuperaPassword(userMail, progressBar, context);
			}
		});
		//------------------------------------------------------------------------


	} //-----fine OnCreate----
	
	
	//Recupera password
	public void recuperaPassword(String email, final RelativeLayout pb, final Context context)
	{
        // A null email falls back to the address stored in the session.
        pb.setVisibility(View.VISIBLE);

		HashMap<String, String> map = new HashMap<>();

		if (email==null)
			map.put("mail", PineventApplication.getInstance().getSession().getMail());
		else
			map.put("mail", email);

		Response.Listener<String> responseListenerRecuperaPsw = new Response.Listener<String>() 
		{
	        @Override
	        public void onResponse(String response) 
	        {
                pb.setVisibility(View.GONE);

	        	PLog.d(context, "Response: "+response);

                // With Constants.api at 11 or above, every parsed reply gives a toast: status -1
                // asks the user to try again, -2 reports an unknown address, and any other status
                // confirms the mail.
                if(new Integer(Constants.api) >= 11)
                {
                    // A reply that JSONParser cannot turn into an object shows no toast, though
                    // the overlay is already hidden.
                    JSONObject jsonResponse = JSONParser.getObject(response);
                    if (jsonResponse!=null)
                    {
                        try
                        {
                            int status = jsonResponse.getInt("status");

                            if (status==-1)
                                Toast.makeText(context, context.getString(R.string.recuper_psw_mail_again), Toast.LENGTH_SHORT).show();
                            else if (status==-2)
                                Toast.makeText(context, context.getString(R.string.pass_recovery_mail_not_found), Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(context, context.getString(R.string.recuper_psw_mail), Toast.LENGTH_SHORT).show();
                        }
                        catch (Exception ex)
                        {
                            PLog.sendException(ex);
                        }
                    }
                }
                else
                {
                    // For older API values an empty body means success and a body with status -1
                    // asks the user to try again. Any other status shows nothing.
                    if (!response.equals(""))
                    {
                        JSONObject jsonResponse = JSONParser.getObject(response);
                        if (jsonResponse != null)
                        {

                            try
                            {
                                int status = jsonResponse.getInt("status");

                                if (status == -1)
                                    Toast.makeText(context, context.getString(R.string.recuper_psw_mail_again), Toast.LENGTH_SHORT).show();
                            }
                            catch (Exception ex)
                            {
                                PLog.sendException(ex);
                            }
                        }
                    }
                    else
                        Toast.makeText(context, context.getString(R.string.recuper_psw_mail), Toast.LENGTH_SHORT).show();
                }
            }
	    };
		
		Response.ErrorListener errorListenerRecuperaPsw = new Response.ErrorListener()
		{
	        @Override
	        public void onErrorResponse(VolleyError error)
	        {
                if (pb != null)
                    pb.setVisibility(View.GONE);
	
	        	// The error is reported, and a generic recovery-error toast is shown whatever the
	        	// cause.
	        	PLog.sendException(new RuntimeException("Errore listener recupera psw: " + error.toString() + " --- " + error.getMessage()));
	            Toast.makeText(context, context.getString(R.string.recupera_psw_errore), Toast.LENGTH_SHORT).show();
	        }
	    };
	    
		CommonFunctions.postRequest("recupera_password.php", responseListenerRecuperaPsw, errorListenerRecuperaPsw, map, null, context);
	}
	
	
	//---Lanciata alla ripresa dell'activity---
	@Override
    protected void onResume() 
    {
	    super.onResume();
	    
	    // Sets the screen marker again, because another screen may have replaced it while this one
	    // was paused.
	    PineventApplication.getInstance().setCurrentScreen(PinEventScreen.LOGIN);

    }
	
	/**
	 * Every selected menu item, not only Up, is treated as back navigation before the default
	 * handling runs.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Respond to the action bar's Up/Home button
        onBackPressed();


        return super.onOptionsItemSelected(item);
    }
}
