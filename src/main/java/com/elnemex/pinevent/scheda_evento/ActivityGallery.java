/*
 * Shows a gallery full screen in a ViewPager, one photo per page, and lets the user act on the
 * page being shown. The photo list arrives as JSON in the "gallery" extra and is decoded once into
 * the gallery field, which every listener then reads through image.getCurrentItem() or a page
 * position. In normal mode the save, favourite and like buttons work on the current photo. With
 * the "approv" extra set to true, only approve and reject are shown; they post approve_gallery to
 * organizer.php and close the screen on status 0. A page-change listener resyncs the favourite and
 * like buttons, which are shared across all pages.
 */
package com.elnemex.pinevent.scheda_evento;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.elnemex.adapters.GalleryPagerAdapter;
import com.elnemex.models.Photo;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.CommonFunctionsPermission;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;
import com.elnemex.utility.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityGallery extends AppCompatActivity {
    ViewPager image;
    RelativeLayout externalLayout;
    ArrayList<Photo> gallery;
    ImageButton saveButton;
    Toolbar toolbar;
    LikeButton favouriteButton;
    private ImageButton approveButton;
    private ImageButton rejectButton;
    private ImageButton likeButton;
    /**
     * Event id taken as a string from the "eid" extra, empty when absent; it is sent only with
     * approve and reject requests.
     */
    private String eid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.layout);

        image = (ViewPager) findViewById(R.id.image);

        saveButton = (ImageButton) findViewById(R.id.save);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        externalLayout = (RelativeLayout) findViewById(R.id.coordinator);
        favouriteButton = (LikeButton) findViewById(R.id.favourite_button);
        approveButton = (ImageButton) findViewById(R.id.accept_button);
        rejectButton = (ImageButton) findViewById(R.id.reject_button);
        likeButton = (ImageButton) findViewById(R.id.like_button);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // getExtras() must be non-null here; getInt returns 0 when "index" is missing, so the
        // pager then opens on the first photo.
        String galleryJson = getIntent().getExtras().getString("gallery");
        int index = getIntent().getExtras().getInt("index");
        eid = getIntent().getExtras().getString("eid", "");

        // Approval mode needs the extra to be present and true; because hasExtra is checked first,
        // the default passed to getBooleanExtra is never used.
        if (getIntent().hasExtra("approv")) {
            if (getIntent().getBooleanExtra("approv", true)) {
                favouriteButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                likeButton.setVisibility(View.GONE);

                approveButton.setVisibility(View.VISIBLE);
                rejectButton.setVisibility(View.VISIBLE);
            }
        }

        Gson gs = new Gson();
        // The anonymous TypeToken subclass keeps the generic List<Photo> type that erasure would
        // otherwise lose, so Gson builds Photo objects. Gson creates an ArrayList for a List type,
        // and the assignment to the ArrayList field relies on that.
        Type ty = new TypeToken<List<Photo>>() {
        }.getType();
        gallery = gs.fromJson(galleryJson, ty);

        GalleryPagerAdapter mAdapter = new GalleryPagerAdapter(this, gallery, index, favouriteButton);
        image.setAdapter(mAdapter);
        image.setCurrentItem(index);


        // An empty gallery makes this get throw, so at least one photo is required; otherwise the
        // current item here is the starting index.
        final Photo currentItem = gallery.get(image.getCurrentItem());
        PLog.d("currentItem: " + currentItem + currentItem.is_favourite());

        favouriteButton.setUnlikeDrawableRes(R.drawable.ic_grade_white_24dp);
        if (currentItem.is_favourite()) {

            favouriteButton.setLiked(true);
        } else {
            favouriteButton.setLiked(false);
        }

        // This first listener looks up the page at click time; onPageSelected later replaces it
        // with one bound to the selected position.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonFunctionsPermission.checkForWriteExternalStoragePermission(ActivityGallery.this, gallery.get(image.getCurrentItem()).getPath(), externalLayout);
            }
        });

        // Fires when the user toggles the star; the request carries 1 for liked and 0 for unliked,
        // for the photo on the current page.
        favouriteButton.setOnLikeListener(new OnLikeListener() {
            @Override
            public void liked(LikeButton likeButton) {
                PLog.d("liked");

                Photo current = gallery.get(image.getCurrentItem());
                favourite(current.getPhoto_id(), 1);

            }

            @Override
            public void unLiked(LikeButton likeButton) {
                PLog.d("unliked");

                Photo current = gallery.get(image.getCurrentItem());
                favourite(current.getPhoto_id(), 0);
            }
        });


        // Only the liked icon is set here; when the opening photo is not liked, the icon from the
        // layout stays.
        if (gallery.get(image.getCurrentItem()).isLike()) {
            likeButton.setImageResource(R.drawable.ic_like);
        }
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The local flag is flipped and the icon changed immediately, whatever the server
                // replies; the reply is only logged.
                boolean like = !gallery.get(image.getCurrentItem()).isLike();
                gallery.get(image.getCurrentItem()).setLike(like);
                CommonFunctionsEvent.setLike(gallery.get(image.getCurrentItem()), ActivityGallery.this, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        PLog.d("response: " + response);
                    }
                });
                if (like)
                    likeButton.setImageResource(R.drawable.ic_like);
                else
                    likeButton.setImageResource(R.drawable.ic_like_white);
            }
        });

        image.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                PLog.d("onPageSelected: " + position);
                if (gallery.get(position).is_favourite()) {
                    PLog.d("favourite ");

                    favouriteButton.setLiked(true);
                } else {

                    favouriteButton.setLiked(false);
                }
                // Both shared buttons are reset for each selected page. For example, swiping from
                // a favourite photo to a plain one sets the star back to unliked.
                likeButton.setImageResource(gallery.get(position).isLike() ? R.drawable.ic_like : R.drawable.ic_like_white);
                // Each page selection replaces the previous save listener with one bound to this
                // position.
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonFunctionsPermission.checkForWriteExternalStoragePermission(ActivityGallery.this, gallery.get(position).getPath(), externalLayout);
                    }
                });

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Reject and approve both act on the photo currently shown and differ only in the
        // acceptance flag.
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String photoId = gallery.get(image.getCurrentItem()).getPhoto_id();

                sendAcceptanceForPicture(photoId, false);
            }
        });

        approveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String photoId = gallery.get(image.getCurrentItem()).getPhoto_id();

                sendAcceptanceForPicture(photoId, true);
            }
        });
    }

    /**
     * Sends acceptance as "1" or "0", together with the user id, stored token and event id, to
     * organizer.php. A reply with status 0 closes the screen. Any other status, an unparseable
     * reply or a Volley error shows a retry toast. Exceptions from building the request are only
     * printed.
     */
    private void sendAcceptanceForPicture(String photoId, boolean acceptance) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "approve_gallery");
        params.put("photo_id", photoId);
        params.put("acceptance", (acceptance) ? "1" : "0");
        params.put("token", PreferencesManager.getSharePreferenceToken(ActivityGallery.this));
        params.put("uid", String.valueOf(PineventApplication.getInstance().getSession().getId()));
        params.put("eid", eid);

        // Captured so the anonymous listeners have a Context to pass to Toast.
        final Activity activity = this;
        Response.Listener<String> responseSuccess = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                PLog.d("sendResponseForPicture: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int status = JSONParser.getInt(jsonObject, "status");
                    if (status == 0) {
                        closeActivity();
                    } else {
                        Toast.makeText(activity, "Si è verificato un errore. riprova.", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(activity, "Si è verificato un errore. riprova", Toast.LENGTH_LONG).show();
                }
            }
        };

        Response.ErrorListener responseError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PLog.d("sendResponseForPicture error:" + error.getMessage());
                Toast.makeText(activity, "Si è verificato un errore. riprova", Toast.LENGTH_LONG).show();
            }
        };

        try {
            CommonFunctions.getRequest("organizer.php", responseSuccess, responseError, params, true, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeActivity() {
        this.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * Posts the favourite flag for one photo to gallery.php and, on status 0, writes the new state
     * into the Photo at the position captured below.
     */
    private void favourite(final String photoId, final int favourite) {
        HashMap<String, String> params = new HashMap<>();

        params.put("uid", "" + PineventApplication.getInstance().getSession().getId());
        params.put("action", "set_favourite");
        // Unlike the approval request, which reads the stored token from preferences, this token
        // is the MD5 of the user id joined with a fixed string.
        params.put("token", Utils.md5(PineventApplication.getInstance().getSession().getId() + "TOKEN_SALT_PLACEHOLDER"));
        params.put("photo_id", photoId);
        params.put("favourite", "" + favourite);
        final int position = image.getCurrentItem(); // the photo the toggle was for, whatever is shown when the reply comes


        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        Response.Listener<String> responseListenerGallery = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Example: starring on page 2 and then swiping to page 4 before the reply still
                // updates the photo at index 2. Any status other than 0 leaves the local flag
                // unchanged.
                if (gallery != null && gallery.get(position) != null && JSONParser.getInt(JSONParser.getObject(response), "status") == 0) {
                    Photo p = gallery.get(position);
                    if(favourite==1)
                        p.setIs_favourite(true);
                    else
                        p.setIs_favourite(false);

                    // p is the same object that is already in the list, so this set only stores it
                    // again.
                    gallery.set(position,p);
                }

                PLog.d("MyDetailsResponse: " + response);
            }
        };
        Response.ErrorListener errorListenerGallery = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only reported through PLog.sendException, and the photo's local
                // favourite flag stays as it was.
                PLog.sendException(new RuntimeException("Errore listener event detail v2: " + error.toString() + " --- " + error.getMessage()));
            }
        };

        try {

            CommonFunctions.getRequest("gallery.php", responseListenerGallery, errorListenerGallery, params,true, this);
        } catch (Exception e) {
            // A request that cannot be built is reported, and the user sees a connection-error
            // toast.
            PLog.sendException(e);
            Toast.makeText(ActivityGallery.this, getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The flags are applied only on KitKat and later, where SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        // exists. They are applied again each time the window regains focus, for example after a
        // dialog closes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus){
            getWindow().getDecorView().setSystemUiVisibility(
                    // Let the content extend under the status bar
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            // Hide nav bar
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            // Hide status bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            // Keep nav bar hidden
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including home/up, goes back with the reverse slide animation.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
