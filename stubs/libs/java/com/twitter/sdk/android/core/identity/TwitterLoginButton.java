// Stand-in for Twitter Kit's identity.TwitterLoginButton. Twitter's sign-in is a service that is not rebuilt: a click
// signs in the one configured account (settings twitter.user.id, twitter.user.name, twitter.token, twitter.secret),
// makes it the active session and calls the callback's success on the main looper; then the listener set with
// setOnClickListener runs, as with the kit.
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {
    private Callback<TwitterSession> callback;
    private OnClickListener onClickListener;

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
                if (onClickListener != null) {
                    onClickListener.onClick(view);
                }
            }
        });
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /** The sign-in completes on the click, so no result is pending here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Twitter.getLogger().d("Twitter", "onActivityResult " + requestCode + "/" + resultCode + ": no sign-in pending");
    }

    private void signIn() {
        final TwitterSession session = new TwitterSession(
                new TwitterAuthToken(System.getProperty("twitter.token", "tw-token"), System.getProperty("twitter.secret", "tw-secret")),
                Long.parseLong(System.getProperty("twitter.user.id", "1001")),
                System.getProperty("twitter.user.name", "pinevent_user"));
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
        Twitter.getLogger().d("Twitter", "signed in as @" + session.getUserName());
        final Callback<TwitterSession> cb = callback;
        if (cb != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    cb.success(new Result<TwitterSession>(session, null));
                }
            });
        }
    }
}
