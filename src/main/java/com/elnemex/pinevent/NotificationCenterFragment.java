/*
 * Shows the logged-in user's notifications in a list that is paged from the server ten items at a
 * time. onCreateView binds the views and takes over the main activity's toolbar when hosted there.
 * It wires the list through initListaNotificationCommonFunction, then either starts the first
 * fetch or shows a login message. getNotifications sends uid, udid, token, limit and offset,
 * parses the JSON array into the shared session list and refreshes the adapter. indexLast is the
 * shared paging cursor: pull-to-refresh resets it to 0, and scrolling to the end of the list moves
 * it to the current item count.
 */
package com.elnemex.pinevent;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elnemex.adapters.NotificationListAdapter;
import com.elnemex.models.PinEventNotification;
import com.elnemex.models.PinEventScreen;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.Constants;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationCenterFragment extends Fragment {


    /**
     * View references are null until onCreateView binds them, which is why the response handler
     * checks some of them before use.
     */
    TextView contViewPlaceholder = null;
    RecyclerView listaNotifiche = null;
    LinearLayout parentView = null;
    SwipeRefreshLayout swipeRefreshLayout = null;
    RelativeLayout progressBar = null;

    /**
     * Stays -1 until onCreateView reads it from the arguments that newInstance stores.
     */
    int parentType = -1;
    /*
      declaring ref to the object TextView that is in the toolbar in the main-activity
     */

    TextView notificheBadgeTextview = null;
    /**
     * Offset sent with the next request. A value of 0 means a first page, so the response handler
     * clears the session list before adding to it. For example, after the first ten items are
     * shown and the user scrolls to the end, it becomes 10 and the next request asks for offset
     * 10.
     */
    public int indexLast = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.notification_center_fragment, container, false);

        // setCurrentScreen also logs the screen and sends it to analytics, so this records a
        // screen view each time the view is created.
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.NOTIFICATION);


        contViewPlaceholder = (TextView) rootView.findViewById(R.id.contViewPlaceholder);
        listaNotifiche = (RecyclerView) rootView.findViewById(R.id.listView);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        progressBar = (RelativeLayout) rootView.findViewById(R.id.progress_bar);
        parentView = (LinearLayout) rootView.findViewById(R.id.contContainerView);
        // getArguments() is only non-null when the fragment was built through newInstance; any
        // other construction fails here.
        parentType = getArguments().getInt("parentType");

        PLog.d("parentType: " + getArguments().getInt("parentType"));

        // Only in the main activity does the fragment set the toolbar title, hide the badge and
        // keep the badge view; elsewhere notificheBadgeTextview stays null and getNotifications
        // leaves the badge alone.
        if (parentType == Constants.tipoActivity.MAIN_ACTIVITY){
            try {
                // A host that is not really a MainActivity throws here; the exception is reported
                // through PLog.sendException and the badge reference stays null.
                final MainActivity parent = (MainActivity) getActivity();
                parent.toolbar.setVisibility(View.VISIBLE);
                parent.title.setText(getString(R.string.notifiche));
                parent.notificheBadgeTextview.setVisibility(View.GONE);
                notificheBadgeTextview = parent.notificheBadgeTextview;

            } catch (Exception e){
                PLog.sendException(e);
            }
        }

        // Must run before getNotifications, because the response handler casts the adapter set
        // here to NotificationListAdapter and calls notifyDataSetChanged on it.
        initListaNotificationCommonFunction(notificheBadgeTextview);

        // Opening this screen resets the unread count kept in the session.
        PineventApplication.getInstance().getSession().setTextBadgeNotification(0);

        // Logged-out users never trigger a request; the list container is hidden and the
        // placeholder shows the login message.
        if (PineventApplication.getInstance().getSession().isLogged()){
            getNotifications(notificheBadgeTextview);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            contViewPlaceholder.setVisibility(View.GONE);

        } else {
            contViewPlaceholder.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.GONE);
            contViewPlaceholder.setText(getString(R.string.devi_essere_loggato));
        }

        return rootView;

    }

    /**
     * Sets up the RecyclerView with a vertical LinearLayoutManager and the adapter, and adds two
     * triggers for getNotifications: pull-to-refresh and scrolling to the last item.
     */
    public void initListaNotificationCommonFunction (final TextView notificheBadgeTextview){
        /*
            init the list view
         */
        NotificationListAdapter adapter =  new NotificationListAdapter(getActivity(), null);

        listaNotifiche.setScrollContainer(false);

        // use a linear layout manager
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        listaNotifiche.setLayoutManager(mLayoutManager);
        listaNotifiche.setAdapter(adapter);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // postDelayed with 0 queues the reload on the handler's looper so it runs after
                // this callback returns. Resetting indexLast first makes the request start at
                // offset 0, so the handler replaces the list instead of appending to it.
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        indexLast = 0;
                        getNotifications(notificheBadgeTextview);
                    }
                }, 0);
            }
        });



        //attach a listener to get the scroll down behavior:
        listaNotifiche.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount  = mLayoutManager.getChildCount();
                int totalItemCount    = mLayoutManager.getItemCount();
                int firstVisibleItem  = mLayoutManager.findFirstVisibleItemPosition();

                PLog.d("-- "+firstVisibleItem + "-" + visibleItemCount + "-" + totalItemCount);

                // True when the last item is on screen. For example, first visible 5 plus 5
                // visible children reaches a total of 10, so a load is considered.
                boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
                if (loadMore) {
                    if (totalItemCount > 0) {
                        // Assumes the adapter's item count equals the size of the session list; it
                        // indexes that list with the adapter count.
                        PinEventNotification tmp = PineventApplication.getInstance().getSession().listaNotifiche.get(totalItemCount-1);
                        if (tmp != null)
                        if (indexLast != totalItemCount) {
                            indexLast = totalItemCount; // TODO: improve this check....
                            PLog.d("onScroll " + firstVisibleItem + "-" + visibleItemCount + "-" + totalItemCount);
                            PLog.d("Load more..." + tmp.message);
                            getNotifications(notificheBadgeTextview);
                        }
                    }
                }
            }
        });

    }

    /**
     * The only shown way to supply the parentType argument that onCreateView requires.
     */
    public static NotificationCenterFragment newInstance(int parentType) {
        NotificationCenterFragment fragment = new NotificationCenterFragment();
        Bundle args = new Bundle();
        args.putInt("parentType", parentType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * getNotifications
     * @param notificheBadgeTextview
     */
    public void getNotifications(final TextView notificheBadgeTextview){
        // Shows the loading overlay; both listeners and the request catch block hide it again.
        if(progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", PineventApplication.getInstance().getSession().getId());
        params.put("udid", PineventApplication.getInstance().getDeviceId_2());
        params.put("token", PreferencesManager.getSharePreferenceToken(getActivity()));
        // Page size is fixed at 10, and offset takes the current cursor, so pages are consecutive
        // only if indexLast was moved to the item count before the call.
        params.put("limit", "10");
        params.put("offset", indexLast + "");
        final Response.Listener<String> responseListenerNotifications = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                PLog.d("Notification Response: " + response);

                // The shared unread count is zeroed on every successful response, before the badge
                // is updated from it.
                PineventApplication.getInstance().getSession().setTextBadgeNotification(0);

                if (notificheBadgeTextview != null) {

                    if (PineventApplication.getInstance().getSession().getTextBadgeNotification() > 0) {
                        notificheBadgeTextview.setVisibility(View.VISIBLE);
                        notificheBadgeTextview.setText(String.valueOf(PineventApplication.getInstance().getSession().getTextBadgeNotification()));
                    } else {
                        notificheBadgeTextview.setText(String.valueOf(PineventApplication.getInstance().getSession().getTextBadgeNotification()));
                        notificheBadgeTextview.setVisibility(View.GONE);
                    }
                }


                // The response must be a JSON array of objects with id, eid, timestamp, push_type,
                // message and read. If any item fails to parse, the rest of the loop is skipped,
                // and the items added before it stay in the list.
                try {
                    JSONArray lista = new JSONArray(response);
                    /*
                        id              -> id notification (i.e. 19)
                        eid             -> long event_id field (i.e. 0)
                        timestamp       -> time/data - (i.e. 2016-01-08 09:48:04)
                        push_type       -> integer, depends by email or push message notification (i.e. 0,1,2)
                        message         -> the body of the notitication (i.e. Sei registrato)
                        read            -> integer, 0=false and 1=true (i.e. 1)

                     */
                    if (indexLast == 0) {
                        // clean the array
                        PineventApplication.getInstance().getSession().listaNotifiche.clear();
                    }

                    for(int i=0;i<lista.length();i++){
                        JSONObject o = lista.getJSONObject(i);
                        PinEventNotification notificationObj = new PinEventNotification(
                                o.getLong("id"),
                                o.getLong("eid"),
                                o.getString("timestamp"),
                                o.getInt("push_type"),
                                o.getString("message"),
                                o.getInt("read")
                        );
                        PLog.d( "messaggio: " + o.getString("message"));
                        PineventApplication.getInstance().getSession().listaNotifiche.add(notificationObj);
                    }
                    // The adapter is notified once after the whole page is added, rather than once
                    // per item.
                    if (listaNotifiche == null) {
                        PLog.d("ListView null");
                    } else {
                        ((NotificationListAdapter) listaNotifiche.getAdapter()).notifyDataSetChanged();
                    }
                    // An empty list after parsing swaps the refresh container for the placeholder;
                    // any items bring the list back.
                    if ((PineventApplication.getInstance().getSession().listaNotifiche.size() == 0) && (listaNotifiche != null) && (contViewPlaceholder != null)) {
                        contViewPlaceholder.setVisibility(View.VISIBLE);
                        swipeRefreshLayout.setVisibility(View.GONE);
                    } else {
                        if ((listaNotifiche != null) && (contViewPlaceholder != null)) {
                            swipeRefreshLayout.setVisibility(View.VISIBLE);
                            contViewPlaceholder.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The session list may be cleared or partly filled; the adapter must see that.
                    ((NotificationListAdapter) listaNotifiche.getAdapter()).notifyDataSetChanged();
                }
                // Ends both the pull-to-refresh spinner and the overlay, whether parsing succeeded
                // or not.
                if(swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);
                }
            }
        };
        // Network or server failures only end the loading UI and report the error; the list keeps
        // its current content.
        Response.ErrorListener errorListenerDismissLoading = new Response.ErrorListener() {
            @Override
            public void onErrorResponse (VolleyError error){
                if(swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);
                }
                PLog.sendException(new RuntimeException("Errore listener dismiss loading: " + error.toString() + " --- " + error.getMessage()));
            }
        };
        try {
            CommonFunctions.getRequest("get_notifications.php",
                    responseListenerNotifications,
                    errorListenerDismissLoading,
                    params, true, getActivity());
        } catch (Exception e) {
            // A request that could not even be sent hides the overlay and shows a connection-error
            // snackbar anchored on parentView.
            PLog.sendException(e);
            progressBar.setVisibility(View.GONE);
            Snackbar
                .make(parentView, getString(R.string.errore_connessione), Snackbar.LENGTH_LONG)
                .show();
        }
    }

    // update current screen in each refresh
    @Override
    public void onResume() {
        super.onResume();
        // Going back to this screen records the screen again, since other screens may have changed
        // the current screen in between.
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.NOTIFICATION);
    }
}
