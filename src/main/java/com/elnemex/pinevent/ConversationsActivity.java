package com.elnemex.pinevent;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.Constants;
import com.elnemex.utility.PLog;

public class ConversationsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversations_activity);
		// The fragment is tagged "tag" so refresh() can find it later. A recreated activity gets
		// its fragment back from the saved state, so it is added only on a first start.
		if (savedInstanceState == null) {
			ConversationsFragment newFragment = ConversationsFragment.newInstance(Constants.tipoActivity.OTHER_ACTIVITY);
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_place, newFragment, "tag").commit();
		}
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setTitle(getString(R.string.chat));
			this.setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	public void refresh()
	{
		// findFragmentByTag returns null until the commit above has executed. refresh() must only
		// run after that point, or fragment.refresh() throws.
		ConversationsFragment fragment = (ConversationsFragment) getSupportFragmentManager().findFragmentByTag("tag");
		fragment.refresh();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Every menu item, including home/up, acts as back.
		onBackPressed();
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
    public void receiverPush(final int tiposms, int eid)
	{		
		// After the base class handles the push, the conversation list is reloaded for any push
		// type.
		super.receiverPush(tiposms, eid);
		PLog.d("receiverPush di ConversationsActivity");
		refresh();
	}

}
