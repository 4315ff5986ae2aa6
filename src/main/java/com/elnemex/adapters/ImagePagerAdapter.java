/*
 * Supplies a ViewPager with one padded, centred ImageView per drawable in immagini, built when the
 * pager asks for a position and removed from the container when the pager drops it. The page
 * object handed back to the pager is the view itself, which is what isViewFromObject compares
 * against.
 */
package com.elnemex.adapters;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elnemex.pinevent.R;
import com.elnemex.utility.Utils;

/**
 * The tutorial's four pages, one image each: the app, saving events in the agenda, the check-in
 * and the messages. TutorialFragment treats index 3 as the last page.
 */
public class ImagePagerAdapter extends PagerAdapter {

    /**
     * Page order: position n shows immagini[n], so getCount and instantiateItem both index this
     * array.
     */
    private final int[] immagini = {
            R.drawable.icon_launcher,
            R.drawable.btn_bookmark,
            R.drawable.btn_checkin,
            R.drawable.icon_messages
    };

    private final Activity context;

    public ImagePagerAdapter(Activity context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return immagini.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView as the page key, so identity is the match.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // 64 dp of padding on each side, converted to pixels for the screen's density.
        int margine = Utils.dpToPx(context, 64);
        imageView.setPadding(margine, margine, margine, margine);
        imageView.setImageResource(immagini[position]);
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
