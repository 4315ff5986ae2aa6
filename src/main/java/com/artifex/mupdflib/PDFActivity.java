/*
 * Shows one PDF of an event in full screen by hosting a PDFFragment. onCreate decodes the "pdf"
 * and "event" intent extras with Gson. It hands both to the fragment, together with this
 * activity's hidden progress overlay and showFabAndArrow set to false, and adds the fragment to
 * fragment_place. It then records an open event in analytics and, when the session has a mail, a
 * Firebase event.
 */
package com.artifex.mupdflib;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.elnemex.models.Event;
import com.elnemex.models.Pdf;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.CommonFunctions;

public class PDFActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pdf_activity);

        RelativeLayout pb=(RelativeLayout)findViewById(R.id.progress_bar);
        // The overlay starts hidden; the fragment receives this same view through its progressBar
        // field.
        pb.setVisibility(View.GONE);
        Gson gson = new Gson();
        // getExtras() must not be null, and "pdf" and "event" must be JSON strings Gson maps to
        // Pdf and Event; e.name is used below without a null check.
        String pdf = getIntent().getExtras().getString("pdf");
        Pdf p = gson.fromJson(pdf, Pdf.class);
        String ev = getIntent().getExtras().getString("event");
        Event e = gson.fromJson(ev, Event.class);




        PDFFragment newFragment = new PDFFragment();
        newFragment.pdf=p;
        newFragment.event=e;
        newFragment.showFabAndArrow=false;
        newFragment.progressBar=pb;

        // The fragment fields are set before the transaction is committed, so they are already in
        // place when the fragment starts.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_place, newFragment, "tag").commit();

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        CommonFunctions.analyticsSendEvent("Slide", "Open", e.name, this);

        //firebase
        if (PineventApplication.getInstance() != null && PineventApplication.getInstance().getSession() !=null && PineventApplication.getInstance().getSession().getMail()!=null) {
            // Reached only when the application instance, its session and the session mail are all
            // non-null.
            CommonFunctions.firebaseAnalyticsSendEvent(PineventApplication.getInstance().getSession().getId(), PineventApplication.getInstance().getSession().getMail(), null, "VIEW_SLIDE", getBaseContext());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        }
        // Any menu item, including the up arrow, closes the viewer.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

}
