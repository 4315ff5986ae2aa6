/*
 * A dialog with a prefilled text field whose OK label and starting text depend on type.
 * REPLY_TWITTER shows the tweet label and "@" plus nomePostOriginale, and SHARE_LINKEDIN shows the
 * LinkedIn share label with nomePostOriginale as it is. Any other type keeps the layout's
 * defaults. Its width is 300 times the scaledDensity; OK passes any non-empty text to method and
 * then dismisses.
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

import com.elnemex.pinevent.R;

public class PopupOneButton extends AppCompatDialog implements View.OnClickListener {

	public static final int REPLY_TWITTER = 0;
	public static final int SHARE_LINKEDIN = 1;
	int type;
	Context context;
	String name;
	String nomePostOriginale;
	AppCompatEditText et;

	private WindowManager mWindowManager;
	private float mScale;
	private int mWidth;

	public PopupOneButton(Context context,String name, String nomePostOriginale, int type) {
		super(context);
		mWidth = 300;
		this.type=type;
		this.context=context;
		this.name=name;
		this.nomePostOriginale=nomePostOriginale;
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

		// For example, a scaledDensity of 1.5 gives a width of 450 px.
		int width=(int)(mWidth * mScale);
		getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

		AppCompatButton okButton = (AppCompatButton) findViewById(R.id.ok);
		Button annulla = (Button) findViewById(R.id.annulla);
		et= (AppCompatEditText) findViewById(R.id.editText);
		// The prefill applies only on creation; text the user edits is what reaches method.
		if(type==REPLY_TWITTER){
			okButton.setText(R.string.tweet);
			et.setText("@"+nomePostOriginale);
		}
		else if(type==SHARE_LINKEDIN){
			okButton.setText(R.string.condividi_lk);
			et.setText(nomePostOriginale);
		}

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
		if(!et.getText().toString().equals("")){
			method(et.getText().toString());
			dismiss();
		}
	}
}
