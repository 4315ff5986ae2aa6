/*
 * Lists an event's slide PDFs in a RecyclerView and decides, row by row, whether a slide can be
 * opened, bought or downloaded, or stays behind a blur with an explanation. Each bind compares the
 * current time with the event's start and with a time derived from its end to choose a past,
 * future or ongoing case. It then checks the PDF's enabled and visibility flags and the viewer's
 * check-in. Slides that can be opened go through showSlide, which hands the button to
 * PdfCommonFunctions.buttonBuyDownload together with the shared progressBar and opens the PDF when
 * the row is tapped.
 */
package com.elnemex.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnemex.models.Event;
import com.elnemex.models.Pdf;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PdfCommonFunctions;
import com.elnemex.utility.Utils;

import java.util.Date;

/**
 * Adapter over event.getPdfList(). Each instance keeps its own event, activity and progressBar.
 */
public class PdfCardListAdapter extends RecyclerView.Adapter<PdfCardListAdapter.ListItemViewHolder> {
    Event event;
    Activity activity;
    /**
     * Passed to PdfCommonFunctions.buttonBuyDownload along with every button this adapter sets up.
     */
    RelativeLayout progressBar;


    public PdfCardListAdapter(Activity c, Event event, RelativeLayout progresBar) {
        this.event = event;
        activity = c;
        this.progressBar = progresBar;
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.pdf_list_item, null);

        return new ListItemViewHolder(view, parent.getContext());
    }

    @Override
    public void onBindViewHolder(ListItemViewHolder holder, int position) {
        Pdf pdf = event.getPdfList().get(position);
        holder.bindListItemViewHolder(pdf, position);

    }

    @Override
    public int getItemCount() {
        return event.getPdfList().size();
    }

    public class ListItemViewHolder extends RecyclerView.ViewHolder {
        TextView row1, row2, row3;
        Button buy;
        RelativeLayout layoutView;
        ImageView blurImage;
        Context context;

        public ListItemViewHolder(View rowView, Context context) {
            super(rowView);
            row1 = (TextView) rowView.findViewById(R.id.row1);
            row2 = (TextView) rowView.findViewById(R.id.row2);
            row3 = (TextView) rowView.findViewById(R.id.row3);
            buy = (Button) rowView.findViewById(R.id.buyButton);
            layoutView = (RelativeLayout) rowView.findViewById(R.id.user_front);
            blurImage = (ImageView) rowView.findViewById(R.id.imageForBlur);
            this.context = context;
        }

        public void bindListItemViewHolder(final Pdf u, int position) {
            // set data

            PLog.d("bind ");
            // Reads the same entry at this position as u; the code takes content from pdf and the
            // enable and visibility flags from u.
            final Pdf pdf = event.getPdfList().get(position);

            PLog.d("pdf " + pdf);


            if (pdf != null) {

                row1.setText(pdf.getRelator());
                row2.setText(pdf.getTitle());
                // A recycled row loses the click of an openable slide; only showSlide sets it again.
                layoutView.setOnClickListener(null);



                // The past case begins at Utils.addHourToDate(event.dataObjectEnd), not at the end
                // time itself. A start later than Utils.getDateAndHourOfToday() means future;
                // anything in between counts as ongoing.
                Date dataInizioActivity = Utils.addHourToDate(event.dataObjectEnd);
                Date now = Utils.getDateAndHourOfToday();

                if (dataInizioActivity.before(now)) { //passato

                    // Unless slides are always available, a finished event gets only the buy or
                    // download button and the finished-event text, whatever the PDF's own flags
                    // say.
                    if (!PineventApplication.getInstance().isSlideAlwaysAvailable()) {
                        row3.setText(context.getString(R.string.text_slide_card_for_event_finished));
                        PdfCommonFunctions.buttonBuyDownload(buy, event,pdf,progressBar,activity,pdf.getPdfId());

                    } else if (!u.isEnable()) {
                        blurImage.setVisibility(View.VISIBLE);
                        row3.setText(context.getString(R.string.text_slide_card_for_event_disabled));
                        buy.setVisibility(View.GONE);
                    } else if (u.ispdfVisibleAlsoWithoutCheckin() || event.checked) {
                        showSlide(pdf);
                    } else {
                        blurImage.setVisibility(View.VISIBLE);
                        row3.setText(context.getString(R.string.partecipants_header_event_finished));
                        buy.setVisibility(View.GONE);
                    }

                } else if (event.dataObject.after(Utils.getDateAndHourOfToday())) { //futuro

                    // Before the start, a slide not flagged for early viewing only shows an
                    // explanation and hides the button; check-in plays no part in this case.
                    if (!u.isPdfVisibleBeforeStartingEvent()) {
                        row3.setText(context.getString(R.string.text_slide_card_before_event));
                        buy.setVisibility(View.GONE);
                    }
                    else if (!u.isEnable()) {
                        blurImage.setVisibility(View.VISIBLE);
                        row3.setText(context.getString(R.string.text_slide_card_for_event_disabled));
                        buy.setVisibility(View.GONE);
                    } else {
                        showSlide(pdf);
                    }

                } else { //in corso
                    // While the event is running, the rules match the always-available past case,
                    // but a missing check-in gets a text asking the user to check in.
                    if (!u.isEnable()) {
                        blurImage.setVisibility(View.VISIBLE);
                        row3.setText(context.getString(R.string.text_slide_card_for_event_disabled));
                        buy.setVisibility(View.GONE);
                    } else if (u.ispdfVisibleAlsoWithoutCheckin() || event.checked) {
                        showSlide(pdf);
                    } else {
                        blurImage.setVisibility(View.VISIBLE);
                        row3.setText(context.getString(R.string.text_slide_card_have_to_checkin));
                        buy.setVisibility(View.GONE);
                    }

                }


            }

        }

        /**
         * Makes a row openable: the blur becomes INVISIBLE, which keeps its space, the label is
         * cleared, the buy or download button is set up, and a tap on the row opens the PDF
         * through PdfCommonFunctions.toPDFActivity.
         */
        private void showSlide(final Pdf pdf) {
            blurImage.setVisibility(View.INVISIBLE);

            //reset della label: è quella che mostra un testo di spiegazione piuttosto che il restante importo da pagare per il pdf
            row3.setText("");
            PdfCommonFunctions.buttonBuyDownload(buy, event,pdf,progressBar,activity,pdf.getPdfId());



            layoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                PdfCommonFunctions.toPDFActivity(event,context,pdf);

                }
            });

        }
    }


}
