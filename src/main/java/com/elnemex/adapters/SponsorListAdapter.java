/*
 * Holds an in-memory list of sponsors for a list view and renders each one as a Picasso-loaded
 * logo plus its name. Callers either append a batch or replace the whole list, and both paths
 * notify the view.
 */
package com.elnemex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnemex.models.Sponsor;
import com.elnemex.pinevent.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;

public class SponsorListAdapter extends BaseAdapter {

    private ArrayList<Sponsor> sponsors = new ArrayList<Sponsor>();
    private final Context context;


    public SponsorListAdapter(Context context) {
        this.context = context;
    }

    public void addSponsors(Sponsor[] sponsors) {
        this.sponsors.addAll(Arrays.asList(sponsors));
        notifyDataSetChanged();
    }

    /**
     * Clears the list first and then reuses addSponsors, so the view is notified once with only
     * the new set.
     */
    public void addSponsorsAndClean(Sponsor[] sponsors) {
        this.sponsors.clear();
        addSponsors(sponsors);
    }



    @Override
    public int getCount() {
        return sponsors.size();
    }

    @Override
    public Object getItem(int position) {
        // A position past the end returns null instead of throwing.
        return position < sponsors.size() ? this.sponsors.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call, and convertView is not reused.
        View itemView = LayoutInflater.from(context).inflate(R.layout.layout_item_sponsor, parent, false);

        ImageView img = (ImageView) itemView.findViewById(R.id.image_sponsor);
        Picasso.with(context).load(sponsors.get(position).getLogo()).into(img);

        TextView textName=(TextView) itemView.findViewById(R.id.name_sponsor);
        textName.setText(sponsors.get(position).getName());

        return itemView;
    }
}
