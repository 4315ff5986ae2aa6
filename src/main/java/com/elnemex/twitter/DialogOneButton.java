/*
 * A dialog collects one short tag-like text and passes it to method() when OK is pressed, then
 * closes. onCreate loads the layout and sets a fixed width scaled to screen density. onStart,
 * which runs after onCreate, wires both buttons and attaches a watcher that strips spaces and
 * keeps the text at 50 characters or fewer. method does nothing in this class, so the entered text
 * has an effect only where a subclass overrides it.
 */
package com.elnemex.twitter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elnemex.pinevent.R;

public class DialogOneButton extends Dialog implements  View.OnClickListener{

    EditText et;
    Context context;
    private float mScale;
    private WindowManager mWindowManager;
    /**
     * Width in dp. onCreate turns it into pixels with scaledDensity.
     */
    private int mWidth = 300; // dialog box width in dp


    public DialogOneButton(Context context) {
        super(context);
        this.context = context;
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_one_button);

        // change dialog box width base on screen size
        // Now we get density of the screen
        DisplayMetrics metrics = new DisplayMetrics();
        // "window" is the string value of Context.WINDOW_SERVICE.
        mWindowManager = (WindowManager)context.getSystemService("window");
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        mScale = metrics.scaledDensity;

        // With scaledDensity 2.0 this gives 300 * 2.0 = 600 pixels. The cast drops any fraction.
        int width = (int)(mWidth*mScale);
        
        // Only the width is fixed. The height still wraps the content.
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

    }	
	
    protected void onStart() {
        Button okButton = (Button) findViewById(R.id.ok);
        Button annulla = (Button) findViewById(R.id.annulla);

        okButton.setText(context.getText(R.string.suggest));
        okButton.setOnClickListener(this);
        et = (EditText) findViewById(R.id.editText);
        et.setMinHeight(50);
        // The field starts with "#", and that alone already counts as non-empty text in onClick.
        et.setText("#");
        annulla.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});


        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String result = s.toString().replaceAll(" ", "");
                if (!s.toString().equals(result)) {
                    // setText fires this watcher again. The second pass finds no spaces, so it
                    // goes no further.
                    et.setText(result);
                    // setText moves the cursor to the start, so it is put back at the end.
                    et.setSelection(result.length());
                    // alert the user
                    Toast.makeText(getContext(),getContext().getText(R.string.hashtag_spazio),Toast.LENGTH_SHORT).show();
                }
                if (result.length()>50) {
                    // This setText also fires the watcher again. The second pass sees at most 50
                    // characters and stops. The cursor is not moved here.
                    et.setText(result.substring(0,50));
                }
            }
        });

    }
	
	@Override
	public void onClick(View v) {
        // With empty text nothing happens and the dialog stays open.
        if (!et.getText().toString().equals("")) {
            method(et.getText().toString());
            dismiss();
        }
	}
	
    public void method(String text) {

	}
}
