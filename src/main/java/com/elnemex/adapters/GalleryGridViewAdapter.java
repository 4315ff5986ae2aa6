/*
 * Shows a list of Photo objects as a grid, either as bare square thumbnails (type 0) or as
 * inflated cards with date, like count and a like toggle (type 1); the type is fixed by the
 * constructor. getView picks the layout, and both layouts open ActivityGallery on tap with the
 * whole current list as Gson JSON, the tapped index, the approval flag and the event id as a
 * string. changeOrderType re-sorts and replaces the list, so later positions refer to the new
 * order. Click handlers read likeListener, approvationMode and eventId when the tap happens, so
 * setting them later still affects rows already on screen.
 */
package com.elnemex.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elnemex.models.Photo;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.scheda_evento.ActivityGallery;
import com.elnemex.utility.LikeListener;
import com.elnemex.utility.PLog;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GalleryGridViewAdapter extends BaseAdapter {


    /**
     * Se un utente fa parte dello staff, avvia la gallery messa in modalità approvazione
     */
    private boolean approvationMode = false;
    /**
     * Se uguale a -1 significa che nessun evento è associato
     */
    private int eventId = -1;

    private final Activity context;
    /**
     * Se 0 si attiva la vista di default, se uguale a 1, viene attivata la visualizzazione del tipo 2
     */
    private int type = 0;
    private ArrayList<Photo> gallery;
    /**
     * Package-private and may be null; a like tap only notifies it when one has been set.
     */
    LikeListener likeListener;
    /**
     * La gallery può essere ordinata per data o per like
     */
    private String orderType = "date";

    public GalleryGridViewAdapter(Activity localContext, ArrayList<Photo> gallery) {
        context = localContext;
        this.gallery = gallery;
    }

    public GalleryGridViewAdapter(Activity localContext, ArrayList<Photo> gallery, int type) {
        context = localContext;
        this.gallery = gallery;
        this.type = type;
    }

    public void setLikeListener(LikeListener likeListener) {
        this.likeListener = likeListener;
    }

    /**
     * Sorts newest first for "date" and most-liked first for "like". Any other string makes every
     * comparison 0, so the stable object sort in Arrays.sort keeps the current order, but the
     * value is still stored. The sort works on an array copy, and the field is then pointed at a
     * new list, so the list passed to the constructor keeps its order.
     */
    public void changeOrderType(final String orderType) {
        this.orderType = orderType;

        Photo[] photos = gallery.toArray(new Photo[gallery.size()]);

        Arrays.sort(photos, new Comparator<Photo>() {
            @Override
            public int compare(Photo o1, Photo o2) {

                int ret = 0;

                if ("date".equals(orderType)) {
                    DateFormat formatter;
                    // A new formatter is built for each comparison. A timestamp in any other shape
                    // throws ParseException, which is only printed, and that pair is then treated
                    // as equal (0).
                    formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    Date date1;
                    try {

                        date1 = formatter.parse(o1.getTimestamp());
                        Date date2 = formatter.parse(o2.getTimestamp());

                        if (!date1.equals(date2)) {
                            // If o1 is earlier than o2 the result is 1, which puts o2 first; equal
                            // instants keep 0.
                            ret = date1.before(date2) ? 1 : -1;
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else if ("like".equals(orderType)) {

                    if (o1.getLikes() != o2.getLikes()) {

                        // Example: 3 likes against 7 returns 1, so the photo with 7 is placed
                        // before the one with 3.
                        ret = o1.getLikes() < o2.getLikes() ? 1 : -1;
                    }
                }
                return ret;
            }
        });

        // getCount, getItem and the click handlers all read this new list, so notifyDataSetChanged
        // redraws the grid in the new order.
        gallery = new ArrayList<>(Arrays.asList(photos));
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view;

        // This layout ignores convertView and inflates a fresh row on every call.
        if (type == 1) {
            view = createViewTypeTwo(position);
        } else {

            // Recycled views are cast to SquaredImageView. That cast holds because type never
            // changes after construction, so every convertView came from this branch.
            SquaredImageView imageView = (SquaredImageView) convertView;
            view = imageView;
            if (imageView == null) {
                imageView = new SquaredImageView(context);
                view = imageView;
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            // Get the image URL for the current position.
            Photo photo = getItem(position);
            String url = photo.getPath_thumb();

            PLog.d("url: " + url);

            // Trigger the download of the URL asynchronously into the image view.
            Picasso.with(context)
                    .load(url)
                    .placeholder(R.drawable.placeholder_img)
                    .error(R.drawable.placeholder_img)
                    .fit()
                    .tag(context)
                    .into(imageView);


            // The listener is replaced on each bind so it captures this row's position. The
            // gallery is serialised at click time, so it reflects the latest sort.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ActivityGallery.class);

                    Gson gson = new Gson();
                    Type photoListType = new TypeToken<List<Photo>>() {
                    }.getType();

                    String galleryJson = gson.toJson(gallery, photoListType);

                    intent.putExtra("gallery", galleryJson);
                    intent.putExtra("index", position);

                    intent.putExtra("approv", approvationMode);
                    // Sent as a string; it is "-1" when setEventId was never called.
                    intent.putExtra("eid", String.valueOf(eventId));

                    context.startActivity(intent);
                    context.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);


                }
            });
        }
        return view;
    }
    /**
     * Builds a card row with a 600x400 center-cropped thumbnail, the raw timestamp text and the
     * like count. The like icon depends on isLike.
     */
    private View createViewTypeTwo(final int position) {

        View view = LayoutInflater.from(context).inflate(R.layout.item_gallery, null, false);

        AppCompatImageView img = (AppCompatImageView) view.findViewById(R.id.imageViewGallery);
        final AppCompatTextView textLike = (AppCompatTextView) view.findViewById(R.id.numLike);
        AppCompatTextView textDateCreated = (AppCompatTextView) view.findViewById(R.id.dateCreated);
        final AppCompatImageButton buttLike = (AppCompatImageButton) view.findViewById(R.id.buttLike);

        final Photo photo = getItem(position);
        String uri = photo.getPath_thumb();
        Picasso.with(context)
                .load(uri)
                .placeholder(R.drawable.placeholder_img)
                .error(R.drawable.placeholder_img)
                .resize(600, 400)
                .centerCrop()
                .tag(context)
                .into(img);

        textDateCreated.setText(photo.getTimestamp());
        textLike.setText(String.valueOf(photo.getLikes()));

        if (photo.isLike()) {
            buttLike.setImageResource(R.drawable.ic_like);
        } else {
            buttLike.setImageResource(R.drawable.ic_like_black);
        }

        buttLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int likes = photo.getLikes();
                // The flag is flipped before the listener runs, so the listener gets the new state
                // but the old count. Example: with 4 likes and not liked, the listener sees true
                // with getLikes 4, and the count then becomes 5.
                photo.setLike(!photo.isLike());
                if (likeListener != null) {
                    likeListener.onClickOnLikeListener(position, photo, photo.isLike());
                }

                if (photo.isLike()) {
                    buttLike.setImageResource(R.drawable.ic_like);
                    photo.setLikes(++likes);
                } else {
                    buttLike.setImageResource(R.drawable.ic_like_black);
                    photo.setLikes(--likes);
                }

                // Only this row's text is refreshed. No notifyDataSetChanged is needed, because
                // the Photo object itself was updated.
                textLike.setText(String.valueOf(likes));
            }
        });

        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, ActivityGallery.class);

                Gson gson = new Gson();
                Type photoListType = new TypeToken<List<Photo>>() {
                }.getType();

                String galleryJson = gson.toJson(gallery, photoListType);

                intent.putExtra("gallery", galleryJson);
                intent.putExtra("index", position);

                intent.putExtra("approv", approvationMode);
                intent.putExtra("eid", String.valueOf(eventId));

                context.startActivity(intent);
                context.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);


            }
        });

        return view;
    }

    @Override
    public int getCount() {
        return gallery.size();
    }

    @Override
    public Photo getItem(int i) {
        return gallery.get(i);
    }

    /**
     * The id is the position, so ids change whenever changeOrderType re-sorts.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    public void enableApprovationMode() {
        this.approvationMode = true;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }
}
