package com.elnemex.components;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.elnemex.adapters.CategorySpinnerAdapter;
import com.elnemex.pinevent.R;
import com.elnemex.utility.Utils;

import java.util.Arrays;

/**
 * Event-type twin of CategorieSpinner over R.array.tipi: the label summarises checkboxes placed in
 * a separate container. Index 0 stands for all types and is exclusive with the others.
 */
public class TipiSpinner extends Spinner implements CompoundButton.OnCheckedChangeListener {

    /**
     * Event type codes of each position, the inverse of FiltersActivity.loadData: position 0
     * (all types) sends no code.
     */
    private static final String[] CODICI_TIPO = {"", "0,1,2", "3", "4,7"};

    /** Checkbox id offset; CategorieSpinner uses 4000 in the same screen. */
    private static final int ID_OFFSET = 5000;

    String[] _items = null;
    boolean[] mSelection = null;
    CheckBox[] checkboxes = null;

    CategorySpinnerAdapter simple_adapter;

    public TipiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        simple_adapter = new CategorySpinnerAdapter(context);
        super.setAdapter(simple_adapter);
    }

    /**
     * Needs setItems first.
     */
    public void setListContainer(ViewGroup container, Context c) {
        LinearLayout listView = new LinearLayout(getContext());
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        listView.setBackgroundColor(Color.TRANSPARENT);
        listView.setOrientation(LinearLayout.VERTICAL);

        checkboxes = new CheckBox[_items.length];
        for (int i = 0; i < _items.length; i++) {
            MyCheckBox ctv = (MyCheckBox) LayoutInflater.from(getContext()).inflate(R.layout.cat_checkbox, null, false);
            ctv.setId(i + ID_OFFSET);
            ctv.setText(_items[i]);
            ctv.setChecked(mSelection[i]);
            ctv.setTextColor(0xFF000000);
            ctv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_medium));
            ctv.setBackgroundColor(Color.TRANSPARENT);
            ctv.setOnCheckedChangeListener(this);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                ctv.setPadding(Utils.dpToPx(c, 10), Utils.dpToPx(c, 10), Utils.dpToPx(c, 5), Utils.dpToPx(c, 10));
            else
                ctv.setPadding(Utils.dpToPx(c, 48), Utils.dpToPx(c, 10), Utils.dpToPx(c, 5), Utils.dpToPx(c, 10));

            if (i > 0) {
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llp.setMargins(0, Utils.dpToPx(c, 2), 0, 0);
                ctv.setLayoutParams(llp);
            }

            listView.addView(ctv);
            checkboxes[i] = ctv;
        }

        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setBackgroundColor(Color.TRANSPARENT);
        scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        scrollView.addView(listView);
        container.addView(scrollView);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int which = buttonView.getId() - ID_OFFSET;
        if (mSelection == null || which < 0 || which >= mSelection.length)
            throw new IllegalArgumentException("Argument 'which' is out of bounds.");

        mSelection[which] = isChecked;
        if (which == 0) {
            // "tutti": always stays selected and clears the others
            mSelection[0] = true;
            for (int i = 1; i < mSelection.length; i++)
                mSelection[i] = false;
        } else {
            boolean one_is_selected = false;
            for (int i = 0; i < mSelection.length; i++) {
                if (mSelection[i])
                    one_is_selected = true;
            }
            if (!one_is_selected)
                mSelection[0] = true;
            if (isChecked)
                mSelection[0] = false;
        }

        for (int i = 0; i < mSelection.length; i++) {
            CheckBox cb = checkboxes[i];
            if (cb != null) {
                cb.setOnCheckedChangeListener(null);
                cb.setChecked(mSelection[i]);
                cb.setOnCheckedChangeListener(this);
            }
        }

        simple_adapter.clear();
        simple_adapter.add(buildSelectedItemString());
    }

    @Override
    public boolean performClick() {
        return true;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        throw new RuntimeException("setAdapter is not supported by TipiSpinner.");
    }

    /**
     * Items must be non-empty: index 0 (all types) becomes the label and the only selection.
     */
    public void setItems(String[] items) {
        _items = items;
        mSelection = new boolean[_items.length];
        simple_adapter.clear();
        simple_adapter.add(_items[0]);
        Arrays.fill(mSelection, false);
        mSelection[0] = true;
    }

    /**
     * Checks one position; the checkbox listener applies the exclusivity rules. Requires
     * setListContainer.
     */
    @Override
    public void setSelection(int index) {
        if (index < 0 || index >= mSelection.length)
            throw new IllegalArgumentException("Index " + index + " is out of bounds.");
        mSelection[index] = true;
        checkboxes[index].setChecked(true);
        simple_adapter.clear();
        simple_adapter.add(buildSelectedItemString());
    }

    /**
     * Event type codes of the selected positions joined with ",", e.g. positions 1 and 3 give
     * "0,1,2,4,7". All types gives "".
     */
    public String getRealSelectedNumbers() {
        String selection = "";
        if (_items != null) {
            for (int i = 1; i < _items.length && i < CODICI_TIPO.length; i++) {
                if (mSelection[i]) {
                    if (selection.equals(""))
                        selection += CODICI_TIPO[i];
                    else
                        selection += "," + CODICI_TIPO[i];
                }
            }
        }
        return selection;
    }

    /**
     * The "all" item when nothing specific is selected, otherwise the selected names.
     */
    private String buildSelectedItemString() {
        String label = "";
        for (int i = 1; i < _items.length; i++) {
            if (mSelection[i])
                label += label.equals("") ? _items[i] : ", " + _items[i];
        }
        return label.equals("") ? _items[0] : label;
    }

    public void reset() {
        mSelection[0] = true;
        checkboxes[0].setChecked(true);
        for (int i = 1; i < mSelection.length; i++) {
            mSelection[i] = false;
            checkboxes[i].setChecked(false);
        }
        simple_adapter.clear();
        simple_adapter.add(buildSelectedItemString());
    }
}
