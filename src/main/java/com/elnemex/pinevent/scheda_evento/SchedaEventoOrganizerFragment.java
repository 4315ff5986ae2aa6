/*
 * Organizer tools for an event, each opened from its own button: a broadcast chat, poll
 * management, slide management and photo approval. newInstance hands in the parent card fragment,
 * which supplies the event. onCreateView binds the buttons and listener attaches their actions,
 * but only when that parent is present. Each action logs an analytics event under "Evento" with
 * the event name and then starts its activity.
 */
package com.elnemex.pinevent.scheda_evento;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.elnemex.pinevent.ChatActivity;
import com.elnemex.pinevent.R;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.PLog;

/**
 * gestisco le info dell'evento
 */
public class SchedaEventoOrganizerFragment extends Fragment {
    Button sendBroadcast, slideButton, pollButton, photoApprovButton;
    /**
     * Held only in this field and not in the arguments, so if the system re-creates this fragment
     * it is null and no buttons are wired.
     */
    SchedaEventoFragmentCommon parentFragment;


    /**
     * pb is not stored, and the arguments bundle stays empty.
     */
    public static SchedaEventoOrganizerFragment newInstance(RelativeLayout pb, SchedaEventoFragmentCommon _parentFragment) {
        SchedaEventoOrganizerFragment fragment = new SchedaEventoOrganizerFragment();
        fragment.parentFragment = _parentFragment;
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.scheda_evento_organizer, container, false);
        // Buttons are looked up only when a parent exists; listener checks the same condition, so
        // it never reaches unbound buttons.
        if (parentFragment != null) {
            slideButton = (Button) view.findViewById(R.id.slideButton);
            pollButton = (Button) view.findViewById(R.id.pollButton);
            sendBroadcast = (Button) view.findViewById(R.id.sendBroadcast);
            photoApprovButton = (Button) view.findViewById(R.id.photoApprovazioneButton);
        }
        listener();
        return view;
    }

    private void listener(){
        // Without a parent or an event, no click listener is attached and the buttons do nothing.
        if (parentFragment != null && parentFragment.event != null) {
            sendBroadcast.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonFunctions.analyticsSendEvent("Evento", "Multi chat", parentFragment.event.name, getActivity());
                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    // Opens the chat with userId "-1", broadcast 1 and the event's name and id,
                    // instead of a single user's details.
                    intent.putExtra("userId", "-1");
                    intent.putExtra("username", parentFragment.event.name);
                    intent.putExtra("eid", parentFragment.event.id);
                    intent.putExtra("broadcast", 1);
                    startActivity(intent);
                }
            });

            pollButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonFunctions.analyticsSendEvent("Evento", "Gestione sondaggio", parentFragment.event.name, getActivity());
                    Intent i = new Intent(getContext(), PollOrganization.class);
                    Gson gson = new Gson();
                    // The whole event is sent as a Gson JSON string in the "event" extra, for the
                    // target activity to rebuild.
                    String eventString = gson.toJson(parentFragment.event);
                    i.putExtra("event", eventString);
                    startActivity(i);
                    getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }
            });

            slideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonFunctions.analyticsSendEvent("Evento", "Gestione slide", parentFragment.event.name, getActivity());
                    Intent i = new Intent(getContext(), SlideOrganization.class);
                    Gson gson = new Gson();
                    String eventString = gson.toJson(parentFragment.event);
                    i.putExtra("event", eventString);
                    startActivity(i);
                    getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }
            });

            photoApprovButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommonFunctions.analyticsSendEvent("Evento", "Gestione galleria", parentFragment.event.name, getActivity());
                    Intent intentPhotoGalleryApprov = new Intent(getContext(), ActivityApprovationGallery.class);
                    // Unlike the poll and slide actions, the "event" extra here holds the numeric
                    // id, not JSON.
                    intentPhotoGalleryApprov.putExtra("event", parentFragment.event.id);
                    getActivity().startActivity(intentPhotoGalleryApprov);
                    getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }
            });
        }
    }

    /**
     * Not a Fragment callback, so the host must call it; it delegates to the parent and needs
     * parentFragment to be non-null.
     */
    public void onBackPressed() {
        parentFragment.onBackPressedSuper();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        // Results are only logged here and nothing acts on them.
        super.onActivityResult(requestCode, resultCode, data);
        PLog.d("onActivityResult-  code: " + requestCode);
    }
}
