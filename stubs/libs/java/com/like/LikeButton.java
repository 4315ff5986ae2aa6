// Stand-in for the LikeButton library's com.like.LikeButton (the library is not available here).
package com.like;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * A button with a liked state. A click flips the state and tells the OnLikeListener; setLiked
 * only sets it. It shows the drawable given for the state, or a plain 24 dp dot (red when liked,
 * grey when not) where none was given.
 */
public class LikeButton extends ImageView {

    private static final int LIKED_COLOUR = Color.rgb(229, 57, 53);
    private static final int UNLIKED_COLOUR = Color.rgb(158, 158, 158);

    private boolean liked = false;
    private int likeDrawableRes = 0;
    private int unlikeDrawableRes = 0;
    private OnLikeListener listener;

    public LikeButton(Context context) {
        this(context, null);
    }

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                liked = !liked;
                show();
                if (listener != null) {
                    if (liked) {
                        listener.liked(LikeButton.this);
                    } else {
                        listener.unLiked(LikeButton.this);
                    }
                }
            }
        });
        show();
    }

    public void setLiked(Boolean status) {
        liked = status;
        show();
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLikeDrawableRes(int resId) {
        likeDrawableRes = resId;
        show();
    }

    public void setUnlikeDrawableRes(int resId) {
        unlikeDrawableRes = resId;
        show();
    }

    public void setOnLikeListener(OnLikeListener likeListener) {
        listener = likeListener;
    }

    private void show() {
        int res = liked ? likeDrawableRes : unlikeDrawableRes;
        if (res != 0) {
            setImageDrawable(ContextCompat.getDrawable(getContext(), res));
        } else {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(liked ? LIKED_COLOUR : UNLIKED_COLOUR);
            int size = Math.round(24 * getResources().getDisplayMetrics().density);
            dot.setSize(size, size);
            setImageDrawable(dot);
        }
    }
}
