package com.elnemex.utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.elnemex.pinevent.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers: hashing, units, dates, remote images (Universal Image Loader, configured by
 * PineventApplication) and fragments.
 */
public class Utils {

    /**
     * Search type of the last event search; 0 = no particular search.
     */
    public static int lastSearchType = 0;

    /**
     * MD5 of the UTF-8 bytes as 32 lowercase hex digits, e.g. md5("") = "d41d8cd98f00b204e9800998ecf8427e".
     */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            PLog.sendException(e);
            return "";
        }
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void setRemoteImagePic(ImageView view, String url, int placeholder) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .showImageOnLoading(placeholder)
                .showImageOnFail(placeholder)
                .showImageForEmptyUri(placeholder)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().displayImage(url, view, options);
    }

    /**
     * placeholder false loads the image with no placeholder, so the view keeps what it shows
     * until the picture arrives (small pictures of a list row).
     */
    public static void setRemoteImagePic(ImageView view, String url, boolean placeholder) {
        if (placeholder) {
            setRemoteImagePic(view, url, R.drawable.placeholder);
        } else {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            ImageLoader.getInstance().displayImage(url, view, options);
        }
    }

    /**
     * Loads a downsampled copy (power of two), for the chat images.
     */
    public static void setSmallRemoteImagePic(ImageView view, String url, int placeholder, Context context) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showImageOnLoading(placeholder)
                .showImageOnFail(placeholder)
                .showImageForEmptyUri(placeholder)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().displayImage(url, view, options);
    }

    public static Date getDateAndHourOfToday() {
        return new Date();
    }

    public static Date getDateAndHourOfTodayPlusOneHour() {
        return addHourToDate(new Date());
    }

    /**
     * The date one hour later.
     */
    public static Date addHourToDate(Date date) {
        return new Date(date.getTime() + 60 * 60 * 1000L);
    }

    public static String getDate(long milliSeconds, String dateFormat) {
        return new SimpleDateFormat(dateFormat, Locale.getDefault()).format(new Date(milliSeconds));
    }

    /**
     * false for null, "", "null" and "0".
     */
    public static boolean isValidId(String id) {
        return id != null && id.length() > 0 && !id.equalsIgnoreCase("null") && !id.equals("0");
    }

    /**
     * Centre crop to a square of the shorter side.
     */
    public static Bitmap squareBitmap(Bitmap bitmap) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
    }

    /**
     * Puts child into containerId of parent's own child fragment manager.
     */
    public static void replaceMainFragment(Fragment parent, Fragment child, int containerId) {
        parent.getChildFragmentManager().beginTransaction().replace(containerId, child).commitAllowingStateLoss();
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
