/*
 * Builds a confirm dialog entirely in code: a vertical layout holding a bold title, a message and
 * a right-aligned row of two buttons, with the window set to a fixed width. Subclasses supply ok()
 * and no(), and each button dismisses the dialog before it calls its method, so the callback runs
 * with this dialog already closed. The texts are captured in the constructor and read only in
 * onCreate, so changing them later has no effect on a dialog already built.
 */
package com.elnemex.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnemex.pinevent.R;

/**
 * Dialog with a title, a message and two buttons. The caller overrides ok() and no(); either
 * button closes the dialog and then runs its method.
 */
public abstract class DialogTwoButton extends AppCompatDialog {

    /**
     * Kept for building the views and for reaching the window service when the width is set.
     */
    private Context context;
    private String title;
    private String message;
    private String okText;
    private String noText;
    /**
     * Width in scaled units: 300 becomes 300 x scaledDensity pixels, e.g. 900 px on a screen with
     * a scaledDensity of 3.0.
     */
    private int mWidth = 300;

    /**
     * Only stores the arguments; the views are built in onCreate, which the framework runs on the
     * first show().
     */
    public DialogTwoButton(Context context, String title, String message, String okText, String noText) {
        super(context);
        this.context = context;
        this.title = title;
        this.message = message;
        this.okText = okText;
        this.noText = noText;
    }

    public abstract void ok();

    public abstract void no();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 16 dp of padding on the left, top and right, and 8 dp at the bottom under the button
        // row; dpToPx rounds, e.g. 16 dp at density 1.5 gives 24 px.
        int pad = Utils.dpToPx(context, 16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, Utils.dpToPx(context, 8));

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTextColor(context.getResources().getColor(R.color.pinevent_blue));
        layout.addView(titleView);

        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageView.setPadding(0, Utils.dpToPx(context, 12), 0, Utils.dpToPx(context, 12));
        layout.addView(messageView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Gravity.END packs both buttons on the trailing side; no is added before ok, so ok ends
        // up outermost.
        buttons.setGravity(Gravity.END);

        Button noButton = new Button(context);
        noButton.setText(noText);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before no() runs, so the callback never sees it still on
                // screen; the ok button below keeps the same order.
                dismiss();
                no();
            }
        });
        buttons.addView(noButton);

        Button okButton = new Button(context);
        okButton.setText(okText);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                ok();
            }
        });
        buttons.addView(okButton);

        // MATCH_PARENT width is needed for Gravity.END to have room to push the buttons to the
        // edge.
        layout.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);

        // Same width as the app's other popups: 300 x scaledDensity.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
        // Only the width is fixed; the height wraps whatever the title and message need.
        getWindow().setLayout((int) (mWidth * displaymetrics.scaledDensity), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
