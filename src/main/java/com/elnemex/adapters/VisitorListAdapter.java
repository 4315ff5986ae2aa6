/*
 * Lists the people who visited the user's profile or chatted with them, one row per visit. Each
 * row shows name, company, role, photo, a social or check-in icon, and a sentence saying how and
 * how long ago the contact happened. Rows are recycled through a ViewHolder stored in each row's
 * tag, so every bind must overwrite each field an earlier bind may have set. Tapping a row sends
 * the visitor as JSON to the profile screen.
 */
package com.elnemex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elnemex.models.PinEventProfileVisit;
import com.elnemex.models.PinEventUser;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.scheda_evento.ProfiloPartecipante;
import com.elnemex.utility.PLog;
import com.elnemex.utility.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class VisitorListAdapter extends ArrayAdapter<PinEventProfileVisit> {
    /**
     * Kept as an Activity rather than a plain Context because the row click calls
     * overridePendingTransition on it.
     */
    Activity context;


    public VisitorListAdapter(Activity context, int textViewResourceId, ArrayList<PinEventProfileVisit> lista) {
        super(context, textViewResourceId, lista);
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // Views and their holder are built only for a new row. A recycled convertView already
        // carries its holder in the tag.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.partecipant_list_item, null);
            // configure view holder


            ViewHolder viewHolder = new ViewHolder();
            viewHolder.row1 = (TextView) rowView.findViewById(R.id.user_row1);
            viewHolder.row2 = (TextView) rowView.findViewById(R.id.user_row2);
            viewHolder.row3 = (TextView) rowView.findViewById(R.id.user_row3);
            viewHolder.pic = (CircleImageView) rowView.findViewById(R.id.user_pic);
            viewHolder.userSocial = (ImageView) rowView.findViewById(R.id.user_social);
            viewHolder.quandoTiHaVisitato = (TextView) rowView.findViewById(R.id.quando_ti_ha_visitato);
            viewHolder.layoutView = (RelativeLayout) rowView.findViewById(R.id.user_front);
            rowView.setTag(viewHolder);
        }

        // fill data

        ViewHolder holder = (ViewHolder) rowView.getTag();
        final PinEventProfileVisit uv = getItem(position);
        final PinEventUser user = uv.user;
        if (user != null) {
            holder.row1.setText(user.name + "\n" + user.surname);
            holder.row2.setText(user.company);
            holder.row2.setVisibility(View.VISIBLE);
            holder.row3.setText(user.role);
            holder.row3.setVisibility(View.VISIBLE);
            PLog.d("data0: " + DateUtils.getRelativeTimeSpanString(uv.getTimestamp() * 1000) + "data2: " + uv.date);
            PLog.d(getContext(), "Tipo visita: " + uv.tipo);
            // tipo 0 is Facebook, 1 is LinkedIn, 2 is Twitter and 3 is chat. Any other value
            // leaves quandoTiHaVisitato with whatever text the row had before.
            String social = null;
            if (uv.tipo == 0) {
                social = "Facebook ";
            } else if (uv.tipo == 1) {
                social = "LinkedIn ";
            } else if (uv.tipo == 2) {
                social = "Twitter ";
            }
            if (uv.tipo == 2 || uv.tipo == 1 || uv.tipo == 0) {
                // The timestamp is in seconds while DateUtils expects milliseconds, hence the
                // factor of 1000. For example, a visit whose timestamp is 120 seconds before now
                // is printed as a relative span of two minutes.
                holder.quandoTiHaVisitato.setText(getContext().getString(R.string.visita) + " " + social + " " + DateUtils.getRelativeTimeSpanString(uv.getTimestamp() * 1000) + ".");
            }
            if (uv.tipo == 3) {
                holder.quandoTiHaVisitato.setText(getContext().getString(R.string.chat_con_te) + " " + DateUtils.getRelativeTimeSpanString(uv.getTimestamp() * 1000) + ".");
            }

            // Photo loading and placeholder handling are delegated to Utils.setRemoteImagePic.
            Utils.setRemoteImagePic(holder.pic, user.pic, R.drawable.placeholder);

            // The icon follows the same priority as the speaker list: check-in first, then
            // LinkedIn, Twitter and Facebook, each needing more than one character. When none
            // applies, the icon is hidden.
            holder.userSocial.setVisibility(View.VISIBLE);
            if (user.checked) {
                holder.userSocial.setImageResource(R.drawable.btn_checkin_active);
            } else if (user.lkurl != null && user.lkurl.length() > 1) {
                holder.userSocial.setImageResource(R.drawable.user_linkedin_bluewhite);
            } else if (user.twurl != null && user.twurl.length() > 1) {
                holder.userSocial.setImageResource(R.drawable.user_twitter_bluewhite);
            } else if (user.fbid != null && user.fbid.length() > 1) {
                holder.userSocial.setImageResource(R.drawable.user_facebook_bluewhite);
            } else {
                holder.userSocial.setVisibility(View.GONE);
            }

            RelativeLayout layoutView = (RelativeLayout) rowView.findViewById(R.id.user_front);
            layoutView.setVisibility(View.VISIBLE);
            holder.layoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ProfiloPartecipante.class);
                    Gson gson = new Gson();
                    // Unlike the speaker list, only the visitor JSON is attached, with no event id
                    // or checked flag.
                    String jsonUser = gson.toJson(user);
                    intent.putExtra("user", jsonUser);
                    context.startActivity(intent);
                    context.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);

                }
            });


        } else {
            // A visit without a user blanks the row, hides the icon and removes the click
            // listener, so a recycled row cannot open the previous visitor's profile.
            PLog.d(getContext(), "user null");
            holder.row1.setText("");
            holder.row2.setText("");
            holder.row3.setText("");
            holder.quandoTiHaVisitato.setText("");
            holder.pic.setImageResource(R.drawable.placeholder);
            holder.userSocial.setVisibility(View.GONE);
            holder.layoutView.setOnClickListener(null);
        }

        return rowView;
    }

    /**
     * Per-row cache of view lookups, stored as the row's tag so findViewById runs only when a row
     * is first inflated.
     */
    static class ViewHolder {
        TextView row1, row2, row3, quandoTiHaVisitato;
        CircleImageView pic;
        ImageView userSocial;
        RelativeLayout layoutView;
    }
}
