package com.elnemex.components;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Event-type CategorieSpinner over R.array.tipi: the same checkbox popup, with the type codes of
 * each position as its selection.
 */
public class TipiSpinner extends CategorieSpinner {

    /**
     * Event type codes of each position, the inverse of FiltersActivity.loadData: position 0
     * (all types) sends no code.
     */
    private static final String[] CODICI_TIPO = {"", "0,1,2", "3", "4,7"};

    public TipiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        idOffset = 5000; // CategorieSpinner's checkboxes are in the same screen
    }

    /**
     * Event type codes of the selected positions joined with ",", e.g. positions 1 and 3 give
     * "0,1,2,4,7". All types gives "".
     */
    @Override
    public String getRealSelectedNumbers() {
        String selection = "";
        if (_items != null) {
            for (int i = 1; i < _items.length && i < CODICI_TIPO.length; i++) {
                if (mSelection[i])
                    selection += selection.equals("") ? CODICI_TIPO[i] : "," + CODICI_TIPO[i];
            }
        }
        return selection;
    }

    /** The selected type names joined with ", ", or the first item (all types) when none is selected. */
    @Override
    String buildSelectedItemString() {
        String label = "";
        for (int i = 1; i < _items.length; i++) {
            if (mSelection[i])
                label += label.equals("") ? _items[i] : ", " + _items[i];
        }
        return label.equals("") ? _items[0] : label;
    }
}
