// Stand-in for Twitter Kit's tweetui.TweetView: a card with the author ("name @screen_name") and the text of a tweet,
// coloured by the given style (android:background, android:textColor).
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.models.Tweet;

public class TweetView extends LinearLayout {

    public TweetView(Context context, Tweet tweet, int styleResId) {
        super(context);
        setOrientation(VERTICAL);
        int pad = Math.round(12 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);

        // Sorted attribute ids, as obtainStyledAttributes needs: textColor (0x01010098) before background (0x010100d4).
        TypedArray a = context.obtainStyledAttributes(styleResId, new int[]{android.R.attr.textColor, android.R.attr.background});
        int textColor = a.getColor(0, 0xff000000);
        if (a.hasValue(1)) setBackground(a.getDrawable(1));
        a.recycle();

        if (tweet != null && tweet.user != null) {
            TextView author = new TextView(context);
            author.setTypeface(Typeface.DEFAULT_BOLD);
            author.setTextColor(textColor);
            author.setText((tweet.user.name == null ? "" : tweet.user.name + " ")
                    + (tweet.user.screenName == null ? "" : "@" + tweet.user.screenName));
            addView(author);
        }
        TextView text = new TextView(context);
        text.setTextColor(textColor);
        text.setText(tweet == null || tweet.text == null ? "" : tweet.text);
        addView(text);
    }
}
