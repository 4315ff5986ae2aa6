package com.elnemex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.elnemex.models.Event;
import com.elnemex.models.PinEventUser;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.scheda_evento.ProfiloPartecipante;
import com.elnemex.utility.PLog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Lists the participants of an event. Rows are recycled through ViewHolder, and tapping a row
 * opens ProfiloPartecipante.
 */
public class BigliettiDaVisitaListAdapter extends ArrayAdapter<PinEventUser> {

    public boolean isContact =false;
    Activity context;
    int conta = 0;
    View rowView;
    Event event;


    public BigliettiDaVisitaListAdapter(Activity c, int textViewResourceId, ArrayList<PinEventUser> lista, Event e) {
        super(c, textViewResourceId, lista);
        event=e;
        context=c;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        rowView = convertView;
        ViewHolder holder;
        if (rowView == null) {
            holder = new ViewHolder();
            PLog.d(context,"rowView=null");
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = vi.inflate(R.layout.partecipant_list_item, null);

            holder.row1=(TextView) rowView.findViewById(R.id.user_row1);
            holder.row2=(TextView)rowView.findViewById(R.id.user_row2);
            holder.row3=(TextView)rowView.findViewById(R.id.user_row3);
            holder.pic=(CircleImageView)rowView.findViewById(R.id.user_pic);
            holder.userSocial=(CircleImageView)rowView.findViewById(R.id.user_social);
            holder.blurImage=(ImageView)rowView.findViewById(R.id.imagePartecipant);
            holder.layoutView=(RelativeLayout) rowView.findViewById(R.id.user_front);
            rowView.setTag(holder);
        }else{
            holder=(ViewHolder)rowView.getTag();
            if(holder.task!=null){
                holder.task.cancel(true);
            }
        }
        riempiView(holder,position);
        // Records which position this image view is currently showing.
        holder.pic.setTag(position);
        return rowView;
    }

    public void riempiView(ViewHolder holder, int position){

        final PinEventUser u=getItem(position);
        if(u!=null){

            holder.row1.setText(u.name+"\n"+u.surname);

            holder.row2.setText(u.company);
            holder.row2.setVisibility(View.VISIBLE);
            holder.row3.setText(u.role);
            holder.row3.setVisibility(View.VISIBLE);
            holder.pic.setImageResource(R.drawable.placeholder);
            if(holder.pic!=null) {
                // A URL of 10 characters or fewer is treated as missing and gets the placeholder.
                if(u.pic!=null && u.pic.length()>10) {
                    // Images are cached on disk but not in memory. A failed load or empty URI
                    // falls back to the placeholder.
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .imageScaleType(ImageScaleType.EXACTLY)
                            .showImageOnFail(R.drawable.placeholder)
                            .showImageForEmptyUri(R.drawable.placeholder)
                            .cacheInMemory(false)
                            .cacheOnDisk(true)
                            .build();
                    ImageLoader.getInstance().displayImage(u.pic, holder.pic, options);
                }else{
                    // A load still pending for this reused row's previous user must not land here.
                    ImageLoader.getInstance().cancelDisplayTask(holder.pic);
                    holder.pic.setImageResource(R.drawable.placeholder );
                }
                PLog.d(context, "url imageView: "+u.pic);
            }else{
                PLog.d(context, "imageView null");
            }


            PLog.d(context,"nome: "+u.name+" "+u.surname);
            PLog.d(context,"fbid: "+u.fbid);
            PLog.d(context,"lkurl: "+u.lkurl);
            // Restores visibility, because a recycled row may have been hidden for a previous user
            // with no social link.
            holder.userSocial.setVisibility(View.VISIBLE);
            // Only one badge is shown, in this priority: check-in, LinkedIn, Twitter, Facebook. A
            // link or id of one character or fewer counts as absent.
            if (u.checked) {
                holder.userSocial.setImageResource(R.drawable.btn_checkin_active);

            } else if (u.lkurl != null && u.lkurl.length() > 1) {
                holder.userSocial.setImageResource(R.drawable.user_linkedin_bluewhite);

            } else if (u.twurl != null && u.twurl.length() > 1) {
                holder.userSocial.setImageResource(R.drawable.user_twitter_bluewhite);

            } else if (u.fbid != null && u.fbid.length() > 1) {
                holder.userSocial.setImageResource(R.drawable.user_facebook_bluewhite);

            } else {
                holder.userSocial.setVisibility(View.GONE);
            }


        }else {
            PLog.d(getContext(), "user null");
            holder.row1.setText("");
            holder.row2.setText("");
            holder.row3.setText("");
            holder.pic.setImageResource(R.drawable.placeholder);
            PLog.d(context,"u=null");
        }
        // Reads the rowView field set by getView, so riempiView must only be called from getView
        // for the row it has just bound.
        RelativeLayout l=(RelativeLayout)rowView.findViewById(R.id.user_front);
        l.setVisibility(View.VISIBLE);
        // The listener is replaced on every bind, so a recycled row opens the user now at this
        // position and not the one it showed before.
        holder.layoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(context, ProfiloPartecipante.class);
                Gson gson = new Gson();
                // The whole user travels as JSON in the "user" extra. event_id and io_checked are
                // added only when an event was given.
                String json = gson.toJson(u);
                i.putExtra("user",json);
                if(event!=null) {
                    i.putExtra("event_id",event.id);
                    i.putExtra("io_checked",event.checked);
                }
                context.startActivity(i);
                context.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

    }
    /**
     * Caches view lookups for a row. It is stored as the row's tag.
     */
    class ViewHolder{
        TextView row1;
        TextView row2;
        TextView row3;
        CircleImageView pic;
        CircleImageView userSocial;
        ImageView blurImage;
        RelativeLayout layoutView;
        AsyncTask task;

    }
}
