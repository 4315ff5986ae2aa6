/*
 * Shows one sponsor's details, taken from the Serializable "sponsor" extra of the starting intent;
 * without that extra the activity closes at once. The name fills both a text view and the toolbar
 * title, and the link and description are rendered from HTML. Tapping the link opens it through an
 * ACTION_VIEW intent, and Picasso loads the extended logo when it is non-empty, otherwise the
 * regular logo.
 */
package com.elnemex.pinevent;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnemex.models.Sponsor;
import com.squareup.picasso.Picasso;

public class SponsorDetailActivity extends AppCompatActivity {
    private TextView textViewName;
    private TextView textViewUrl;
    private ImageView imageViewLogo;
    private TextView textViewDescription;
    private Sponsor sponsor;
    private Toolbar toolbar;
    private RelativeLayout websiteItemView;
    private TextView descriptionLabel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sponsor_detail_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        textViewName = (TextView) findViewById(R.id.name_sponsor);
        textViewUrl = (TextView) findViewById(R.id.link_url);
        imageViewLogo = (ImageView) findViewById(R.id.logo_sponsor);
        textViewDescription = (TextView) findViewById(R.id.descrizione_sponsor);
        websiteItemView = (RelativeLayout) findViewById(R.id.websiteItemView);
        descriptionLabel = (TextView) findViewById(R.id.descriptionLabel);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getIntent() != null && getIntent().hasExtra("sponsor")) {
            sponsor = (Sponsor) getIntent().getSerializableExtra("sponsor");
        } else {
            // finish() does not end onCreate, so the return keeps the code below from using a null
            // sponsor.
            finish();
            return;
        }

        textViewName.setText(sponsor.getName());
        getSupportActionBar().setTitle(sponsor.getName());

        // Each row is hidden only for a non-null, empty value; a null value leaves the row shown.
        if (sponsor.getLink() != null && sponsor.getLink().isEmpty()) {
            websiteItemView.setVisibility(View.GONE);
        }

        if (sponsor.getDescrizione() != null && sponsor.getDescrizione().isEmpty()) {
            descriptionLabel.setVisibility(View.GONE);
        }

        // The link is wrapped in an anchor tag so that fromHtml renders it as link text; opening
        // the link is handled by the click listener below.
        String link = "<a href=\"" + sponsor.getLink() + "\">" + sponsor.getLink() + "</a>";
        String description = sponsor.getDescrizione();

        // The overload of Html.fromHtml that takes a flag exists only from API 24 (N); older
        // versions use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textViewUrl.setText(Html.fromHtml(link, Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH));
            textViewDescription.setText(Html.fromHtml(description, Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH));
        } else {
            textViewUrl.setText(Html.fromHtml(link));
            textViewDescription.setText(Html.fromHtml(description));
        }

        textViewUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Parses the raw link rather than the anchor HTML, and hands it to whichever
                // activity handles ACTION_VIEW for that URI.
                Uri gmmIntentUri = Uri.parse(sponsor.getLink());
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                startActivity(mapIntent);
            }
        });

        String logoUrl;

        if (!sponsor.getLogoEsteso().isEmpty()) {
            logoUrl = sponsor.getLogoEsteso();
        } else {
            logoUrl = sponsor.getLogo();
        }

        Picasso.with(this).load(logoUrl).into(imageViewLogo);
    }

    /**
     * The up arrow enabled in onCreate also arrives here, and onBackPressed runs before the
     * superclass handles the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Qualsiasi voce del menu torna indietro
        onBackPressed();

        return super.onOptionsItemSelected(item);
    }
}
