/*
 * Pages through full-size photos in a ViewPager. Each page is a black RelativeLayout holding a
 * zoomable TouchImageView that Picasso loads from the photo's path. instantiateItem builds the
 * page, adds it and returns it as the page key; isViewFromObject matches on that key, and
 * destroyItem removes that same layout.
 */
package com.elnemex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.like.LikeButton;
import com.elnemex.components.TouchImageView;
import com.elnemex.models.Photo;
import com.elnemex.pinevent.R;
import com.elnemex.utility.PLog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class GalleryPagerAdapter extends PagerAdapter {
	Context context;
	
	LikeButton favouriteButton;

	ArrayList<Photo> gallery;

	int index;
	public GalleryPagerAdapter(Context context, ArrayList<Photo> gallery,
			int index, LikeButton favouriteButton) {
		super();
		this.context = context;
		this.gallery = gallery;
		this.index = index;
		this.favouriteButton = favouriteButton;
	}

	@Override
	public int getCount() {
		return gallery.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The key object is the RelativeLayout returned by instantiateItem, so a plain identity
		// check is enough.
		return view == ((RelativeLayout) object);
	}


	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		PLog.d("instantiateItem " + position);

		TouchImageView imgDisplay;

		// A new view is built for every page; none are recycled.
		imgDisplay = new TouchImageView(context, null);
		imgDisplay.setPadding(0, 0, 0, 0);
		// Uses the full-size path, unlike the grid adapter, which loads thumbnails.
		String url = gallery.get(position).getPath();

		Picasso.with(context)
		.load(url)
		.placeholder(R.drawable.placeholder_img)
		.error(R.drawable.placeholder_img)
		.tag(context)
		.into(imgDisplay);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		imgDisplay.setLayoutParams(layoutParams);

		// Creazione del layout che fa da "cornice" alla foto
		RelativeLayout layout = new RelativeLayout(context);
		layout.setPadding(0, 0, 0, 0);
		layout.setBackgroundColor(Color.rgb(0, 0, 0));
		layout.setGravity(Gravity.CENTER);
		layout.addView(imgDisplay);
		((ViewPager) container).addView(layout, 0);

		return layout;
	}

	@Override
	public int getItemPosition(Object object) {
		PLog.d("getItemPosition: "+object);
		// The default result, POSITION_UNCHANGED, means existing pages are not rebuilt on
		// notifyDataSetChanged.
		return super.getItemPosition(object);
	}
	
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
	}

	/**
	 * The cast to ViewPager here and in instantiateItem means the container must be a ViewPager.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		 ((ViewPager) container).removeView((RelativeLayout)object);
	}

}
