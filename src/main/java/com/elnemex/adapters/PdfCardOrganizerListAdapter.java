/*
 * Shows the PDF list of one event to an organizer in a RecyclerView, one row per Pdf with its
 * relator, its title and three switches for presale, download and enable. The adapter reads both
 * the rows and the count straight from event.getPdfList(). Each tap on a switch sets the Pdf's
 * matching flag at once and sends a put_pdf request to organizer.php through putPdf, with a type
 * code and a status of 1 or 0. A network error, an unreadable reply or a non-zero status in the
 * reply runs the error listener, which flips the switch and the flag back. The event and the
 * progress overlay sit in static fields so the static view holder can use them; the overlay shows
 * while a request is in flight.
 */
package com.elnemex.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.elnemex.models.Event;
import com.elnemex.models.Pdf;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import java.util.HashMap;

import org.json.JSONObject;

public class PdfCardOrganizerListAdapter extends RecyclerView.Adapter<PdfCardOrganizerListAdapter.ListItemViewHolder> {

    /**
     * Static so that the nested static ListItemViewHolder can reach it; every construction of the
     * adapter replaces the value that all holders see. It supplies both the rows and the eid sent
     * with each request.
     */
    static Event event;
    static Activity activity;
    /**
     * Overlay shown during a request; it may be null, and every use checks for that first.
     */
    static RelativeLayout progressBar;

    /**
     * Assigning through this writes the shared static fields, not per-instance copies.
     */
    public PdfCardOrganizerListAdapter(Activity activity, Event event, RelativeLayout progressBar) {
        this.event = event;
        this.activity = activity;
        this.progressBar = progressBar;
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.organizer_pdf_list_item, null);

        return new ListItemViewHolder(view, parent.getContext());
    }

    @Override
    public void onBindViewHolder(ListItemViewHolder viewHolder, int i) {
        // Position i indexes the same list that getItemCount sizes, so i stays in range as long as
        // changes to that list are reported to the adapter.
        Pdf pdf = event.getPdfList().get(i);
        viewHolder.bindListItemViewHolder(pdf, i);
    }

    @Override
    public int getItemCount() {
        return event.getPdfList().size();
    }

    /**
     * Static nested class, so it has no link to an adapter instance and reads event and
     * progressBar through the adapter's static fields. One holder is reused for many rows as the
     * list scrolls.
     */
    public static class ListItemViewHolder extends RecyclerView.ViewHolder {
        TextView row1;
        TextView row2;
        TextView row3;
        RelativeLayout layoutView;

        Switch switchPresale, switchDownload, switchEnable;

        /**
         * Values of the put_pdf type parameter, which tell the server which flag a request
         * changes; the status parameter carries 1 for on and 0 for off.
         */
        final int PRESALE = 1;
        final int DOWNLOAD = 2;
        final int ENABLE = 3;

        /**
         * Context of the RecyclerView parent, used for string resources, toasts, analytics and the
         * stored token.
         */
        Context context;

        public ListItemViewHolder(View view, Context context) {
            super(view);
            row1 = (TextView) view.findViewById(R.id.row1);
            row2 = (TextView) view.findViewById(R.id.row2);
            row3 = (TextView) view.findViewById(R.id.row3);
            layoutView = (RelativeLayout) view.findViewById(R.id.user_front);

            switchDownload = (Switch) view.findViewById(R.id.switch_download);
            switchEnable = (Switch) view.findViewById(R.id.switch_enable);
            switchPresale = (Switch) view.findViewById(R.id.switch_presale);


            this.context = context;
        }

        /**
         * Fills the row for position. When called from onBindViewHolder, model and the list
         * element at position are the same object; the texts come from one and the switch states
         * from the other.
         */
        public void bindListItemViewHolder(Pdf model, int position) {
            PLog.d("bind ");

            Pdf pdf = event.getPdfList().get(position);
            PLog.d("pdf "+pdf);
            // With a null entry nothing is set, so the recycled row keeps the texts, switch states
            // and listeners of its last binding.
            if (pdf != null) {
                row1.setText(pdf.getRelator());
                row2.setText(pdf.getTitle());

                // setChecked does not trigger the click listeners attached below, so restoring the
                // switch states on bind sends no request.
                if(!model.isEnable())
                    switchEnable.setChecked(false);
                else
                    switchEnable.setChecked(true);

                if(!model.isDownloadPdf())
                    switchDownload.setChecked(false);
                else
                    switchDownload.setChecked(true);

                if(!model.isPresale())
                    switchPresale.setChecked(false);
                else
                    switchPresale.setChecked(true);

                // Listeners are attached on every bind and replace those of the row this holder
                // showed before, so each one closes over the current pdf.
                listener(pdf);
            }
        }

        /**
         * A Switch toggles its checked state before its click listener runs, so isChecked() inside
         * onClick gives the new state the user asked for. Each handler logs an analytics event,
         * sends the change, and then sets the model flag without waiting for the reply; the error
         * listener passed in restores both. For example, tapping an off presale switch sends type
         * 1 and status 1 and sets presale to true; a reply with status 3 then unchecks the switch
         * and sets presale back to false.
         */
        private void listener(final Pdf pdf) {
            switchPresale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonFunctions.analyticsSendEvent("Organizzatore", "Switch slide presale", event.name, context);

                    if (switchPresale.isChecked()) {
                        PLog.d("checked");

                        putPdf(pdf.getPdfId(), PRESALE, 1, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if(progressBar != null)
                                    progressBar.setVisibility(View.GONE);
                                PLog.sendException(new RuntimeException("Errore listener organizer: " + error.toString() + " --- " + error.getMessage()));
                                // On a network error or a refusal the switch and the model value
                                // set below go back to their state before the tap.
                                switchPresale.setChecked(false);
                                pdf.setPresale(false);
                                CommonFunctions.toastForCheckInternetConnection(context);
                            }
                        });
                        // Set as soon as putPdf returns; the error listener, when it runs, puts
                        // the old value back.
                        pdf.setPresale(true);
                    } else {
                        PLog.d("unchecked");

                        putPdf(pdf.getPdfId(), PRESALE, 0, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if(progressBar != null)
                                    progressBar.setVisibility(View.GONE);
                                PLog.sendException(new RuntimeException("Errore listener organizer: " + error.toString() + " --- " + error.getMessage()));
                                switchPresale.setChecked(true);
                                pdf.setPresale(true);
                                CommonFunctions.toastForCheckInternetConnection(context);
                            }
                        });
                        pdf.setPresale(false);
                    }
                }
            });

            // Same pattern as presale, with type DOWNLOAD and the downloadPdf flag.
            switchDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonFunctions.analyticsSendEvent("Organizzatore", "Switch slide download", event.name, context);

                    if (switchDownload.isChecked()) {
                        PLog.d("checked");
                        putPdf(pdf.getPdfId(), DOWNLOAD, 1, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if(progressBar != null)
                                    progressBar.setVisibility(View.GONE);
                                PLog.sendException(new RuntimeException("Errore listener organizer: " + error.toString() + " --- " + error.getMessage()));
                                switchDownload.setChecked(false);
                                pdf.setDownloadPdf(false);
                                CommonFunctions.toastForCheckInternetConnection(context);
                            }
                        });
                        pdf.setDownloadPdf(true);
                    } else {
                        PLog.d("unchecked");
                        putPdf(pdf.getPdfId(), DOWNLOAD, 0, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if(progressBar != null)
                                    progressBar.setVisibility(View.GONE);
                                PLog.sendException(new RuntimeException("Errore listener organizer: " + error.toString() + " --- " + error.getMessage()));
                                switchDownload.setChecked(true);
                                pdf.setDownloadPdf(true);
                                CommonFunctions.toastForCheckInternetConnection(context);
                            }
                        });
                        pdf.setDownloadPdf(false);
                    }
                }
            });

            // Same pattern again, with type ENABLE and the enable flag.
            switchEnable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonFunctions.analyticsSendEvent("Organizzatore", "Switch slide enable", event.name, context);

                    if (switchEnable.isChecked()) {
                        PLog.d("checked");
                        putPdf(pdf.getPdfId(), ENABLE, 1, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if(progressBar != null)
                                    progressBar.setVisibility(View.GONE);
                                PLog.sendException(new RuntimeException("Errore listener organizer: " + error.toString() + " --- " + error.getMessage()));
                                switchEnable.setChecked(false);
                                pdf.setEnable(false);
                                CommonFunctions.toastForCheckInternetConnection(context);
                            }
                        });
                        pdf.setEnable(true);
                    } else {
                        PLog.d("unchecked");
                        putPdf(pdf.getPdfId(), ENABLE, 0, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if(progressBar != null)
                                    progressBar.setVisibility(View.GONE);
                                PLog.sendException(new RuntimeException("Errore listener organizer: " + error.toString() + " --- " + error.getMessage()));
                                switchEnable.setChecked(true);
                                pdf.setEnable(true);
                                CommonFunctions.toastForCheckInternetConnection(context);
                            }
                        });
                        pdf.setEnable(false);
                    }
                }
            });
        }

        /**
         * Sends one flag change for a pdf of the current event. The progress overlay is shown
         * first and hidden when the reply is handled, in errorListener, or when sending throws.
         * errorListener serves both as the Volley error callback and as the handler for replies
         * the server refuses, so the caller's undo runs in both cases.
         */
        public void putPdf(int pdfId, int type, int status, Response.ErrorListener errorListener){
            try {
                if(progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);

                // Inserting params in a map
                HashMap<String, String> params = new HashMap<String, String>();
                // The session id, the stored token and the device id identify the organizer. Every
                // value goes as a string, hence the "" + concatenation.
                params.put("uid", "" + PineventApplication.getInstance().getSession().getId());
                params.put("pdf_id", ""+pdfId);
                params.put("eid", ""+event.id);
                params.put("token", PreferencesManager.getSharePreferenceToken(context));
                params.put("action", "put_pdf");
                params.put("udid", PineventApplication.getInstance().getDeviceId_2());
                params.put("type", ""+type);
                params.put("status", ""+status);

                // Handles the server response
                Response.Listener<String> response = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        PLog.d("Response: " + response);
                        // Without the application instance the reply is not parsed, and only the
                        // overlay is hidden.
                        if (PineventApplication.getInstance() != null) {
                            try {
                                JSONObject responseObject = new JSONObject(response);
                                if (responseObject != null) {
                                    JSONObject data = responseObject.getJSONObject("data");
                                    if (data != null) {
                                        int status;
                                        // Status 0 is logged; any other value is a refusal and
                                        // takes the error path, which undoes the tap.
                                        status = data.getInt("status"); // controllo errori
                                        if (status == 0) {
                                            PLog.d("ok");
                                        } else {
                                            errorListener.onErrorResponse(new VolleyError("status " + status));
                                        }
                                    }
                                }

                            } catch (Exception e) {
                                // A reply that is not JSON or lacks a "data" object or an integer
                                // "status" ends up here and takes the error path too.
                                PLog.sendException(e);
                                errorListener.onErrorResponse(new VolleyError(e));
                            }
                        }
                        // Runs on every reply, including after a refusal whose error listener has
                        // already hidden the overlay.
                        if(progressBar != null)
                            progressBar.setVisibility(View.GONE);
                    }
                };

                try {
                    // A throw while starting the request is caught below: the overlay is hidden
                    // and a connection-error toast is shown. errorListener is not called there, so
                    // the caller still sets the model flag to the tapped value.
                    CommonFunctions.getRequest("organizer.php", response, errorListener, params, true, context);
                } catch (Exception e) {
                    if (PLog.isDebuggable()) {
                        e.printStackTrace();
                    } else {
                        Crashlytics.getInstance().core.logException(e);
                    }
                    if(progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    Toast.makeText(context, context.getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();

                }
            } catch (Exception e) {
                // Catches failures while the params are built, such as a missing session. They are
                // only logged, and the overlay shown above is left as it is.
                PLog.sendException(e);
            }
        }

    }
}
