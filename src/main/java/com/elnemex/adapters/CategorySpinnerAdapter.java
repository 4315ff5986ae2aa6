package com.elnemex.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Face of the filter spinners: holds the single summary label.
 */
public class CategorySpinnerAdapter extends ArrayAdapter<String> {

    public CategorySpinnerAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
    }
}
