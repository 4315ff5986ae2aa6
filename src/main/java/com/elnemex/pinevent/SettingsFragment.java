/*
 * Shows and saves the user's notification settings. When the view is built for a logged-in
 * session, six checkboxes are set from the characters of the session's push-channel string and the
 * calendar checkbox is set from a stored preference. Analytics listeners are then attached to
 * them; when there is no logged-in session, a placeholder message replaces the settings panel.
 * Pressing the save button rebuilds the push-channel string from the checkboxes, stores it in the
 * session and sends it with the user id, device id and token in a Volley request. The request's
 * response and error listeners hide the progress overlay and show a toast.
 */
package com.elnemex.pinevent;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elnemex.models.PinEventScreen;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {
    // FRAGMENT DI IMPOSTAZIONI
    Context context;
    /**
     * Bound in onCreateView. checkBoxNotifiche0, checkBox0, checkBox1, checkBox2, checkBox4 and
     * checkBox5 map, in that order, to positions 0 to 5 of the push-channel string, both when
     * loadSettings reads it and when modificaImpostazioni writes it.
     */
    AppCompatCheckBox checkBoxNotifiche0, checkBox0, checkBox1, checkBox2, checkBox3, checkBox4, checkBox5;
    AppCompatCheckBox eventiSulCalCheckbox;
    AppCompatButton cambiaImpostazioni;
    LinearLayout parentView;
    /**
     * Overlay shown while the push-channel request runs; it is hidden again by the catch block in
     * aggiornaPushChannels or by whichever Volley listener is called.
     */
    RelativeLayout progressBar;
    TextView placeholder;

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_view, container, false);

        context = getActivity();
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.SETTINGS);
        PLog.d(context, "push_ch: " + PineventApplication.getInstance().getSession().getPushChannel());


        progressBar = (RelativeLayout) rootView.findViewById(R.id.progress_bar);
        checkBoxNotifiche0 = (AppCompatCheckBox) rootView.findViewById(R.id.checkBoxNotifiche0);
        placeholder = (TextView) rootView.findViewById(R.id.placeholder);
        checkBox0 = (AppCompatCheckBox) rootView.findViewById(R.id.checkBox0);
        checkBox1 = (AppCompatCheckBox) rootView.findViewById(R.id.checkBox1);
        checkBox2 = (AppCompatCheckBox) rootView.findViewById(R.id.checkBox2);
        checkBox3 = (AppCompatCheckBox) rootView.findViewById(R.id.checkBox3);
        checkBox4 = (AppCompatCheckBox) rootView.findViewById(R.id.checkBox4);
        checkBox5 = (AppCompatCheckBox) rootView.findViewById(R.id.checkBox5);
        eventiSulCalCheckbox = (AppCompatCheckBox) rootView.findViewById(R.id.eventi_sul_cal);
        cambiaImpostazioni = (AppCompatButton) rootView.findViewById(R.id.editProfile);
        parentView = (LinearLayout) rootView.findViewById(R.id.parent_view);


        // Only a logged-in session gets its settings loaded and its analytics listeners attached;
        // otherwise the panel is hidden and the placeholder asks the user to log in.
        if (PineventApplication.getInstance().getSession().isLogged()){
            loadSettings(rootView);
            parentView.setVisibility(View.VISIBLE);
            placeholder.setVisibility(View.GONE);
        }
        else{
            placeholder.setVisibility(View.VISIBLE);
            parentView.setVisibility(View.GONE);
            placeholder.setText(getString(R.string.devi_essere_loggato));
        }


        // The host activity must be MainActivity; any other host makes this cast throw
        // ClassCastException.
        MainActivity parent = (MainActivity) context;
        parent.toolbar.setVisibility(View.VISIBLE);
        parent.title.setText(getString(R.string.impostazioni));

        // Salva impostazioni
        cambiaImpostazioni.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modificaImpostazioni();
            }
        });

        return rootView;
    }

    /**
     * A box is checked only when its character is '1'. The length test before each charAt guards
     * against short strings, so "11" checks the first two boxes and clears the other four instead
     * of throwing StringIndexOutOfBoundsException.
     */
    private void loadSettings(View rootView){
        // Notifiche
        if( PineventApplication.getInstance().getSession().getPushChannel().length() > 0 &&
                PineventApplication.getInstance().getSession().getPushChannel().charAt(0) == '1'){
            checkBoxNotifiche0.setChecked(true);
        }
        else{
            checkBoxNotifiche0.setChecked(false);
        }

        // Messaggi
        if( PineventApplication.getInstance().getSession().getPushChannel().length() > 1 &&
                PineventApplication.getInstance().getSession().getPushChannel().charAt(1) == '1'){
            checkBox0.setChecked(true);
        }
        else{
            checkBox0.setChecked(false);
        }

        // Weekly
        if( PineventApplication.getInstance().getSession().getPushChannel().length() > 2 &&
                PineventApplication.getInstance().getSession().getPushChannel().charAt(2) == '1'){
            checkBox1.setChecked(true);
        }
        else{
            checkBox1.setChecked(false);
        }

        // Daily
        if( PineventApplication.getInstance().getSession().getPushChannel().length() > 3 &&
                PineventApplication.getInstance().getSession().getPushChannel().charAt(3) == '1'){
            checkBox2.setChecked(true);
        }
        else{
            checkBox2.setChecked(false);
        }

        // Checkin
        if( PineventApplication.getInstance().getSession().getPushChannel().length() > 4 &&
                PineventApplication.getInstance().getSession().getPushChannel().charAt(4) == '1'){
            checkBox4.setChecked(true);
        }
        else{
            checkBox4.setChecked(false);
        }

        // Profilo
        PLog.d("lungh: " + PineventApplication.getInstance().getSession().getPushChannel().length());
        if( PineventApplication.getInstance().getSession().getPushChannel().length() > 5 &&
                PineventApplication.getInstance().getSession().getPushChannel().charAt(5) == '1'){
            checkBox5.setChecked(true);
        }
        else{
            checkBox5.setChecked(false);
        }

        // Eventi su calendario personale
        if (PreferencesManager.getEventiSulCal(context) == 1) {
            ((AppCompatCheckBox) rootView.findViewById(R.id.eventi_sul_cal)).setChecked(true);
        } else {
            ((AppCompatCheckBox) rootView.findViewById(R.id.eventi_sul_cal)).setChecked(false);
        }

        // Traccia le checkbox
        ((AppCompatCheckBox) rootView.findViewById(R.id.checkBoxNotifiche0)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // These listeners are attached only after every box has its initial state, so the
            // setChecked calls above send no analytics events; from here on, each toggle by the
            // user sends an On or Off event.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    CommonFunctions.analyticsSendEvent("Utente", "Notifica di tipo 0", "On", context);
                } else {
                    CommonFunctions.analyticsSendEvent("Utente", "Notifica di tipo 0", "Off", context);
                }
            }
        });

        ((AppCompatCheckBox) rootView.findViewById(R.id.checkBox0)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    CommonFunctions.analyticsSendEvent("Utente", "Notifica Messaggi", "On", context);
                } else {
                    CommonFunctions.analyticsSendEvent("Utente", "Notifica Messaggi", "Off", context);
                }
            }
        });

        ((AppCompatCheckBox) rootView.findViewById(R.id.checkBox1)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    CommonFunctions.analyticsSendEvent("Utente", "Notifica Settimanale", "On", context);
                } else {
                    CommonFunctions.analyticsSendEvent("Utente", "Notifica Settimanale", "Off", context);
                }
            }
        });

        ((AppCompatCheckBox) rootView.findViewById(R.id.checkBox2)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    CommonFunctions.analyticsSendEvent("Utente", "Notifica Giornaliera", "On", context);
                } else {
                    CommonFunctions.analyticsSendEvent("Utente", "Notifica Giornaliera", "Off", context);
                }
            }
        });

        ((AppCompatCheckBox) rootView.findViewById(R.id.checkBox4)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    CommonFunctions.analyticsSendEvent("Utente", "Notifica Checkin", "On", context);
                } else {
                    CommonFunctions.analyticsSendEvent("Utente", "Notifica Checkin", "Off", context);
                }
            }
        });

        ((AppCompatCheckBox) rootView.findViewById(R.id.checkBox5)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    CommonFunctions.analyticsSendEvent("Utente", "Notifica Profilo", "On", context);
                } else {
                    CommonFunctions.analyticsSendEvent("Utente", "Notifica Profilo", "Off", context);
                }
            }
        });

        ((AppCompatCheckBox) rootView.findViewById(R.id.eventi_sul_cal)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Toggling this box only records analytics; the calendar preference itself is written
            // only when the settings are saved.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    CommonFunctions.analyticsSendEvent("Utente", "Aggiungi Evento sul calendario utente", "On", context);
                } else {
                    CommonFunctions.analyticsSendEvent("Utente", "Aggiungi Evento sul calendario utente", "Off", context);
                }
            }
        });
    }

    /**
     * Creates the fragment and stores i in its arguments bundle.
     */
    public static Fragment newInstance(int i) {
        Fragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt("", i);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records the screen again on every resume, because onCreateView runs only when the view
        // is built.
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.SETTINGS);
    }

    /**
     * Each flag starts at 1 and drops to 0 when its box is unchecked, so the six digits follow the
     * boxes in the same order that loadSettings reads them.
     */
    public void modificaImpostazioni() {

        // Traccio l'evento relativo alla modifica delle impostazioni
        CommonFunctions.analyticsSendEvent("Utente", "Salva impostazioni di notifica", null, context);

        int d0=1, d1=1, d2=1, d3=1, d4=1, d5=1, eventiCal=0;
        if (checkBoxNotifiche0.isChecked() == false) {
            d0 = 0;
        }
        if (checkBox0.isChecked() == false) {
            d1 = 0;
        }
        if (checkBox1.isChecked() == false) {
            d2 = 0;
        }
        if (checkBox2.isChecked() == false) {
            d3 = 0;
        }
        if (checkBox4.isChecked() == false) {
            d4 = 0;
        }
        if (checkBox5.isChecked() == false) {
            d5 = 0;
        }
        if (eventiSulCalCheckbox.isChecked() == false) {
            eventiCal = 0;
        } else eventiCal = 1;

        // The calendar choice is stored only in local preferences; it is not part of the request
        // sent below.
        PreferencesManager.setEventiSulCal(context, eventiCal);

        // The six digits are followed by ten '1' characters, giving a 16-character string. For
        // example, boxes on, off, on, on, off, on give "101101" + "1111111111" =
        // "1011011111111111". The session must be updated first, because aggiornaPushChannels
        // reads the channels value from it.
        PineventApplication.getInstance().getSession().setPushChannel("" + d0 + d1 + d2 + d3 + d4 + d5+"1111111111");
        // Aggiorno le notifiche
        aggiornaPushChannels();
    }

    /**
     * Sends the session's current push-channel string to the server. Only an exception thrown
     * while building or queuing the request is caught here; the reply and any network error arrive
     * later in the two listeners below, and each of them hides the progress overlay.
     */
    public void aggiornaPushChannels() {
        progressBar.setVisibility(View.VISIBLE);

        String url = "push_channels.php";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", "" + PineventApplication.getInstance().getSession().getId());
		params.put("udid", PineventApplication.getInstance().getDeviceId_2());
        params.put("channels", PineventApplication.getInstance().getSession().getPushChannel());

        // aggiungo il token
        params.put("token", PreferencesManager.getSharePreferenceToken(context));

        try {
            CommonFunctions.getRequest(url, responseListenerPushChannels, errorListenerPushChannels, params, true, context);
        } catch (Exception e) {
            // On a synchronous failure the overlay is hidden and a Snackbar, anchored to the
            // settings panel, reports a connection error.
            PLog.sendException(e);
            progressBar.setVisibility(View.GONE);
            Snackbar.make(parentView, getString(R.string.errore_connessione), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * An "error" of 0 shows the success toast. A value of -1 shows the error text followed by the
     * server's "message"; for example, {"error":-1,"message":"x"} shows the error string then x.
     * Any other code, a missing or non-integer field (JSONException), or a body that JSONParser
     * cannot turn into an object (null) shows the not-saved toast.
     */
    Response.Listener<String> responseListenerPushChannels = new Response.Listener<String>() {
        @Override
        public void onResponse(String s) {
            // Hidden first, so every outcome below leaves the overlay closed.
            progressBar.setVisibility(View.GONE);

            PLog.d(context, "MyUpdateResponse: " + s);

            // tramite la funzione getObject passo alla classe JSONObject l'oggetto contenuto nella stringa 
            JSONObject jobj = JSONParser.getObject(s);

            if (jobj != null) {
                int error = 0;
                String message = "";
                try {
                    error = jobj.getInt("error");
                    // Aggiornate correttamente le impostazioni
                    if (error == 0) {
                        Toast.makeText(context, context.getString(R.string.modifica_fatta), Toast.LENGTH_SHORT).show();
                    } else if (error == -1) {
                        message = jobj.getString("message");
                        Toast.makeText(context, context.getString(R.string.errore) + message, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, context.getString(R.string.modifica_non_fatta), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, context.getString(R.string.modifica_non_fatta), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, context.getString(R.string.modifica_non_fatta), Toast.LENGTH_SHORT).show();
            }

        }
    };
    /**
     * Handles failures at the network level: hides the overlay, reports the Volley error's text
     * and message as an exception, and shows the not-saved toast. Nothing here changes the
     * push-channel value that was stored in the session before the request.
     */
    Response.ErrorListener errorListenerPushChannels = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            progressBar.setVisibility(View.GONE);
            PLog.sendException(new RuntimeException("Errore listener push channels: " + volleyError.toString() + " --- " + volleyError.getMessage()));
            Toast.makeText(context, context.getString(R.string.modifica_non_fatta), Toast.LENGTH_SHORT).show();
        }
    };
}
