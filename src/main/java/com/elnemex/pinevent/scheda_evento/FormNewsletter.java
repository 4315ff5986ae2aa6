/*
 * Asks for an email address for an event's newsletter and hands it back to the calling screen
 * instead of sending it. The field is prefilled from the session mail. Pressing the button checks
 * the text, logs an analytics event with the event title from the extras, and finishes with
 * RESULT_OK and the address in the "mail" extra. Leaving by back or the toolbar sets no result, so
 * the caller receives RESULT_CANCELED.
 */
package com.elnemex.pinevent.scheda_evento;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elnemex.models.PinEventScreen;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.PLog;

public class FormNewsletter extends BaseActivity {

    EditText mail;
    RelativeLayout pb;
    AppCompatButton button;
    Context context;
    LinearLayout layout;
    int eid;
    String eventTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        PLog.d(context, "FOrmAcquista");

        setContentView(R.layout.activity_form_newsletter);

        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.NEWSLETTER);

        pb = (RelativeLayout) findViewById(R.id.progress_bar);
        mail = (EditText) findViewById(R.id.editText_mail);
        button = (AppCompatButton) findViewById(R.id.invia);
        layout = (LinearLayout) findViewById(R.id.layout);

        PLog.d(context, "dati: " + PineventApplication.getInstance().getSession().getMail());

        mail.setText(PineventApplication.getInstance().getSession().getMail());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }

        // getExtras() must be non-null; a missing "eid" reads as 0 and a missing "event_title" as
        // null, which then goes into the analytics events.
        eid = getIntent().getExtras().getInt("eid");
        eventTitle = getIntent().getExtras().getString("event_title");


        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Empty text shows the missing-parameters message. Otherwise the address only
                // needs an "@" and a "." anywhere in it, so "name@host" is rejected while "a.b@c"
                // passes.
                if (mail.getText() != null && !mail.getText().toString().equals("")) {
                    if (!mail.getText().toString().contains("@") || !mail.getText().toString().contains(".")) {
                        Snackbar.make(layout, getString(R.string.mail_non_valida), Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                }
                else {
                    Snackbar.make(layout, getString(R.string.param_mancanti), Snackbar.LENGTH_SHORT).show();
                    return;
                }

                // Reached only after validation passes, so the signup event is logged just for
                // addresses that pass the check.
                CommonFunctions.analyticsSendEvent("Newletter", "Iscrizione-Newletter", eventTitle, FormNewsletter.this);
                Intent data = new Intent();
                data.putExtra("mail", mail.getText().toString());
                setResult(RESULT_OK, data);
                finish();


            }
        });
    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // The close event is sent for any menu item before going back; the hardware back key does
        // not send it.
        CommonFunctions.analyticsSendEvent("Newletter", "Chiusura-Newletter", eventTitle, this);
        onBackPressed();

        return super.onOptionsItemSelected(item);
    }
}
