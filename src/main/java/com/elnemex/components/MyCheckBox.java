package com.elnemex.components;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

/**
 * Root view of R.layout.cat_checkbox, one row of the filter checkbox lists.
 */
public class MyCheckBox extends AppCompatCheckBox {

    public MyCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
