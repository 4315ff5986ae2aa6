/*
 * Hosts the notification centre: a NotificationCenterFragment created with the OTHER_ACTIVITY type
 * fills fragment_place. The toolbar shows the notifications title with an Up button that, like
 * every menu item, goes back.
 */
package com.elnemex.pinevent;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.elnemex.models.PinEventScreen;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.Constants;

/**
 * Activity che mostra il centro notifiche.
 *
 */
public class NotificationCenterActivity extends BaseActivity
{
	 Context context;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	
		super.onCreate(savedInstanceState);

        setContentView(R.layout.notification_center_activity);

		context=this;
		
		PineventApplication.getInstance().setCurrentScreen(PinEventScreen.NOTIFICATION);

		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			NotificationCenterFragment newFragment = NotificationCenterFragment.newInstance(Constants.tipoActivity.OTHER_ACTIVITY);
			// The fragment is added under the tag "tag", the name any later lookup through the
			// fragment manager has to use.
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_place, newFragment, "tag").commit();
		}
		
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			toolbar.setTitle(getString(R.string.notifiche));
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

	} //-----fine OnCreate----

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Respond to the action bar's Up/Home button
		onBackPressed();


		return super.onOptionsItemSelected(item);
	}

}
