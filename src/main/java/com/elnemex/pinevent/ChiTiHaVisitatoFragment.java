/*
 * Shows who visited the user's profile. onCreateView attaches an adapter over the fragment's own
 * listaVisitatori, sets the toolbar when hosted by the main activity, and when logged in calls
 * visitors.php. The response listener rebuilds that list in place, keeping server order with no
 * sorting, wraps each user in a PinEventProfileVisit with its type, date and timestamp, then
 * notifies the adapter and switches between list and placeholder. The progress bar comes down on
 * success, on a parse failure, on a network error and when sending throws.
 */
package com.elnemex.pinevent;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.elnemex.adapters.VisitorListAdapter;
import com.elnemex.models.PinEventProfileVisit;
import com.elnemex.models.PinEventScreen;
import com.elnemex.models.PinEventUser;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.Constants;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChiTiHaVisitatoFragment extends Fragment {
	
	/**
	 * Nothing in this class changes it, so the toolbar branch in onCreateView runs unless it is
	 * set from outside.
	 */
	int parentType = Constants.tipoActivity.MAIN_ACTIVITY;
	/**
	 * Owned by this fragment and shared with its adapter, so it must be changed in place; each new
	 * fragment starts empty.
	 */
	ArrayList<PinEventProfileVisit> listaVisitatori = new ArrayList<PinEventProfileVisit>();
	ListView lista;
	RelativeLayout progressBar;
	TextView visitViewPlaceholder;
	LinearLayout parentView;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		View rootView = inflater.inflate(R.layout.visitors_view, container, false);
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.CHI_TI_HA_VISITATO);

        lista = (ListView) rootView.findViewById(R.id.visitListView);
        progressBar = (RelativeLayout) rootView.findViewById(R.id.progress_bar);
	    visitViewPlaceholder = (TextView) rootView.findViewById(R.id.visitViewPlaceholder);
	    parentView = (LinearLayout) rootView.findViewById(R.id.visitContainerView);

        // Must run before getVisitors, because the response listener casts the adapter to
        // VisitorListAdapter.
        initListaVisitatoriCommonFunction();
		lista.setSelection(0);
		
		// That branch casts the host to MainActivity.
		if (parentType == Constants.tipoActivity.MAIN_ACTIVITY)
		{
            MainActivity parent = (MainActivity) getActivity();
			parent.toolbar.setVisibility(View.VISIBLE);
			parent.title.setText(getString(R.string.visite_profilo));
			
		}
		 // The placeholder is hidden at once; the response shows it again if no visitors come
		 // back.
		 if (PineventApplication.getInstance().getSession().isLogged())
		 {
			getVisitors();
			lista.setVisibility(View.VISIBLE);
			visitViewPlaceholder.setVisibility(View.GONE);
		 }
		 else
		 {
			 visitViewPlaceholder.setVisibility(View.VISIBLE);
			 lista.setVisibility(View.GONE);
			 visitViewPlaceholder.setText(getString(R.string.devi_essere_loggato));
		 }
		
		return rootView;
    }

    public void initListaVisitatoriCommonFunction()
    {
        VisitorListAdapter adapter = new VisitorListAdapter(getActivity(), R.layout.partecipant_list_item, this.listaVisitatori);
        lista.setAdapter(adapter);
    }
	
	public void getVisitors()
	{
		progressBar.setVisibility(View.VISIBLE);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", PineventApplication.getInstance().getSession().getId());
		params.put("token", PreferencesManager.getSharePreferenceToken(getActivity()));
		Response.Listener<String> responseListenerVisitors = new Response.Listener<String>() {
            @Override
			public void onResponse(String response)
			{
				PLog.d("MyVisitorsResponse: " + response);
				try
				{
					JSONObject root = new JSONObject(response);
					// If "visitors" is missing this throws before clear, so the previous visitors
					// stay listed.
					JSONArray visitatori = root.getJSONArray("visitors");
					listaVisitatori.clear();
					for (int i=0; i < visitatori.length();i++)
					{
						JSONObject user = visitatori.getJSONObject(i);
						String twid = JSONParser.getString(user, "twid");
						String twUrl = "null";
						// A twid of "null" leaves twUrl as "null", which PinEventUser turns into
						// null.
						if (!twid.equals("null")) twUrl = "https://twitter.com/intent/user?user_id=" + JSONParser.getString(user, "twid");
						PLog.d(twid + ", " + twUrl);
						// is_friend is read as an int: only 1 gives true, so 0, 2 or any other
						// value gives false, while is_checked is read directly as a boolean.
						int isFriend = JSONParser.getInt(user, "is_friend");
						boolean isFriendBoolean = false;
						if (isFriend == 1) isFriendBoolean = true;
						PinEventProfileVisit newVisit = new PinEventProfileVisit(new PinEventUser(JSONParser.getString(user, "uid"), JSONParser.getString(user, "name"), 
								JSONParser.getString(user, "surname"), JSONParser.getString(user, "company"), 
								JSONParser.getString(user, "role"), JSONParser.getString(user, "pic"),
								JSONParser.getString(user, "fbid"), JSONParser.getString(user, "lkurl"),
								twUrl,
								JSONParser.getBoolean(user, "is_checked"),
								isFriendBoolean, null), JSONParser.getInt(user, "type"), JSONParser.getString(user, "date"));
						// A non-numeric timestamp throws NumberFormatException. That is caught
						// below and ends parsing; the visitors read so far stay listed.
						newVisit.setTimestamp(Long.parseLong(JSONParser.getString(user, "timestamp")));
						listaVisitatori.add(newVisit);
					}
					
					if (lista == null)
					{
						PLog.d("visitList null");
					}
					else {
						((VisitorListAdapter) lista.getAdapter()).notifyDataSetChanged();
						lista.setSelection(0);
					}
					// In this logged-in case the placeholder shows its layout text, since its text
					// is set only in the logged-out branch.
					if (listaVisitatori.size() == 0)
					{
						visitViewPlaceholder.setVisibility(View.VISIBLE);
						lista.setVisibility(View.GONE);
					}
					else {
						lista.setVisibility(View.VISIBLE);
						visitViewPlaceholder.setVisibility(View.GONE);
					}
					
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// The list may be cleared or partly refilled; the adapter must see that.
					((VisitorListAdapter) lista.getAdapter()).notifyDataSetChanged();
				}
				// Hidden after both the success path and the parse-failure path.
				progressBar.setVisibility(View.GONE);
			}
		};

		Response.ErrorListener errorListenerDismissLoading = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				progressBar.setVisibility(View.GONE);
                // On a network error only the spinner is hidden and the error reported; the list
                // keeps its previous entries and no message is shown.
                PLog.sendException(new RuntimeException("Errore listener dismiss loading: " + error.toString() + " --- " + error.getMessage()));
			} 
		};
        try {
            // A synchronous throw here hides the spinner and shows a connection-error snackbar on
            // parentView.
            CommonFunctions.getRequest("visitors.php", responseListenerVisitors, errorListenerDismissLoading, params, true, getActivity());
        }
        catch (Exception e)
        {
            if (PLog.isDebuggable())e.printStackTrace();
            else Crashlytics.getInstance().core.logException(e);
            progressBar.setVisibility(View.GONE);
            Snackbar.make(parentView, getString(R.string.errore_connessione), Snackbar.LENGTH_LONG).show();
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
        // Restores the current-screen marker when the fragment resumes without its view being
        // recreated.
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.CHI_TI_HA_VISITATO);
	}
	
	/**
	 * The position is ignored, and unlike the other screens no arguments bundle is set.
	 */
	public static Fragment newInstance(int position) 
    {
        Fragment fragment = new ChiTiHaVisitatoFragment();
        return fragment;
    }

}
