/*
 * Collects a buyer's name, surname, e-mail and phone for one PDF of an event and sends them as a
 * presale request. onCreate fills the first three fields from the application session. It decodes
 * the event from the Gson JSON extra "event" and reads the integer extra "pdf_id". The button
 * listener checks the fields before calling presale. presale builds the request parameters from
 * the fields, the session, the device id and the stored token, and passes them to
 * CommonFunctions.getRequest for get_pdf.php. Its listeners hide the progress overlay, and on
 * status 0 they show a confirmation and leave the screen.
 */
package com.artifex.mupdflib;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.elnemex.models.Event;
import com.elnemex.models.PinEventScreen;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import java.util.HashMap;

import org.json.JSONObject;

public class FormAcquista extends BaseActivity {



    /**
     * Holds this activity so that the anonymous listeners below can pass it to logging and request
     * helpers.
     */
    Context context;
    RelativeLayout pb;

    EditText nome,cognome,mail,tel;
    AppCompatButton button;
    /**
     * Copied from the decoded event in onCreate; eid goes into the request and eventTitle labels
     * every analytics event sent from this screen.
     */
    int eid;
    String eventTitle;
    /**
     * Read once in onCreate and passed to presale as the pdf_id parameter.
     */
    int pdfId;
    Event event;
    LinearLayout layout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;
        PLog.d(context,"FOrmAcquista");
        setContentView(R.layout.activity_form_acquista);
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.ACQUISTA_ATTI);
        pb=(RelativeLayout)findViewById(R.id.progress_bar);
        nome=(EditText)findViewById(R.id.editText_nome);
        cognome=(EditText)findViewById(R.id.editText_cognome);
        tel=(EditText)findViewById(R.id.editText_tel);
        mail=(EditText)findViewById(R.id.editText_mail);
        button=(AppCompatButton)findViewById(R.id.invia);
        layout=(LinearLayout)findViewById(R.id.layout);
        PLog.d(context,"dati: "+PineventApplication.getInstance().getSession().getFirstName()+","+PineventApplication.getInstance().getSession().getLastName()+","+PineventApplication.getInstance().getSession().getMail());
        nome.setText(PineventApplication.getInstance().getSession().getFirstName());
        cognome.setText(PineventApplication.getInstance().getSession().getLastName());
        mail.setText(PineventApplication.getInstance().getSession().getMail());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null)
        {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Gson gson = new Gson();
        // getExtras() must not be null and "event" must hold JSON that Gson maps to Event,
        // otherwise reading event.id below throws a NullPointerException.
        pdfId = getIntent().getExtras().getInt("pdf_id");
        String ev = getIntent().getExtras().getString("event");
        event = gson.fromJson(ev, Event.class);
        eid=event.id;
        eventTitle = event.name;

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only name, surname and mail are checked here, in that order; the first empty one
                // stops the flow with the missing-parameters message.
                if(nome.getText()==null || nome.getText().toString().equals("") || cognome.getText()==null || cognome.getText().toString().equals("") || mail.getText()==null || mail.getText().toString().equals("")){
                    Snackbar.make(layout, getString(R.string.param_mancanti), Snackbar.LENGTH_SHORT).show();
                }else {
                    if(mail.getText().toString().contains("@") && mail.getText().toString().contains(".")){
                        // Phone is required at this step, so presale is only reached with a
                        // non-empty phone.
                        if(tel.getText().toString().equals("")){
                            Snackbar.make(layout,getString(R.string.tel_non_valido), Snackbar.LENGTH_SHORT).show();
                        }
                        else
                            presale(pdfId);
                    }
                    else{
                        Snackbar.make(layout, getString(R.string.mail_non_valida), Snackbar.LENGTH_SHORT).show();
                    }
                }
            }
        });

    }

    public void presale(int pdfID)
    {
        // The overlay is shown only if the layout has it; the listeners later hide it without this
        // check.
        if(pb!=null)
            pb.setVisibility(View.VISIBLE);
        CommonFunctions.analyticsSendEvent("Slide","Richiesta-Presale",eventTitle,this);
        HashMap<String, String> params = new HashMap<String, String>();
        // The session id is turned into a string by concatenation, because all parameters are
        // strings.
        params.put("uid", ""+ PineventApplication.getInstance().getSession().getId());
        params.put("udid",PineventApplication.getInstance().getDeviceId_2());
        params.put("name",nome.getText().toString());
        params.put("surname",cognome.getText().toString());
        params.put("mail",mail.getText().toString());
        // The phone parameter is only sent when the field has text.
        if(tel.getText() != null && !tel.getText().toString().equals(""))
        params.put("tel",tel.getText().toString());
        params.put("eid",""+eid);
        params.put("token", PreferencesManager.getSharePreferenceToken(context));
        params.put("action","presale");
        params.put("pdf_id",""+pdfID);

        Response.Listener<String> responseListenereventDetailV2 = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                PLog.d(context,"MyDetailsResponse: " + response);
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj != null) {
                        JSONObject objData = obj.getJSONObject("data");
                        if (objData != null) {
                            // The status is read from the "data" object; a missing "data" or
                            // "status" key throws a JSONException that the catch below turns into
                            // the error snackbar.
                            int error = objData.getInt("status");

                                    PLog.d("status: " + error);
                            if (error == 0) {
                                    // The confirmation text is the presale_invio_ok string
                                    // formatted with the event organizer; only status 0 shows it
                                    // and closes the screen.
                                    Toast.makeText(FormAcquista.this, String.format(getString(R.string.presale_invio_ok), event.organizer), Toast.LENGTH_LONG).show();

                                    FormAcquista.this.onBackPressed();

                            }

                        }
                    }
                } catch (Exception e) {
                    PLog.sendException(e);
                    Snackbar.make(layout, getString(R.string.errore_operazione), Snackbar.LENGTH_LONG).show();
                }

                // Runs after both a parsed response and a caught exception, so the overlay is
                // hidden whenever a response arrives.
                pb.setVisibility(View.GONE);
            }
        };


        Response.ErrorListener errorListenereventDetailV2 = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error the overlay is hidden and the error is logged; the
                // form stays open with what the user typed.
                pb.setVisibility(View.GONE);
                PLog.sendException(new RuntimeException("Errore listener : "+error.toString()+" --- "+error.getMessage()));
            }
        };


        try {


            CommonFunctions.getRequest("get_pdf.php", responseListenereventDetailV2, errorListenereventDetailV2, params, true, context);


        } catch (Exception y) {
            // Covers only exceptions thrown while queuing the request, which are shown to the user
            // as a connection error.
            PLog.sendException(y);

            pb.setVisibility(View.GONE);
            Snackbar.make(layout, getString(R.string.errore_connessione), Snackbar.LENGTH_LONG).show();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        }
        // Every menu item, including the toolbar's up arrow, records the closing analytics event
        // and then goes back.
        CommonFunctions.analyticsSendEvent("Slide","Chiusura-Presale",eventTitle,this);

        onBackPressed();

        return super.onOptionsItemSelected(item);
    }

}
