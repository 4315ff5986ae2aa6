/*
 * Shows an event's speakers in a RecyclerView, each row with name, company, role, a remote photo
 * and one social or check-in icon, and opens a profile screen on tap. onBindViewHolder takes the
 * speaker at the position from the event and hands it to the holder's bind method, which also
 * chooses between the normal row and a blurred, login-prompting row based on the session. The
 * filter keeps a snapshot of the first list it sees and publishes matches back onto the event, so
 * the event's list is the state that filtering and binding share. A static counter limits the
 * automatic login prompt to the first blurred bind across all instances.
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
import com.elnemex.components.BlockAlert;
import com.elnemex.components.BlockItem;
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
 * RecyclerView adapter over the event's speaker list. It always reads event.getListaRelatori(), so
 * filtering works by replacing that list on the event. Each instance keeps its own event and
 * activity.
 */
public class RelatorsListAdapter extends RecyclerView.Adapter<RelatorsListAdapter.ListItemViewHolder> implements Filterable {
    Event event;
    Activity activity;
    /**
     * Snapshot of the unfiltered speaker list, taken on the first filtering pass. Later passes
     * search this snapshot rather than the already filtered list on the event, so widening a query
     * brings rows back.
     */
    private List<PinEventUser> orig;
    /**
     * Static, so it is shared by every adapter instance. Once a blurred row has shown the login
     * prompt it becomes 1, and no later bind in any instance prompts again on its own.
     */
    static int conta = 0;

    public RelatorsListAdapter(Activity context, Event ev) {
        event = ev;
        activity = context;
    }

    @Override
    public Filter getFilter() {

        Filter filter = new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Replacing the event's list is what changes the rows, because getItemCount and
                // onBindViewHolder read event.getListaRelatori() on every call.
                event.setListaRelatori((ArrayList<PinEventUser>) results.values); // Holds the results of a filtering operation in values
                RelatorsListAdapter.this.notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                PLog.d(activity, "performFiltering");
                FilterResults oReturn = new FilterResults();
                ArrayList<PinEventUser> results = new ArrayList<PinEventUser>();
                // The snapshot is taken only while orig is null, which is before any filtered
                // results have been written onto the event.
                if (orig == null)
                    orig = event.getListaRelatori();
                if (constraint != null) {
                    if (orig != null && orig.size() > 0) {
                        for (PinEventUser g : orig) {
                            PLog.d(activity, "nome: " + g.name + ", constraint: " + constraint);
                            // A speaker matches when the constraint occurs in the lowercased name,
                            // surname, company or role. For example, the constraint "bian" keeps a
                            // speaker whose surname is "Bianchi", through surname.toLowerCase()
                            // giving "bianchi".
                            if (g.name.toLowerCase().contains(constraint.toString()) || g.surname.toLowerCase().contains(constraint.toString()) || g.company.toLowerCase().contains(constraint.toString()) || g.role.toLowerCase().contains(constraint.toString())) {
                                results.add(g);
                                PLog.d(activity, "aggiungo: " + g.name);
                            }
                        }
                    }
                    oReturn.values = results;
                }
                return oReturn;
            }
        };

        return filter;
    }

    /**
     * This is an inner class, so it can read the adapter's event and activity fields. Its context
     * is the RecyclerView's context, and in single-event mode it is cast to MainActivity.
     */
    public class ListItemViewHolder extends RecyclerView.ViewHolder {
        TextView row1, row2, row3;
        CircleImageView pic;
        CircleImageView userSocial;
        AsyncTask task;
        ImageView blurImage;
        Context context;
        RelativeLayout layoutView;
        RelativeLayout layoutViewBlur;

        public ListItemViewHolder(View v, Context c) {
            super(v);

            row1 = (TextView) v.findViewById(R.id.user_row1);
            row2 = (TextView) v.findViewById(R.id.user_row2);
            row3 = (TextView) v.findViewById(R.id.user_row3);
            pic = (CircleImageView) v.findViewById(R.id.user_pic);
            userSocial = (CircleImageView) v.findViewById(R.id.user_social);
            blurImage = (ImageView) v.findViewById(R.id.imagePartecipant);
            layoutView = (RelativeLayout) v.findViewById(R.id.user_front);
            layoutViewBlur = (RelativeLayout) v.findViewById(R.id.user_front_blur);
            this.context = c;
        }

        /**
         * Fills the row for one speaker, then covers it with a blurred copy when nobody is logged
         * in, and finally attaches the tap that opens the speaker's profile.
         */
        public void bindListItemViewHolder(final PinEventUser user, int position) {
            PLog.d(context, "bind ");

            if (user != null) {
                row1.setText(user.name + "\n" + user.surname);
                row2.setText(user.company);
                row2.setVisibility(View.VISIBLE);
                row3.setText(user.role);
                row3.setVisibility(View.VISIBLE);
                pic.setImageResource(R.drawable.placeholder);

                if (pic != null) {
                    // Only a pic string longer than 10 characters is treated as an image address.
                    // Such images are cached on disk but not in memory.
                    if (user.pic != null && user.pic.length() > 10) {
                        DisplayImageOptions	defaultOptions = new DisplayImageOptions.Builder()
                                .imageScaleType(ImageScaleType.EXACTLY)
                                .showImageOnFail(R.drawable.placeholder)
                                .showImageForEmptyUri(R.drawable.placeholder)
                                .cacheInMemory(false)
                                .cacheOnDisk(true)
                                .build();
                        ImageLoader.getInstance().displayImage(user.pic, pic, defaultOptions);

                    } else {
                        // A load still pending for this reused row's previous user must not land here.
                        ImageLoader.getInstance().cancelDisplayTask(pic);
                        pic.setImageResource(R.drawable.placeholder);
                    }
                    PLog.d(context, "url imageView: " + user.pic);
                } else {
                    PLog.d(context, "imageView null");
                }
                PLog.d(context, "nome: " + user.name + " " + user.surname);
                PLog.d(context, "fbid: " + user.fbid);
                PLog.d(context, "lkurl: " + user.lkurl);

                // Only one icon is shown, in priority order check-in, LinkedIn, Twitter, Facebook,
                // and a URL or id needs at least 2 characters to count. For example, a speaker who
                // is not checked and has both lkurl and fbid set gets the LinkedIn icon.
                userSocial.setVisibility(View.VISIBLE);
                if (user.checked) {
                    userSocial.setImageResource(R.drawable.btn_checkin_active);
                } else if (user.lkurl != null && user.lkurl.length() > 1) {
                    userSocial.setImageResource(R.drawable.user_linkedin_bluewhite);
                } else if (user.twurl != null && user.twurl.length() > 1) {
                    userSocial.setImageResource(R.drawable.user_twitter_bluewhite);
                } else if (user.fbid != null && user.fbid.length() > 1) {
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

            // Logged-out users see a blurred bitmap in place of the real row, and tapping it asks
            // them to log in.
            if (!PineventApplication.getInstance().getSession().isLogged()) {
                try {
                    // The blurred bitmap is rendered from layoutView once and stored on the user
                    // object, so rebinding the same speaker reuses it instead of blurring again.
                    if (user.blurImage == null ) {
                        user.blurImage = CommonFunctions.setBlurImage(layoutView, activity);
                    }
                    blurImage.setImageBitmap(user.blurImage);

                    blurImage.setVisibility(View.VISIBLE);
                    layoutView.setVisibility(View.GONE);
                    blurImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    blurImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.SINGLE_EVENTS) {
                                ((MainActivity) context).invitoALoginSuLinkedin(context, context.getString(R.string.vuoi_fare_login));
                            } else {
                                CommonFunctionsEvent.invitoALoginSuLinkedin(context, context.getString(R.string.vuoi_fare_login));
                            }
                        }
                    });
                } catch (Exception e) {
                    // If blurring throws, the exception is reported and the row falls back to a
                    // faded first line under the layoutViewBlur overlay. The overlay carries the
                    // same login prompt on tap.
                    PLog.sendException(new RuntimeException("Non supporto renderscript, situazione gestita " + e.getMessage()));
                    row1.setAlpha(0.1f);
                    layoutViewBlur.setVisibility(View.VISIBLE);
                    layoutViewBlur.setOnClickListener(new View.OnClickListener() {

                                                        @Override
                                                        public void onClick(View view) {
                                                            if (PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.SINGLE_EVENTS) {
                                                                ((MainActivity) context).invitoALoginSuLinkedin(context, context.getString(R.string.vuoi_fare_login));
                                                            } else {
                                                                CommonFunctionsEvent.invitoALoginSuLinkedin(context, context.getString(R.string.vuoi_fare_login));
                                                            }
                                                        }
                                                    }
                    );
                }
                // Apart from the tap handlers, the first blurred bind opens the login prompt by
                // itself.
                if (conta == 0) {
                    if (PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.SINGLE_EVENTS) {
                        ((MainActivity) context).invitoALoginSuLinkedin(context, context.getString(R.string.vuoi_fare_login));
                    } else {
                        CommonFunctionsEvent.invitoALoginSuLinkedin(context, context.getString(R.string.vuoi_fare_login));
                    }
                    conta++;
                }

            } else {
                // The holder may have been blurred on an earlier bind, so a logged-in bind hides
                // the blur image and the overlay and shows the real row again.
                blurImage.setVisibility(View.GONE);
                layoutView.setVisibility(View.VISIBLE);
                layoutViewBlur.setVisibility(View.GONE);
            }

            layoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ProfiloPartecipante.class);
                    Gson gson = new Gson();
                    // The speaker is passed to the profile screen as Gson JSON under "user". When
                    // an event is set, its id and its checked flag are added as well.
                    String jsonUser = gson.toJson(user);
                    intent.putExtra("user", jsonUser);
                    if (event != null) {
                        intent.putExtra("event_id", event.id);
                        intent.putExtra("io_checked", event.checked);
                    }
                    context.startActivity(intent);
                    // overridePendingTransition has to follow startActivity directly to apply to
                    // this transition.
                    activity.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }
            });

        }


        /**
         * Builds a two-item alert. Item 0 records a login analytics event and starts MainActivity,
         * and item 1 only closes the alert.
         */
        public void invitoALoginSuLinkedin(final Context context, String message) {
            final BlockAlert imageAlert = new BlockAlert(context);
            imageAlert.setHeaderTitle(context.getString(R.string.linkedin_login));
            imageAlert.setHeaderMessage(message);
            imageAlert.add(0, context.getString(R.string.ok), 0);
            imageAlert.add(1, context.getString(R.string.no_grazie), 1);
            imageAlert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
                @Override
                public void onItemSelected(BlockItem item) {
                    int itemId = item.getItemId();
                    switch (itemId) {

                        case 0:
                            CommonFunctions.analyticsSendEvent("Login", "Linkedin", "Auth", context);
                            Intent intent = new Intent(context, MainActivity.class);
                            context.startActivity(intent);
                            break;


                        case 1:
                            break;


                    }
                }
            });

            imageAlert.show();
        }
    }


    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.partecipant_list_item, null);

        // create ViewHolder

        ListItemViewHolder viewHolder = new ListItemViewHolder(itemLayoutView, parent.getContext());
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(ListItemViewHolder holder, int position) {
        // Reads the event's current list on each bind, so results published by the filter appear
        // after notifyDataSetChanged.
        PinEventUser user = event.getListaRelatori().get(position);
        holder.bindListItemViewHolder(user, position);
    }

    @Override
    public int getItemCount() {
        return event.getListaRelatori().size();
    }
}
