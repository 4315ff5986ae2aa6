/*
 * Lists an event's participants in a RecyclerView with a text filter, and masks their details
 * behind a blurred image when no session is logged in. Counting, binding and filtering all use the
 * list held by the Event passed in: the adapter reads it and the filter replaces it. Binding fills
 * name, company, role, a profile picture and at most one check-in or social badge; without a
 * session it swaps the row for a blur and, the first time across all instances, prompts for login.
 * Tapping a row opens ProfiloPartecipante with the user serialized as JSON.
 */
package com.elnemex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.elnemex.models.Event;
import com.elnemex.models.PinEventUser;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.scheda_evento.ProfiloPartecipante;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.Constants;
import com.elnemex.utility.PLog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Filterable adapter over event.getListaPartecipanti(). Each instance keeps its own event and
 * activity; conta is static, so every instance shares it.
 */
public class PartecipantListAdapter extends RecyclerView.Adapter<PartecipantListAdapter.ListItemViewHolder> implements Filterable {
    Event event;
    Activity activity;
    /**
     * Full participant list, captured at the first filtering, so later searches run over every
     * participant and not over the filtered list that publishResults stores back into the event.
     */
    private List<PinEventUser> orig;
    /**
     * Binding shows the login prompt only while this is 0 and then raises it.
     */
    static int conta = 0;

    public PartecipantListAdapter(Activity c, Event event) {
        this.event = event;
        activity = c;

    }


    /**
     * Each call builds a new Filter; under Android's Filter contract, performFiltering runs on a
     * worker thread and publishResults runs on the main thread.
     */
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                PLog.d(activity, "performFiltering");

                /**
                 * In questo ritorna i filtri
                 */
                FilterResults oReturn = new FilterResults();
                ArrayList<PinEventUser> results = new ArrayList<PinEventUser>();
                // Captured here rather than in the constructor, so the snapshot holds the list as
                // it was at the first search.
                if (orig == null)
                    orig = event.getListaPartecipanti();
                // A participant matches when any of name, surname, company or role, lowercased,
                // contains the constraint text as it was typed; for example, constraint "des"
                // matches role "Designer". With a null constraint, values stays unset.
                if (constraint != null) {

                    if ((orig != null) && orig.size() > 0) {
                        for (final PinEventUser g : orig) {
                            PLog.d(activity, "nome: " + g.name + ", constraint: " + constraint);
                            if (g.name.toLowerCase().contains(constraint.toString()) || g.surname.toLowerCase().contains(constraint.toString())|| g.company.toLowerCase().contains(constraint.toString())|| g.role.toLowerCase().contains(constraint.toString())) {
                                results.add(g);
                                PLog.d(activity, "aggiungo: " + g.name);
                            }
                        }
                    }
                    oReturn.values = results;
                }
                return oReturn;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the event's own list with the matches, so getItemCount and
                // onBindViewHolder show only those until the next filtering.
                event.setListaPartecipanti((ArrayList<PinEventUser>) results.values);
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.partecipant_list_item, null);

        return new ListItemViewHolder(view, parent.getContext());
    }

    @Override
    public void onBindViewHolder(ListItemViewHolder holder, int position) {
        PinEventUser user = event.getListaPartecipanti().get(position);
        holder.bindListItemViewHolder(user, position);

    }

    @Override
    public int getItemCount() {
        return event.getListaPartecipanti().size();
    }

    public class ListItemViewHolder extends RecyclerView.ViewHolder {
        TextView row1, row2,row3;
        CircleImageView pic;
        CircleImageView userSocial;
        RelativeLayout layoutView;
        RelativeLayout layoutViewBlur;
        ImageView blurImage;
        Context context;
        AsyncTask task;

        public ListItemViewHolder(View rowView, Context context) {
            super(rowView);
            row1 = (TextView) rowView.findViewById(R.id.user_row1);
            row2 = (TextView) rowView.findViewById(R.id.user_row2);
            row3 = (TextView) rowView.findViewById(R.id.user_row3);
            pic = (CircleImageView) rowView.findViewById(R.id.user_pic);
            userSocial = (CircleImageView) rowView.findViewById(R.id.user_social);
            blurImage = (ImageView) rowView.findViewById(R.id.imagePartecipant);
            layoutView = (RelativeLayout) rowView.findViewById(R.id.user_front);
            layoutViewBlur = (RelativeLayout) rowView.findViewById(R.id.user_front_blur);
            this.context = context;
        }

        /**
         * Fills one row for user u and sets its click handler; whether the row is masked depends
         * on the session, not on u.
         */
        public void bindListItemViewHolder(final PinEventUser u, int position) {
            // set data

            PLog.d(context, "bind ");

            if (u != null) {
                row1.setText(u.name+"\n"+u.surname);
                row2.setText(u.company);
                row2.setVisibility(View.VISIBLE);
                row3.setText(u.role);
                row3.setVisibility(View.VISIBLE);
                // The placeholder goes in first, so a recycled row does not show the previous
                // user's picture while the new one loads.
                pic.setImageResource(R.drawable.placeholder);
                if (pic != null) {
                    // Only URLs longer than 10 characters are loaded. The image is cached on disk
                    // but not in memory, and the placeholder appears when loading fails or the URI
                    // is empty.
                    if (u.pic != null && u.pic.length() > 10) {
                        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                                .imageScaleType(ImageScaleType.EXACTLY)
                                .showImageOnFail(R.drawable.placeholder)
                                .showImageForEmptyUri(R.drawable.placeholder)
                                .cacheInMemory(false)
                                .cacheOnDisk(true)
                                .build();

                        ImageLoader.getInstance().displayImage(u.pic, pic, defaultOptions);
                    } else {
                        // A load still pending for this reused row's previous user must not land here.
                        ImageLoader.getInstance().cancelDisplayTask(pic);
                        pic.setImageResource(R.drawable.placeholder);
                    }
                    PLog.d(context, "url imageView: " + u.pic);
                } else {
                    PLog.d(context, "imageView null");
                }
                PLog.d(context, "nome: " + u.name+" "+u.surname);
                PLog.d(context, "fbid: " + u.fbid);
                PLog.d(context, "lkurl: " + u.lkurl);

                userSocial.setVisibility(View.VISIBLE);

                // At most one badge, in this priority: check-in, then LinkedIn, Twitter, Facebook,
                // where each link counts only if it is longer than one character. For example, a
                // checked user who has a LinkedIn URL shows the check-in badge; a user with none
                // of these has the badge GONE.
                if(u.checked) {
                    userSocial.setImageResource(R.drawable.btn_checkin_active);
                } else if(u.lkurl != null && u.lkurl.length()>1) {
                    userSocial.setImageResource(R.drawable.user_linkedin_bluewhite);
                } else if(u.twurl != null && u.twurl.length()>1) {
                    userSocial.setImageResource(R.drawable.user_twitter_bluewhite);
                } else if(u.fbid != null && u.fbid.length()>1) {
                    userSocial.setImageResource(R.drawable.user_facebook_bluewhite);
                } else {
                    userSocial.setVisibility(View.GONE);
                }
            } else {
                PLog.d(context, "user null");
                row1.setText("");
                row2.setText("");
                row3.setText("");
                pic.setImageResource(R.drawable.placeholder);
                PLog.d(context, "u=null");
            }

            // Without a session the row's details are masked, and a tap on the mask asks the user
            // to log in.
            if (!PineventApplication.getInstance().getSession().isLogged()) {


                try {
                    // The blurred bitmap is built once from layoutView, after it was filled above,
                    // and cached on the user object, so later binds of the same user reuse it.
                    if (u.blurImage==null)
                        u.blurImage= CommonFunctions.setBlurImage(layoutView,activity);

                    blurImage.setImageBitmap(u.blurImage);

                    blurImage.setVisibility(View.VISIBLE);
                    layoutView.setVisibility(View.GONE);

                    // The blurred image wraps its bitmap's width and fills the row's height.
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    blurImage.setLayoutParams(lp);
                    blurImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // In single-event mode the context is cast to MainActivity to use its
                            // own prompt; in other modes the prompt comes from
                            // CommonFunctionsEvent.
                            if (PineventApplication.getInstance().getSingleMultiEvents()== Constants.singleMultiEvents.SINGLE_EVENTS)
                                ((MainActivity) context).invitoALoginSuLinkedin(context, context.getString(R.string.vuoi_fare_login));
                            else
                                CommonFunctionsEvent.invitoALoginSuLinkedin(context, context.getString(R.string.vuoi_fare_login));
                        }
                    });

                } catch (Exception e) {
                    // If building or showing the blur throws, the failure is reported through
                    // PLog.sendException; the name is faded and the layoutViewBlur overlay, with
                    // the same login click, is shown instead.
                    PLog.sendException(new RuntimeException("Non supporto renderscript, situazione gestita "+e.getMessage()));

                    row1.setAlpha(0.1f);
                    layoutViewBlur.setVisibility(View.VISIBLE);
                    layoutViewBlur.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (PineventApplication.getInstance().getSingleMultiEvents()== Constants.singleMultiEvents.SINGLE_EVENTS)
                                ((MainActivity) context).invitoALoginSuLinkedin(context, context.getString(R.string.vuoi_fare_login));
                            else
                                CommonFunctionsEvent.invitoALoginSuLinkedin(context, context.getString(R.string.vuoi_fare_login));
                        }
                    });
                }
                // Only the first masked bind, across every instance, opens the login prompt by
                // itself; later binds skip it.
                if (conta == 0) {
                    if (PineventApplication.getInstance().getSingleMultiEvents()== Constants.singleMultiEvents.SINGLE_EVENTS)
                        ((MainActivity) context).invitoALoginSuLinkedin(context, context.getString(R.string.vuoi_fare_login));
                    else
                        CommonFunctionsEvent.invitoALoginSuLinkedin(context, context.getString(R.string.vuoi_fare_login));
                    conta++;
                }
            } else {

                // Logged in: the plain row is shown and both masks are hidden, undoing what an
                // earlier masked bind may have set on this recycled row.
                blurImage.setVisibility(View.GONE);
                layoutView.setVisibility(View.VISIBLE);
                layoutViewBlur.setVisibility(View.GONE);
            }

            // The profile screen receives the whole user as Gson JSON under "user", plus the event
            // id and the viewer's check-in flag when event is not null.
            layoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ProfiloPartecipante.class);
                    Gson gson = new Gson();
                    String jsonString = gson.toJson(u);
                    intent.putExtra("user", jsonString);
                    if(event!=null){
                        intent.putExtra("event_id", event.id);
                        intent.putExtra("io_checked", event.checked);
                    }
                    context.startActivity(intent);
                    activity.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }
            });
        }


    }


}
