package com.elnemex.pinevent.scheda_evento;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.transition.TransitionInflater;
import android.view.MenuItem;

import com.elnemex.pinevent.R;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.PLog;

/**
 * Event detail screen of one event: extras "eid" (int) and optionally "agenda" (int, 1 = save it
 * in the agenda, as asked by a push). Back, results, permissions and pushes go to the fragment.
 */
public class SchedaEventoActivity extends BaseActivity {
    SchedaEventoFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scheda_evento_activity_container);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setSharedElementEnterTransition(TransitionInflater.from(this).inflateTransition(R.transition.iconaevento));
        }
        int eid = getIntent().getIntExtra("eid", 0);
        PLog.d("eid scheda evento: " + eid);
        if (savedInstanceState == null) {
            fragment = SchedaEventoFragment.newInstance(eid, getIntent().getIntExtra("agenda", 0));
            getSupportFragmentManager().beginTransaction().add(R.id.frame, fragment, "evento").commit();
        } else { // after a rotation the fragment manager has brought the fragment back, without its event id
            fragment = (SchedaEventoFragment) getSupportFragmentManager().findFragmentByTag("evento");
            fragment.eid = eid;
        }
    }

    // il fragment decide il back in base al tab aperto e chiama superOnBackPressed
    @Override
    public void onBackPressed() {
        fragment.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void receiverPush(int type, int eid) {
        super.receiverPush(type, eid);
        if (type == 10)
            fragment.receiverPushUpdateSlide(type, eid);
        else if (type == 11)
            fragment.receiverPushUpdatePoll(type, eid);
    }
}
