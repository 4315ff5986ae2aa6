/*
 * A Spinner that never opens its own dropdown: it builds a scrollable list of checkboxes, one per
 * item, inside a container the caller supplies. It keeps a boolean array of selections in which
 * index 0 means all categories, and keeps that entry exclusive of the others. The closed spinner
 * shows one summary line from a one-entry adapter. setItems must come before setListContainer, and
 * setSelection and reset need the checkboxes that setListContainer creates.
 */
package com.elnemex.components;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.elnemex.adapters.CategorySpinnerAdapter;
import com.elnemex.pinevent.R;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.PLog;
import com.elnemex.utility.Utils;

import java.util.Arrays;
import java.util.List;

/**
 * Holds the rule that index 0 is selected exactly when no other index is selected.
 */
public class CategorieSpinner extends Spinner implements CompoundButton.OnCheckedChangeListener {
	Context context;
	String[] _items = null;
	View container;
	boolean[] mSelection = null;
	CheckBox[] checkboxes=null;
	/** Checkbox id offset; a subclass in the same screen takes another. */
	int idOffset=4000;

	CategorySpinnerAdapter simple_adapter;
	
	public CategorieSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);

		simple_adapter = new CategorySpinnerAdapter(context);
		// Calls super directly because this class's setAdapter override throws.
		super.setAdapter(simple_adapter);
		this.context = context;
	}

	/**
	 * Uses _items and mSelection, so setItems must have been called first.
	 */
	public void setListContainer(ViewGroup container,Context c) {
		context=c;
		LinearLayout listView = new LinearLayout(getContext());
		listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		listView.setBackgroundColor(Color.TRANSPARENT);
		listView.setOrientation(LinearLayout.VERTICAL);

		checkboxes=new CheckBox[_items.length];
		for (int i = 0; i < _items.length; i++) {
			MyCheckBox ctv = (MyCheckBox) LayoutInflater.from(getContext()).inflate(R.layout.cat_checkbox, null, false);
			// Checkbox ids are offset so the item index can be recovered in onCheckedChanged
			ctv.setId(i+idOffset);
			ctv.setText(_items[i]);
			ctv.setChecked(mSelection[i]);
			ctv.setTextColor(Color.BLACK);
			ctv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_medium));
			ctv.setBackgroundColor(Color.TRANSPARENT);
			ctv.setOnCheckedChangeListener(this);

			// The left padding is 10 dp from KitKat up and 48 dp below it.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
				ctv.setPadding(Utils.dpToPx(context,10),Utils.dpToPx(context,10),Utils.dpToPx(context,5),Utils.dpToPx(context,10));
			else
				ctv.setPadding(Utils.dpToPx(context,48),Utils.dpToPx(context,10),Utils.dpToPx(context,5),Utils.dpToPx(context,10));

			// Only rows after the first get a 2 dp top margin.
			if(i>0){
				LinearLayout.LayoutParams llp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				llp.setMargins(0,Utils.dpToPx(context,2),0,0);
				ctv.setLayoutParams(llp);
			}

			listView.addView(ctv);
			checkboxes[i]=ctv;
		}
		
		ScrollView scrollView = new ScrollView(getContext());
		scrollView.setBackgroundColor(Color.TRANSPARENT);
		scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
		scrollView.addView(listView);
		container.addView(scrollView);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Undoes the id offset; the result indexes _items and mSelection.
		int which=buttonView.getId()-idOffset;
		// Ids below the offset give a negative index, which the bounds check here does not catch.
		if (mSelection != null && which < mSelection.length) {
			mSelection[which] = isChecked;
			if(isChecked)
				CommonFunctions.analyticsSendEvent(
					"Filtri",
					"Categoria selezionata",
					_items[which],
					context);
			else
				CommonFunctions.analyticsSendEvent(
						"Filtri",
						"Categoria deselezionata",
						_items[which],
						context);

			// Checking item 0 clears all the others; unchecking it is overridden, so it stays
			// checked.
			if(which==0){
				//Se è "tutti"
				mSelection[0]=true;
				for(int i=1;i<mSelection.length;i++)
					mSelection[i]=false;
			}
			else{
				// For example, unchecking the only selected category 3 leaves the array all false,
				// so index 0 is turned back on.
				boolean one_is_selected=false;
				for(int i=0; i<mSelection.length;i++) {
					if (mSelection[i])
						one_is_selected=true;
				}
				if(!one_is_selected)
					mSelection[0]=true;
				if(isChecked && which>0)
					mSelection[0]=false;
			}

			for(int i=0; i<mSelection.length;i++){
				CheckBox cb=checkboxes[i];
				if(cb!=null){
					// The listener is detached while the boxes are synced to mSelection, so that
					// setChecked does not run onCheckedChanged again.
					cb.setOnCheckedChangeListener(null);
					cb.setChecked(mSelection[i]);
					cb.setOnCheckedChangeListener(this);
				}
			}

			simple_adapter.clear();
			simple_adapter.add(buildSelectedItemString());

		} else {
			throw new IllegalArgumentException("Argument 'which' is out of bounds.");
		}

	}
	/**
	 * Returning true without calling super keeps the spinner's dropdown from opening; selection
	 * happens only through the checkboxes.
	 */
	@Override
	public boolean performClick() {
		return true;
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		throw new RuntimeException("setAdapter is not supported by MultiSelectSpinner.");
	}

	/**
	 * The array must not be empty: its first entry becomes the initial summary and the only
	 * selected index.
	 */
	public void setItems(String[] items) {
		_items = items;
		mSelection = new boolean[_items.length];
		simple_adapter.clear();
		simple_adapter.add(_items[0]);
		Arrays.fill(mSelection, false);
		mSelection[0]=true;
	}

	public void setItems(List<String>  items) {
		_items = items.toArray(new String[items.size()]);
		mSelection = new boolean[_items.length];
		simple_adapter.clear();
		simple_adapter.add(_items[0]);
		Arrays.fill(mSelection, false);
		mSelection[0]=true;
	}

	@Override
	public void setSelection(int index) {
		PLog.d(context,"seleziona "+index+", num elementi= "+mSelection.length);
		if (index >=0 && index < mSelection.length) {
			mSelection[index] = true;
			// If this changes the box's state, the checkbox listener runs onCheckedChanged, which
			// applies the index-0 rule.
			checkboxes[index].setChecked(true);
		} else {
			throw new IllegalArgumentException("Index "+ index+ " is out of bounds.");
		}
		simple_adapter.clear();
		simple_adapter.add(buildSelectedItemString());
	}

	/**
	 * Joins the categorie_id entries at the selected indices with commas; for example, indices 1
	 * and 3 selected give "id1,id3" from that array, and nothing selected gives "".
	 */
	public String getRealSelectedNumbers(){
		String selection="";
		if(_items!=null) {
			for (int i = 0; i < _items.length; i++) {
				if (mSelection[i]) {
					PLog.d(getContext(), "cat: selection: " + i);
					String[] categorie_id = getResources().getStringArray(R.array.categorie_id);
					if (selection.equals(""))
						selection += categorie_id[i];
					else
						selection += "," + categorie_id[i];
					PLog.d(getContext(), "tipi: selection: " + selection);
				}
			}
		}
		return selection;
	}

	/**
	 * Counts only indices from 1 up; for example, two categories selected give the topic title
	 * followed by " 2".
	 */
	String buildSelectedItemString() {
		int count=0;
		for(int i=1;i<_items.length;i++){
			if(mSelection[i])
				count++;
		}
		if(count==0)
			return context.getString(R.string.title_filters_topic)+context.getString(R.string.elements_filters_all_categories);
		else
			return context.getString(R.string.title_filters_topic)+" "+count;
	}

	public void reset(){
		mSelection[0]=true;
		// If box 0 was unchecked, this runs onCheckedChanged, which clears and resyncs the rest as
		// well.
		checkboxes[0].setChecked(true);
		for(int i=1;i<mSelection.length;i++) {
			mSelection[i] = false;
			checkboxes[i].setChecked(false);
		}
		simple_adapter.clear();
		simple_adapter.add(buildSelectedItemString());
	}
}
