/*
 * A dialog with a single-line text field, a title taken from the string resource given to the
 * constructor, and OK and cancel buttons. Its width is 300 times the screen's scaledDensity, so
 * 600 px at a scaledDensity of 2.0, and its height wraps the content. OK ignores empty text;
 * otherwise it hands the text to method and dismisses the dialog.
 */
package com.elnemex.components;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.elnemex.pinevent.R;

public class PopupInsertCode extends AppCompatDialog implements View.OnClickListener {

	public static final int CHECK = 0;
	public static final int SHARE_LINKEDIN = 1;
	int type;
	Context context;
	int resourceString;

	AppCompatEditText et;
	TextView title;

	private WindowManager mWindowManager;
	private float mScale;
	private int mWidth;

	public PopupInsertCode(Context context,int type, int resourceName) {
		super(context);
		mWidth = 300;
		this.type=type;
		this.context=context;
		this.resourceString=resourceName;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_one_button);

		DisplayMetrics displaymetrics = new DisplayMetrics();

		mWindowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		mWindowManager.getDefaultDisplay().getMetrics(displaymetrics);
		mScale = displaymetrics.scaledDensity;

		int width=(int)(mWidth * mScale);
		getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

		AppCompatButton okButton = (AppCompatButton) findViewById(R.id.ok);
		okButton.setText(getContext().getString(R.string.ok));
		Button annulla = (Button) findViewById(R.id.annulla);
		et= (AppCompatEditText) findViewById(R.id.editText);
		et.setSingleLine(true);

		title=(TextView) findViewById(R.id.title);
		title.setVisibility(View.VISIBLE);

		// resourceString must be a valid string resource id, or getString throws.
		title.setText(getContext().getString(resourceString));

		annulla.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();		
			}
		});

		okButton.setOnClickListener(this);

	}



	public void method(String rispostaEditText){
		//Do your stuff here.
	}


	@Override
	public void onClick(View v) {
		// The check uses the exact text, so input made only of spaces is not treated as empty.
		if(!et.getText().toString().equals("")){
			method(et.getText().toString());
			dismiss();
		}
	}
}
