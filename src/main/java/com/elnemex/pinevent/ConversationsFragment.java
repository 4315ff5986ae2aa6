/*
 * Shows the signed-in user's conversations, fetched from messages.php with req=conversations and
 * held in listaConversazioni, which ConvListAdapter renders. onCreateView binds the views and
 * attaches the adapter, then fetches if the session is logged in and otherwise shows the
 * placeholder text; onResume and refresh fetch again on the same condition. The response handler
 * rebuilds the list in place, sorts it newest first and notifies the adapter. Tapping a row opens
 * ChatActivity. Long-pressing a row opens a context menu whose delete entry asks for confirmation,
 * sends a delete_conversation request and removes the row at once. When parentType says the host
 * is MainActivity, the fragment also updates that activity's toolbar, badge and unread count.
 */
package com.elnemex.pinevent;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elnemex.adapters.ConvListAdapter;
import com.elnemex.models.PinEventConv;
import com.elnemex.models.PinEventScreen;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.Constants;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationsFragment extends Fragment {
    TextView conversationViewPlaceholder;

    ListView listViewConversazioni;
    RelativeLayout progressBar;
    private ConvListAdapter adapter;

    /**
     * Stays -1 until onCreateView copies it from the arguments. It is only compared with
     * Constants.tipoActivity.MAIN_ACTIVITY to decide whether the host may be cast to MainActivity.
     */
    int parentType = -1;

    /**
     * The response handler clears and refills this same instance, which initListaConversazioni
     * hands to the adapter. Clicks and deletes index into it by list position, so its order must
     * match the rows on screen.
     */
    ArrayList<PinEventConv> listaConversazioni = new ArrayList<>();

    /**
     * Puts parentType in the arguments Bundle rather than a field, so the value survives when the
     * system re-creates the fragment. onCreateView calls getArguments() without a null check, so
     * the fragment must be built here or be given the same arguments.
     */
    public static ConversationsFragment newInstance(int parentType) {
        ConversationsFragment fragment = new ConversationsFragment();
        Bundle args = new Bundle();
        args.putInt("parentType", parentType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.conversations_view, container, false);
        conversationViewPlaceholder = (TextView) rootView.findViewById(R.id.conversationViewPlaceholder);
        listViewConversazioni = (ListView) rootView.findViewById(R.id.conversationsListView);
        progressBar = (RelativeLayout) rootView.findViewById(R.id.progress_bar);

        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.CONVERSATIONS);

        parentType = getArguments().getInt("parentType");
        PLog.d("parentType: " + getArguments().getInt("parentType"));

        // Opening the list clears the messages badge counter before any data arrives.
        PineventApplication.getInstance().getSession().setTextBadgeMessages(0);
        // The adapter must be attached before any request goes out, also one made after a later
        // sign-in by onResume or refresh, because the response handler casts the list's adapter
        // to call notifyDataSetChanged.
        initListaConversazioni();
        if (PineventApplication.getInstance().getSession().isLogged()) {
            getConversations();
        } else {

            listViewConversazioni.setVisibility(View.GONE);
            conversationViewPlaceholder.setVisibility(View.VISIBLE);
            conversationViewPlaceholder.setText(getString(R.string.devi_essere_loggato));
        }
        // Only touches the toolbar, title and chat badge when the caller declared MainActivity as
        // host. A ClassCastException from a different host is reported through PLog instead of
        // crashing.
        if (parentType == Constants.tipoActivity.MAIN_ACTIVITY) {
            try {
                MainActivity parent = (MainActivity) getActivity();
                parent.toolbar.setVisibility(View.VISIBLE);
                parent.title.setText(getString(R.string.chat));
                if (parent.chatBadgeTextview != null) {
                    parent.chatBadgeTextview.setVisibility(View.GONE);
                }
            } catch (ClassCastException e) {
                PLog.sendException(e);
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.CONVERSATIONS);
        if (PineventApplication.getInstance().getSession().isLogged()) {
            getConversations();
        } else {
            conversationViewPlaceholder.setVisibility(View.VISIBLE);
            conversationViewPlaceholder.setText(getString(R.string.devi_essere_loggato));
        }
        // update unread
        if (parentType == Constants.tipoActivity.MAIN_ACTIVITY) {
            MainActivity parent = (MainActivity) getActivity();
            try {
                CommonFunctions.getUnread(getActivity(), parent.responseListenerPush);
            } catch (Exception e) {
                PLog.sendException(e);
            }
        }
    }

    /**
     * Public reload hook for the host. It uses the same logged-in check as onResume, but does not
     * reset the current screen or the unread count.
     */
    public void refresh() {
        if (PineventApplication.getInstance().getSession().isLogged()) {
            getConversations();
        } else {
            conversationViewPlaceholder.setVisibility(View.VISIBLE);
            conversationViewPlaceholder.setText(getString(R.string.devi_essere_loggato));
        }
    }

    /**
     * Sends the session uid, device id and stored token with req=conversations. The two listeners
     * below do all the work when the reply arrives.
     */
    private void getConversations() {
        PLog.d("getConversations ");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", PineventApplication.getInstance().getSession().getId());
        params.put("req", "conversations");
        params.put("udid", PineventApplication.getInstance().getDeviceId_2() );
        params.put("token", PreferencesManager.getSharePreferenceToken(getActivity()));


        Response.Listener<String> responseListenerConversations = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                PLog.d("MyConvResponse: " + response);
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(response);
                    // Only a reply with error == 0 replaces the list. Any other code leaves the
                    // old rows and visibility as they were, although the adapter is still notified
                    // below.
                    if (json.getInt("error") == 0) {
                        JSONArray conversazioni = json.getJSONArray("conversations");
                        listaConversazioni.clear();
                        for (int i = 0; i < conversazioni.length(); i++) {
                            JSONObject c = conversazioni.getJSONObject(i);
                            String uid;
                            // Entries without a "uid" key get "-1" (logged as broadcast messages)
                            // instead of aborting the whole parse.
                            try {
                                uid = c.getString("uid");

                            } catch (Exception e) {
                                uid = "-1";
                                PLog.d("messaggio di broadcast");
                            }
                            // Any other missing or mistyped key throws a JSONException that ends
                            // the loop. Rows added before it stay in the cleared list, and the
                            // placeholder is shown. The "unseen" text maps to unread: "0" gives
                            // false, and any other text, such as "2", gives true.
                            PinEventConv toAdd = new PinEventConv(
                                    uid,
                                    c.getString("name"),
                                    c.getString("surname"),
                                    c.getString("company"),
                                    c.getString("role"),
                                    c.getString("pic"),
                                    c.getString("message"),
                                    c.getString("date"),
                                    c.getString("unseen").compareTo("0") != 0,
                                    c.getInt("unread_counter"),
                                    c.getInt("broadcast"),
                                    c.getBoolean("relator"),
                                    c.getInt("type")
                            );
                            PLog.d("Data messaggio: " + toAdd.lastMessageDate);
                            listaConversazioni.add(toAdd);
                        }
                        // Sorts descending on dates in "dd/MM/yyyy HH:mm". For example,
                        // "05/03/2016 14:30" comes before "04/03/2016 09:00". A date that does
                        // not parse (or is empty) counts as the oldest.
                        Collections.sort(listaConversazioni, new Comparator<PinEventConv>() {
                            @Override
                            public int compare(PinEventConv conv1, PinEventConv conv2) {
                                // The epoch defaults stand in for dates that fail to parse, which
                                // is what puts them last in the descending order.
                                Date d1 = new Date(0), d2 = new Date(0);
                                // Built on each comparison with the device's default locale and
                                // time zone.
                                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                                try {
                                    d1 = sdf.parse(conv1.lastMessageDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    d2 = sdf.parse(conv2.lastMessageDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                return d2.compareTo(d1);
                            }
                        });
                        // Uses the length of the server array, not the parsed list, to choose
                        // between the list and the placeholder.
                        if (conversazioni.length() == 0) {
                            conversationViewPlaceholder.setVisibility(View.VISIBLE);
                            listViewConversazioni.setVisibility(View.GONE);
                        } else {
                            listViewConversazioni.setVisibility(View.VISIBLE);
                            conversationViewPlaceholder.setVisibility(View.GONE);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    conversationViewPlaceholder.setVisibility(View.VISIBLE);
                    listViewConversazioni.setVisibility(View.GONE);
                }

                // Notifies through the ListView's own adapter; the cast succeeds because
                // initListaConversazioni installed a ConvListAdapter.
                if (listaConversazioni == null) {
                    PLog.d("convList null");
                } else {
                    ((ConvListAdapter) listViewConversazioni.getAdapter()).notifyDataSetChanged();
                }
                progressBar.setVisibility(View.GONE);
            }
        };

// Hides the spinner and reports the failure. The toast is shown only while the fragment is
// attached, because getString needs an attached fragment.
Response.ErrorListener errorListenerConversations = new Response.ErrorListener() {
    @Override
    public void onErrorResponse(VolleyError error) {
        progressBar.setVisibility(View.GONE);
        PLog.sendException((new RuntimeException("Errore listener convesations: " +
                error.toString() + " --- " + error.getMessage())));
        if (getActivity() != null && isAdded()) {
            Toast.makeText(getActivity(), getString(R.string.recupero_convers), Toast.LENGTH_SHORT).show();
        }

    }
};

        // getRequest can throw before any listener runs. In that case the progress bar is hidden
        // here and a connection error toast is shown.
        try {
            CommonFunctions.getRequest("messages.php", responseListenerConversations, errorListenerConversations, params, true, getActivity());
        } catch (Exception e) {
            PLog.sendException(e);
            progressBar.setVisibility(View.GONE);
            if (getActivity() != null && isAdded()) {
                Toast.makeText(getActivity(), getString(R.string.errore_connessione), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Passes the contact uid, the full name and eidBroadcast to ChatActivity. The "broadcast"
     * extra comes from the relator flag: 1 when relator is true and 0 otherwise. It always returns
     * true.
     */
    private boolean setMessageViewOpen(PinEventConv c) {
        // open ChatActivity
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("userId", c.uid);
        intent.putExtra("username", c.name + " " + c.surname);
        intent.putExtra("eid", c.eidBroadcast);
        if (!c.relator)
            intent.putExtra("broadcast", 0);
        else
            intent.putExtra("broadcast", 1);

        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.pull_in_right,
                R.anim.push_out_left);
        return true;
    }

    /**
     * The list and the adapter share listaConversazioni, so later in-place changes show up after a
     * notifyDataSetChanged call.
     */
    private void initListaConversazioni() {

        PLog.d("inizializzo la lista delle conversazioni");
        adapter = new ConvListAdapter(getActivity(), R.layout.conversation_list_item, listaConversazioni);
        listViewConversazioni.setAdapter(adapter);

        listViewConversazioni.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clears the unread flag only in memory, so the row shows as read when the list is
                // next redrawn, until a refresh brings the server's value back.
                PinEventConv c = listaConversazioni.get(position);
                c.unread = false;
                PLog.d("setMessageViewOpen initlistamessaggi");
                setMessageViewOpen(c);
            }
        });

        // Long-pressing a row now leads to onCreateContextMenu and then onContextItemSelected.
        registerForContextMenu(listViewConversazioni);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.conversation_menu, menu);
    }

    /**
     * Captures both the item and its position when the dialog opens. The OK handler uses the item
     * for the server request and the position for the local removal.
     */
    private void deleteConversations(final int position){
        PLog.d("position: " + position);
        final PinEventConv convItem = listaConversazioni.get(position);
        String name = convItem.name + " " + convItem.surname;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.delete_message, name));

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Removes the row right after sending the request, without waiting for the server.
                // Whatever the server answers is only logged.
                sendDeleteRequest(convItem);
                adapter.deleteConversationByPosition(position);
                adapter.notifyDataSetChanged();
                dialogInterface.dismiss();

            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Identifies the conversation by the contact's uid (contact_id). Success and failure both end
     * in a log line, so the user sees no error if the delete fails.
     */
    private void sendDeleteRequest(PinEventConv item){
        //UID, UDID, REQ=delete_conversation, contact_id, token

        Response.ErrorListener responseError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                PLog.d("error volley: " + String.valueOf(volleyError.networkResponse));
            }
        };
        Response.Listener<String> response = new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                PLog.d("response: " + s);
            }
        };

        final HashMap<String, String> params = new HashMap<>();
        params.put("uid", PineventApplication.getInstance().getSession().getId());
        params.put("udid", PineventApplication.getInstance().getDeviceId_2() );
        params.put("req", "delete_conversation");
        params.put("contact_id", item.uid);
        params.put("token", PreferencesManager.getSharePreferenceToken(getActivity()));

        try {
            CommonFunctions.getRequest("messages.php", response, responseError, params, true, getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * info.position is the row index of the long-pressed item. It is available because the menu
     * was registered on the ListView, and it lines up with listaConversazioni.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.menu_delete:
                deleteConversations(info.position);
                result = true;
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }




}
