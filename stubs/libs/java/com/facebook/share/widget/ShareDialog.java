// Stand-in for the Facebook SDK's share.widget.ShareDialog. Facebook's share screen is a service that is not rebuilt:
// show() starts an ACTION_SEND (text/plain) with the link (subject: the title, text: description and link) and
// reports success (request code 64207) to the CallbackManager given to registerCallback, on the main looper.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private static final int SHARE_REQUEST_CODE = 64207;

    private final Activity activity;
    private CallbackManager callbackManager;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only link content can be shown here, while the SDK's dialog can also take photo or video
     * content when the installed Facebook app supports it.
     */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return ShareLinkContent.class.isAssignableFrom(contentType);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        this.callbackManager = callbackManager;
        callbackManager.registerCallback(SHARE_REQUEST_CODE, new CallbackManager.ResultCallback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new Sharer.Result());
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }

    public void show(ShareContent content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String link = content.getContentUrl() == null ? "" : content.getContentUrl().toString();
        if (content instanceof ShareLinkContent) {
            ShareLinkContent linkContent = (ShareLinkContent) content;
            if (linkContent.getContentTitle() != null) intent.putExtra(Intent.EXTRA_SUBJECT, linkContent.getContentTitle());
            if (linkContent.getContentDescription() != null && !linkContent.getContentDescription().isEmpty()) {
                link = linkContent.getContentDescription() + "\n" + link;
            }
        }
        intent.putExtra(Intent.EXTRA_TEXT, link);
        activity.startActivity(intent);
        final CallbackManager manager = callbackManager;
        // Success is reported as soon as the send chooser is started, whatever the user then does,
        // whereas the SDK reports success only for a finished post and onCancel when the user
        // backs out.
        if (manager != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    manager.onActivityResult(SHARE_REQUEST_CODE, Activity.RESULT_OK, null);
                }
            });
        }
    }
}
