/*
 * Shows an event's photo gallery in a grid for approval. onCreate reads the event id from the
 * "event" extra and finishes when it is missing (-1). Because finish() is called inside onCreate,
 * onResume does not run in that case, so the grid is never loaded without an id. Each onResume
 * calls downloadNotApprovedPicture, which clears listPhoto and asks organizer.php for action
 * get_gallery with the user id, event id and stored token. On the reply it fills listPhoto and
 * builds a fresh adapter in approval mode, bound to the same event id.
 */
package com.elnemex.pinevent.scheda_evento;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.GridView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elnemex.adapters.GalleryGridViewAdapter;
import com.elnemex.models.Photo;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityApprovationGallery extends BaseActivity {
    private ArrayList<Photo> listPhoto = new ArrayList<>();
    private GridView gridView;
    /**
     * Event id from the intent; -1 marks it as missing, which is also what getIntExtra returns
     * when the extra is absent.
     */
    private int eid = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            eid = getIntent().getIntExtra("event", -1);

            if (eid == -1) {
                finish();
            } else {
                setContentView(R.layout.organization_approvation_gallery);

                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                toolbar.setTitle(getString(R.string.organizer_approvazione_gallery));
                setSupportActionBar(toolbar);

                if (getSupportActionBar() != null) {
                    this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }

                gridView = (GridView) findViewById(R.id.gridview_gallery);
            }
        } else {
            finish();
        }
    }

    /**
     * Builds a new adapter over the shared listPhoto on every call, so the grid shows whatever the
     * last reply put into the list; approval mode and the event id are set before the adapter is
     * attached.
     */
    private void setupGridView() {
        GalleryGridViewAdapter galleryGridViewAdapter = new GalleryGridViewAdapter(this, listPhoto);
        galleryGridViewAdapter.enableApprovationMode();
        galleryGridViewAdapter.setEventId(eid);
        gridView.setAdapter(galleryGridViewAdapter);
        PLog.d("gridView items: " + listPhoto.size());
    }

    private void downloadNotApprovedPicture() {
        // Clearing before the request stops photos from an earlier resume from being added a
        // second time when the reply appends to the list.
        listPhoto.clear();

        HashMap<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(PineventApplication.getInstance().getSession().getId()));
        params.put("eid", String.valueOf(eid));
        params.put("action", "get_gallery");
        params.put("token", PreferencesManager.getSharePreferenceToken(this));

        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        Response.Listener<String> responseGallery = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                PLog.d("MyDetailsResponse: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int status = JSONParser.getInt(jsonObject, "status");
                    if (status == 0) {
                        // This local array shadows the listPhoto field, so the field is reached
                        // through ActivityApprovationGallery.this below; photos are added only
                        // when status is 0 and the gallery array is non-empty.
                        JSONArray listPhoto = JSONParser.getArray(jsonObject, "gallery");
                        if (listPhoto != null && listPhoto.length() > 0) {
                            for (int i = 0; i < listPhoto.length(); i++) {
                                JSONObject itemObj = listPhoto.getJSONObject(i);
                                Photo photo = CommonFunctionsEvent.fromJsonObjectToPhoto(itemObj);
                                ActivityApprovationGallery.this.listPhoto.add(photo);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs even when status is non-zero or parsing throws, so in those cases the grid
                // is rebuilt over the cleared, empty list.
                setupGridView();
            }
        };

        Response.ErrorListener responseGalleryError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        try {
            PLog.d("UPLOAD PHOTO");
            // Exceptions thrown while building the request are only printed, and no grid is set up
            // in that case.
            CommonFunctions.getRequest("organizer.php", responseGallery, responseGalleryError, params, true, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        downloadNotApprovedPicture();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the home/up arrow, acts as back and plays the reverse slide
        // animation.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
