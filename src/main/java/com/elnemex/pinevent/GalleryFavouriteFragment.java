/*
 * Shows the session user's favourite photos in a grid inside MainActivity and reloads them from
 * the server each time the fragment resumes. onResume calls getPhotoGallery, whose response
 * listener refills the shared gallery list and then calls refresh. refresh rebuilds the grid
 * adapter and chooses between the grid and a placeholder. Pull-to-refresh is enabled only once the
 * list is non-empty, and it loops back into getPhotoGallery. The view fields are set in
 * onCreateView and must exist before refresh runs or a response arrives.
 */
package com.elnemex.pinevent;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elnemex.adapters.GalleryGridViewAdapter;
import com.elnemex.adapters.SampleScrollListener;
import com.elnemex.models.Photo;
import com.elnemex.models.PinEventScreen;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryFavouriteFragment extends Fragment {
    /**
     * One list instance for the fragment's lifetime: each new GalleryGridViewAdapter is given it,
     * and the response listener clears and refills it in place instead of replacing it.
     */
    ArrayList<Photo> gallery = new ArrayList<>();
    public GridView gridView;
    SwipeRefreshLayout swipeRefreshLayout;
    SearchView searchView;
    LinearLayout containerLayout;
    TextView placeHolder;
    TextView peopleViewTextHeader;


    /**
     * Marks the current screen, shows MainActivity's toolbar with the gallery title and wires the
     * grid to an adapter over the still-empty list. The cast means the fragment can only be hosted
     * by MainActivity, or it throws ClassCastException.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.scheda_evento_gallery_fragment, container, false);
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.SCHEDA_EVENTO_GALLERIA);

        MainActivity parent= (MainActivity)getActivity();
        parent.toolbar.setVisibility(View.VISIBLE);
        parent.title.setText(getString(R.string.title_tab_gallery));

        searchView = (SearchView) view.findViewById(R.id.search_box);
        placeHolder = (TextView) view.findViewById(R.id.peopleViewPlaceholder);
        peopleViewTextHeader = (TextView) view.findViewById(R.id.peopleViewTextHeader);
        peopleViewTextHeader.setText(getString(R.string.personal_gallery_placeholder));


        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // The swipe layout stays hidden until refresh finds at least one photo.
        swipeRefreshLayout.setVisibility(View.GONE);
        gridView = (GridView) view.findViewById(R.id.gridview);
        containerLayout = (LinearLayout)view.findViewById(R.id.container);


        gridView.setAdapter(new GalleryGridViewAdapter(getActivity(),gallery ));
        gridView.setOnScrollListener(new SampleScrollListener(getActivity()));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Tapping an item only shows a toast with its zero-based position, e.g. "click3"
                // for the fourth cell.
                Toast.makeText(getContext(), "click"+position, Toast.LENGTH_SHORT).show();
            }
        });

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);


        return view;
    }

    /**
     * Rebuilds the adapter over gallery. With at least one photo the swipe layout becomes visible
     * and its pull gesture re-fetches. With an empty list it is hidden and the placeholder text
     * appears. Returns early when detached, because getString and the views need a live activity.
     */
    public void refresh() {
        if (getActivity() == null || !isAdded()) return;
        gridView.setAdapter(new GalleryGridViewAdapter(getActivity(),gallery ));
        gridView.setOnScrollListener(new SampleScrollListener(getActivity()));
        if (gallery != null && gallery.size() > 0) {
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {

                    // A zero delay still runs the fetch on a later pass of this thread's message
                    // loop, not inside the refresh callback itself.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //refresho lista
                            getPhotoGallery();

                        }
                    }, 0);
                }
            });
            placeHolder.setVisibility(View.GONE);

        } else {
            swipeRefreshLayout.setVisibility(View.GONE);
            placeHolder.setText(getString(R.string.nessun_partecipante));
            placeHolder.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Requests the session user's favourites with the user id, the action name and a token that is
     * the MD5 of the user id followed by a fixed string. The method returns at once and the
     * listeners below handle the outcome.
     */
    public void getPhotoGallery(){
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid",""+ PineventApplication.getInstance().getSession().getId());
        params.put("action","get_favourite");
        params.put("token",Utils.md5(PineventApplication.getInstance().getSession().getId()+"stringafissa"));
        Thread newThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        Response.Listener<String> responseListenerGallery = new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                PLog.d("MyDetailsResponse: " +response);
                // Hidden before parsing; refresh below shows it again only if the list ends up
                // non-empty.
                swipeRefreshLayout.setVisibility(View.GONE);
                if (getActivity() != null && isAdded() && PineventApplication.getInstance() != null) {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        if (jsonResponse != null) {

                            int status = JSONParser.getInt(jsonResponse, "status");
                            // Only status 0 replaces the list; any other status keeps the previous
                            // photos. Example: {"status":0,"gallery":[]} clears the list, so
                            // refresh shows the placeholder.
                            if (status == 0) {
                                gallery.clear();
                                JSONArray array = JSONParser.getArray(jsonResponse, "gallery");
                                if (array != null && array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject foto = array.getJSONObject(i);
                                        Photo photo = CommonFunctionsEvent.fromJsonObjectToPhoto(foto);
                                        gallery.add(photo);
                                    }
                                }
                            }


                        }
                    } catch (Exception e) {
                        // A bad item stops the loop, so photos added before it stay in the list
                        // and later ones are dropped.
                        PLog.sendException(e);
                    }
                }

                // Runs even when detached or after a parse failure; refresh returns early in the
                // detached case.
                refresh();
                //Stop the refreshing indicator
                if (swipeRefreshLayout != null)
                    swipeRefreshLayout.setRefreshing(false);
            }
        };

        // On a network error the list and the views keep their state, and only the pull-to-refresh
        // spinner is stopped.
        Response.ErrorListener errorListenerGallery = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                PLog.sendException(new RuntimeException("Errore listener event detail v2: " + error.toString() + " --- " + error.getMessage()));
                if (swipeRefreshLayout != null)
                    swipeRefreshLayout.setRefreshing(false);
            }
        };

        String url = "gallery.php";
        try {
            CommonFunctions.getRequest(url, responseListenerGallery, errorListenerGallery, params, true, getActivity());
        }

        catch (Exception e)
        {
            // An exception while issuing the request is reported and shown as a connection-error
            // toast.
            PLog.sendException(e);
            Toast.makeText(getActivity(),getString(R.string.errore_connessione),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetching here rather than in onCreateView reloads the favourites every time the user comes
     * back to this screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            getPhotoGallery();
        }
    }

    /**
     * The fragment starts with an empty list; its data comes only from the fetch in onResume.
     */
    public static Fragment newInstance(int page)
    {
        Fragment fragment = new GalleryFavouriteFragment();

        return fragment;
    }

}
