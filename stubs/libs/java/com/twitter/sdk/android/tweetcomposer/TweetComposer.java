// Stand-in for Twitter Kit's tweetcomposer.TweetComposer: its Builder starts an ACTION_SEND (text/plain) with the text.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;

public class TweetComposer {

    public static class Builder {
        private final Context context;
        private String text;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        /**
         * Unlike Twitter Kit, no Twitter-app target and no web-intent fallback here.
         */
        public Intent createIntent() {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
            return intent;
        }

        public void show() {
            context.startActivity(createIntent());
        }
    }
}
