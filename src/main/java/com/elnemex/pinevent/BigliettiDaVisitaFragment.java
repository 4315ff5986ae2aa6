/*
 * Shows the user's contacts, held in the session's listaContatti. onCreateView attaches an adapter
 * bound to that same session list, sets the toolbar, and when the user is logged in sends a
 * contacts.php request. The response listener rebuilds the list in place, sorts it by surname,
 * notifies the adapter and switches between list and placeholder. Because the adapter holds the
 * session list itself, the refresh only shows if the list is changed in place with clear and add.
 * The progress bar goes up when the request starts and comes down on success, on a parse failure,
 * on a network error and when sending throws.
 */
package com.elnemex.pinevent;

import android.content.Context;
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
import com.elnemex.adapters.BigliettiDaVisitaListAdapter;
import com.elnemex.models.Event;
import com.elnemex.models.PinEventScreen;
import com.elnemex.models.PinEventUser;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BigliettiDaVisitaFragment extends Fragment {

	TextView contViewPlaceholder;
	ListView contactListView;
	RelativeLayout progressBar;
	LinearLayout parentView;
	Context context;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		View rootView = inflater.inflate(R.layout.contacts_view, container, false);
        context = getActivity();
        
        contViewPlaceholder = (TextView) rootView.findViewById(R.id.contViewPlaceholder);
        contactListView = (ListView) rootView.findViewById(R.id.contListView);
        progressBar = (RelativeLayout) rootView.findViewById(R.id.progress_bar);
        parentView = (LinearLayout) rootView.findViewById(R.id.parent_view);
        
        // Must run before getContacts, because the response listener casts the list's adapter to
        // BigliettiDaVisitaListAdapter.
        initListaContatti(null);
        contactListView.setSelection(0);
        		
        MainActivity parent = (MainActivity) context;
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.CONTATTI);
		parent.toolbar.setVisibility(View.VISIBLE);
		parent.title.setText(getString(R.string.contatti));
		
        
        // The placeholder is hidden at once; the response shows it again if no contacts come back.
        if (PineventApplication.getInstance().getSession().isLogged())
        {
        	getContacts(contactListView, contViewPlaceholder, PineventApplication.getInstance().getSession().listaContatti, rootView, context);
        	contViewPlaceholder.setVisibility(View.GONE);
			contactListView.setVisibility(View.VISIBLE);
        }
		else
		{
			contViewPlaceholder.setVisibility(View.VISIBLE);
			contViewPlaceholder.setText(getString(R.string.devi_essere_loggato));
			contactListView.setVisibility(View.GONE);
		}
		
		return rootView;
    }

	
	private void initListaContatti(Event event)
	{
		BigliettiDaVisitaListAdapter adapter_user = new BigliettiDaVisitaListAdapter(getActivity(), R.layout.partecipant_list_item, PineventApplication.getInstance().getSession().listaContatti, event);
		contactListView.setAdapter(adapter_user);
		adapter_user.isContact = true;
	}
	
	private void getContacts(final ListView contListView, final TextView contViewPlaceholder, final ArrayList<PinEventUser> listaContatti, View rootview, final Context context)
	{
		progressBar.setVisibility(View.VISIBLE);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", PineventApplication.getInstance().getSession().getId());
		params.put("method", "list");
		params.put("token", PreferencesManager.getSharePreferenceToken(context));
		Response.Listener<String> responseListenerContacts = new Response.Listener<String>() {

			@Override
			public void onResponse(final String response)
			{
				PLog.d(context, "MyContactsResponse: " + response);
				try
				{
					JSONObject root = new JSONObject(response);
					// If "contacts" is missing this throws before clear, so the previous contacts
					// stay in the list.
					JSONArray contatti = root.getJSONArray("contacts");
					listaContatti.clear();
					for (int i=0; i < contatti.length();i++)
					{
						JSONObject user = contatti.getJSONObject(i);
						String twid = JSONParser.getString(user, "twid");
						String twUrl = "null";
						// A twid of "null" leaves twUrl as the string "null", which the
						// PinEventUser constructor turns into null; any other twid is appended to
						// the Twitter intent URL as user_id.
						if (!twid.equals("null")) twUrl = "https://twitter.com/intent/user?user_id=" + JSONParser.getString(user, "twid");
						PLog.d(context, twid + ", " + twUrl);
						PinEventUser newUser = new PinEventUser(JSONParser.getString(user, "uid"), JSONParser.getString(user, "name"), 
								JSONParser.getString(user, "surname"), JSONParser.getString(user, "company"), 
								JSONParser.getString(user, "role"), JSONParser.getString(user, "pic"),
								JSONParser.getString(user, "fbid"), JSONParser.getString(user, "lkurl"),
								twUrl,
								JSONParser.getBoolean(user, "is_checked"),
								JSONParser.getBoolean(user, "is_friend"), null);
						listaContatti.add(newUser);
					}
					// String.compareTo is case-sensitive, so "Zeta" sorts before "alfa"; a null
					// surname would throw here and land in the catch below.
					Collections.sort(listaContatti, new Comparator<PinEventUser>() {
						public int compare(PinEventUser left, PinEventUser right) {
							return left.surname.compareTo(right.surname);
						}
					});
					
					if (contListView == null)
					{
						PLog.d(context, "chatList null");
					}
					else {
						((BigliettiDaVisitaListAdapter) contListView.getAdapter()).notifyDataSetChanged();
						contListView.setSelection(0);
					}
					// In this logged-in case the placeholder shows its layout text, since its text
					// is set only in the logged-out branch.
					if (listaContatti.size() == 0)
					{
						contViewPlaceholder.setVisibility(View.VISIBLE);
						contListView.setVisibility(View.GONE);
					}
					else {
						contListView.setVisibility(View.VISIBLE);
						contViewPlaceholder.setVisibility(View.GONE);
					}
				}
				catch (Exception e)
				{
		        	e.printStackTrace();    	
					// The list may be cleared or partly refilled; the adapter must see that.
					((BigliettiDaVisitaListAdapter) contListView.getAdapter()).notifyDataSetChanged();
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
                // and views keep their previous state and no message is shown.
                PLog.sendException(new RuntimeException("Errore listener dismiss loading: "+ error.toString()+" --- "+error.getMessage()));
			} 
		};

        try {
            // Sending can throw synchronously; that case hides the spinner and shows a
            // connection-error snackbar.
            CommonFunctions.getRequest("contacts.php", responseListenerContacts, errorListenerDismissLoading, params, true, context);
        }
        catch (Exception e)
        {
            if (PLog.isDebuggable(context))e.printStackTrace();
            else Crashlytics.getInstance().core.logException(e);
            progressBar.setVisibility(View.GONE);
            Snackbar.make(parentView, getString(R.string.errore_connessione), Snackbar.LENGTH_LONG).show();
        }
	}
	

	@Override
	public void onResume() {
		super.onResume();
        // Restores the current-screen marker when returning to this fragment without its view
        // being recreated, since onCreateView is not called again then.
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.CONTATTI);
	}
	
	public static Fragment newInstance(int position) 
    {
        Fragment fragment = new BigliettiDaVisitaFragment();
        Bundle args = new Bundle();
        // Nothing in this class reads this argument.
        args.putInt("", position);
        fragment.setArguments(args);
        return fragment;
    }
}
