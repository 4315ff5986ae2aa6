package com.elnemex.pinevent;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.Constants;

/**
 * Activity che mostra chi ha visitato il profilo (aperta dal centro notifiche).
 */
public class ChiTiHaVisitatoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_center_activity);

        // A recreated activity gets its fragment back from the saved state; parentType, a plain
        // field, is set on it again here, before its view is built in onStart.
        ChiTiHaVisitatoFragment fragment = (ChiTiHaVisitatoFragment) (savedInstanceState == null ? ChiTiHaVisitatoFragment.newInstance(0) : getSupportFragmentManager().findFragmentByTag("tag"));
        fragment.parentType = Constants.tipoActivity.OTHER_ACTIVITY;
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_place, fragment, "tag").commit();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.visite_profilo));
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
