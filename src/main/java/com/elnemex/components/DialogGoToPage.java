/*
 * A plain dialog that asks for a number, with OK and cancel buttons. The layout is set and the
 * buttons are wired in onStart, so this happens again each time the dialog starts. OK ignores
 * empty input; otherwise it passes the text to method and closes the dialog.
 */
package com.elnemex.components;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elnemex.pinevent.R;
import com.elnemex.utility.PLog;

public class DialogGoToPage extends Dialog implements View.OnClickListener {
	int value=0;
	Context c;

	EditText number;
	
	public DialogGoToPage(Context context) {
		super(context);
		c=context;
	}
	

	@Override
	protected void onStart() {
		PLog.d(c,"onStart");
		super.onStart();
		setContentView(R.layout.dialog_insert_page);

		Button ok= (Button) findViewById(R.id.ok);
		Button annulla= (Button) findViewById(R.id.annulla);
		number= (EditText) findViewById(R.id.number);

		ok.setOnClickListener(this);

		annulla.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
	}

	public void method(String v){
		//Do your stuff here.
	}

	@Override
	public void onClick(View v) {
		if(number!=null && number.getText()!=null && !number.getText().toString().equals("")) {
			method(number.getText().toString());
			dismiss();
		}
	}
}
