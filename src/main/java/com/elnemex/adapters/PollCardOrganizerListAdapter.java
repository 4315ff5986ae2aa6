/*
 * Lists the poll questions of an event to an organizer in a RecyclerView, one row per Question
 * with its type label, its description and two switches: show results and publish. Rows and count
 * come from the static PollOrganization.questionsList; the event is used only for its name in
 * analytics and its id in requests. A tap sets the question's hide or disabled value at once and
 * sends a put_poll request to organizer.php through putPoll. A status of 0 in the reply calls
 * instantPooling on the PollOrganization activity, and any failure or other status runs the error
 * listener, which restores both the switch and the value. The switches are the inverse of the
 * stored values: checked means 0.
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
import com.elnemex.models.Question;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.scheda_evento.PollOrganization;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import java.util.HashMap;

import org.json.JSONObject;

public class PollCardOrganizerListAdapter extends RecyclerView.Adapter<PollCardOrganizerListAdapter.ListItemViewHolder> {

    /**
     * Static so that the static holder can read it; every new adapter sets it again for all
     * holders.
     */
    static Event event;
    static Activity activity;
    PollOrganization pollActivity;
    /**
     * Static reference to the activity that the holder calls after the server accepts a change.
     */
    static PollOrganization activityPoll;
    /**
     * Overlay shown during a request; it may be null, and every use checks for that first.
     */
    static RelativeLayout progressBar;

    public PollCardOrganizerListAdapter(PollOrganization pollOrganization, Event event, RelativeLayout progressBar) {
        this.event = event;
        this.activity = pollOrganization;
        this.activityPoll = pollOrganization;
        this.pollActivity = pollOrganization;
        this.progressBar = progressBar;
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.organizer_poll_list_item, null);

        return new ListItemViewHolder(view, parent.getContext());
    }

    @Override
    public void onBindViewHolder(ListItemViewHolder viewHolder, int i) {
        // Reads the shared static question list rather than the event, so whatever owns that list
        // must notify the adapter when it changes.
        Question question = PollOrganization.questionsList.get(i);
        viewHolder.bindListItemViewHolder(question);
    }

    @Override
    public int getItemCount() {
        return PollOrganization.questionsList.size();
    }

    /**
     * Static nested class reused across rows as the list scrolls; it reaches event, activityPoll
     * and progressBar only through the adapter's static fields.
     */
    public static class ListItemViewHolder extends RecyclerView.ViewHolder {
        TextView row0;
        TextView row1;
        TextView row2;
        TextView row3;
        RelativeLayout layoutView;

        Switch switchPublish, switchShowResults;

        /**
         * Values of the put_poll type parameter: 1 changes the hide value and 2 the disabled
         * value. The status parameter carries the new stored value itself.
         */
        final int HIDE = 1;
        final int DISABLED = 2;

        Context context;

        public ListItemViewHolder(View view, Context context) {
            super(view);
            row0 = (TextView) view.findViewById(R.id.row0);
            row1 = (TextView) view.findViewById(R.id.row1);
            row2 = (TextView) view.findViewById(R.id.row2);
            row3 = (TextView) view.findViewById(R.id.row3);
            layoutView = (RelativeLayout) view.findViewById(R.id.user_front);

            switchPublish = (Switch) view.findViewById(R.id.switch_publish);
            switchShowResults = (Switch) view.findViewById(R.id.switch_show_results);

            this.context = context;
        }

        /**
         * With a null question nothing is set, so the recycled row keeps its previous content and
         * listeners.
         */
        public void bindListItemViewHolder(Question question) {
            PLog.d("bind ");

            PLog.d("pdf "+question);
            if (question != null) {
                // Type 1 gets the open-answer label; every other type value gets the
                // multiple-choice label.
                if(question.getType()==1) {
                    row0.setText(context.getString(R.string.type_question_open_answer));
                } else {
                    row0.setText(context.getString(R.string.type_question_multiple_choose));
                }
                row1.setText(question.getDescription());
                // Cleared on every bind, so a recycled row never shows text from another question
                // here.
                row2.setText("");

                // Inverted mapping: hide 0 means results are shown, so the switch is checked; any
                // non-zero value unchecks it. setChecked does not fire the click listeners
                // attached later.
                if (question.getHide()==0) {
                    switchShowResults.setChecked(true);
                } else {
                    switchShowResults.setChecked(false);
                }

                // Same inversion: disabled 0 means published, and any non-zero value shows the
                // switch off.
                if (question.getDisabled()==0){
                    switchPublish.setChecked(true);
                } else {
                    switchPublish.setChecked(false);
                }

                // Reattached on every bind, so the handlers close over the question now shown by
                // this holder.
                listener(question);
            }
        }

        /**
         * A checked switch sends status 0 and an unchecked one sends 1, the reverse of the switch
         * state. For example, checking show results sends type 1 and status 0 and sets hide to 0;
         * if the reply does not carry status 0, the switch is unchecked and hide goes back to 1.
         */
        private void listener(final Question question) {
            switchShowResults.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonFunctions.analyticsSendEvent("Organizzatore", "Switch sondaggio risultati", event.name, context);
                    if (switchShowResults.isChecked()) {
                        PLog.d("checked");

                        putPoll(question.getQuestion_id(), HIDE, 0, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if(progressBar != null)
                                    progressBar.setVisibility(View.GONE);
                                PLog.sendException(new RuntimeException("Errore listener organizer: " + error.toString() + " --- " + error.getMessage()));
                                // On a network error or a refusal the switch and the model value
                                // set below return to their previous state.
                                switchShowResults.setChecked(false);
                                question.setHide(1);
                                CommonFunctions.toastForCheckInternetConnection(context);
                            }
                        });
                        question.setHide(0);
                    } else {
                        PLog.d("unchecked");

                        putPoll(question.getQuestion_id(), HIDE, 1, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if(progressBar != null)
                                    progressBar.setVisibility(View.GONE);
                                PLog.sendException(new RuntimeException("Errore listener organizer: " + error.toString() + " --- " + error.getMessage()));
                                switchShowResults.setChecked(true);
                                question.setHide(0);
                                CommonFunctions.toastForCheckInternetConnection(context);
                            }
                        });
                        question.setHide(1);
                    }
                }
            });

            // Same pattern as show results, with type DISABLED and the disabled value.
            switchPublish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonFunctions.analyticsSendEvent("Organizzatore", "Switch sondaggio pubblica", event.name, context);

                    if (switchPublish.isChecked()) {
                        PLog.d("checked");
                        putPoll(question.getQuestion_id(), DISABLED, 0, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if(progressBar != null)
                                    progressBar.setVisibility(View.GONE);
                                PLog.sendException(new RuntimeException("Errore listener organizer: " + error.toString() + " --- " + error.getMessage()));
                                switchPublish.setChecked(false);
                                question.setDisabled(1);
                                CommonFunctions.toastForCheckInternetConnection(context);
                            }
                        });
                        question.setDisabled(0);
                    } else {
                        PLog.d("unchecked");
                        putPoll(question.getQuestion_id(), DISABLED, 1, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if(progressBar != null)
                                    progressBar.setVisibility(View.GONE);
                                PLog.sendException(new RuntimeException("Errore listener organizer: " + error.toString() + " --- " + error.getMessage()));
                                switchPublish.setChecked(true);
                                question.setDisabled(0);
                                CommonFunctions.toastForCheckInternetConnection(context);
                            }
                        });
                        question.setDisabled(1);
                    }
                }
            });
        }

        /**
         * Sends one change for a question of the current event. The overlay is shown first and
         * hidden when the reply is handled, in errorListener, or when sending throws.
         * errorListener also handles replies with a non-zero status, so the caller's undo runs for
         * refusals as well as network errors.
         */
        public void putPoll(int questionId, int type, int status, Response.ErrorListener errorListener){
            try {
                if(progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);

                // Inserting params in a map
                HashMap<String, String> params = new HashMap<String, String>();
                // The session id, the stored token and the device id identify the organizer; every
                // value is sent as a string.
                params.put("uid", "" + PineventApplication.getInstance().getSession().getId());
                params.put("question_id", ""+questionId);
                params.put("eid", ""+event.id);
                params.put("token", PreferencesManager.getSharePreferenceToken(context));
                params.put("action", "put_poll");
                params.put("udid", PineventApplication.getInstance().getDeviceId_2());
                params.put("type", ""+type);
                params.put("status", ""+status);

                // Handles the server response
                Response.Listener<String> response = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        PLog.d("Response: " + response);
                        // Without the application instance the reply is not parsed and only the
                        // overlay is hidden.
                        if (PineventApplication.getInstance() != null) {
                            try {
                                JSONObject responseObject = new JSONObject(response);
                                if (responseObject != null) {
                                    JSONObject data = responseObject.getJSONObject("data");
                                    if (data != null) {
                                        int status;
                                        status = data.getInt("status"); // controllo errori
                                        // Only status 0 triggers instantPooling on the activity;
                                        // any other status is a refusal and takes the error
                                        // path, which undoes the tap.
                                        if (status == 0) {
                                            PLog.d("ok");
                                            activityPoll.instantPooling();
                                        } else {
                                            errorListener.onErrorResponse(new VolleyError("status " + status));
                                        }
                                    }
                                }

                            } catch (Exception e) {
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
                    // If starting the request throws, the overlay is hidden and a toast shown, but
                    // errorListener is not called, so the caller's new value stays in the model.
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
                // Catches failures while the params are built, such as a missing session; they are
                // only logged.
                PLog.sendException(e);
            }
        }

    }
}
