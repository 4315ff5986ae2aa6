/*
 * Live tweet tab of the event detail. onCreateView picks a mode from the parent's event. Without a
 * hashtag it shows the suggestion button, whose dialog feeds suggerisciHashtag and a GET to
 * hashtag.php. With a hashtag it wires the compose button and calls caricaTweet. caricaTweet needs
 * an active Twitter session: without one it arms the login button and runs again after a login,
 * whose result reaches the button through onActivityResult. With a session it refills the list
 * behind the adapter.
 */
package com.elnemex.pinevent.scheda_evento;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.twitter.DialogOneButton;
import com.elnemex.twitter.HashtagService;
import com.elnemex.twitter.PinEventTwitterApi;
import com.elnemex.twitter.Tweet;
import com.elnemex.twitter.TwitterClient;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.JSONParser;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;
import com.google.gson.Gson;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.tweetui.TweetView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Live tweet tab: the tweets with the event's hashtag (a tap opens SingleTweet), a button to tweet
 * about the event and, for an event without hashtag, the hashtag suggestion.
 */
public class SchedaEventoLiveTweetFragmentFabric extends Fragment {

    /**
     * Parent event-detail fragment; its event supplies the hashtag and id for every call here.
     */
    SchedaEventoFragmentCommon schedaEvento;
    TextView placeholder;
    TwitterLoginButton twitterLoginButton;
    /**
     * Backing list of the adapter; caricaTweet clears and refills it in place and then notifies
     * the adapter.
     */
    ArrayList<Tweet> tweets = new ArrayList<Tweet>();
    ArrayAdapter<Tweet> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_scheda_evento_live_tweet, container, false);
        schedaEvento = (SchedaEventoFragmentCommon) getParentFragment();

        placeholder = (TextView) rootView.findViewById(R.id.placeholder);
        twitterLoginButton = (TwitterLoginButton) rootView.findViewById(R.id.twitter_login_button);
        View scrivi = rootView.findViewById(R.id.scrivi_tweet);
        View suggerisci = rootView.findViewById(R.id.suggerisci_hashtag);

        // Layout id 0 is never inflated, because the overridden getView builds every row itself.
        adapter = new ArrayAdapter<Tweet>(getActivity(), 0, tweets) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new TweetView is built for each row and convertView is ignored. The app Tweet
                // is turned into JSON and parsed as the SDK Tweet through the shared keys id_str,
                // text, favorite_count, created_at and user. The same JSON goes to SingleTweet.
                final String tweetJson = new Gson().toJson(getItem(position));
                // idStr must hold digits; a null or non-numeric id makes Long.parseLong throw
                // while the row is drawn.
                final long tweetId = Long.parseLong(getItem(position).idStr);
                TweetView tv = new TweetView(getContext(), new Gson().fromJson(tweetJson, com.twitter.sdk.android.core.models.Tweet.class), R.style.tw__TweetLightStyle);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), SingleTweet.class);
                        intent.putExtra("tweet_id", tweetId);
                        intent.putExtra("tweet", tweetJson);
                        startActivity(intent);
                    }
                });
                return tv;
            }
        };
        ((ListView) rootView.findViewById(R.id.lista_tweet)).setAdapter(adapter);

        // Suggestion mode for a missing event, a null hashtag or an empty one; a hashtag of only
        // spaces still counts as present.
        if (schedaEvento.event == null || schedaEvento.event.hashtag == null || schedaEvento.event.hashtag.equals("")) {
            scrivi.setVisibility(View.GONE);
            suggerisci.setVisibility(View.VISIBLE);
            placeholder.setVisibility(View.VISIBLE);
            placeholder.setText(getString(R.string.nessun_hashtag));
            suggerisci.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new DialogOneButton(getActivity()) {
                        @Override
                        public void method(String text) {
                            suggerisciHashtag(text);
                        }
                    }.show();
                }
            });
        } else {
            scrivi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The draft text is the hashtag plus one space, e.g. hashtag "abc" gives "abc
                    // ".
                    TwitterClient.composeTweet(schedaEvento.event.hashtag + " ", schedaEvento.event, getActivity());
                }
            });
            caricaTweet();
        }
        return rootView;
    }

    /**
     * Reads the tweets with the hashtag; without a Twitter session it first offers the Twitter login.
     */
    void caricaTweet() {
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        // Without a session the search is not attempted. The method returns after arming the login
        // button, and a successful login calls caricaTweet again, which then finds the session.
        if (session == null) {
            placeholder.setVisibility(View.VISIBLE);
            placeholder.setText(getString(R.string.no_twitter_session));
            twitterLoginButton.setVisibility(View.VISIBLE);
            twitterLoginButton.setCallback(new Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> result) {
                    twitterLoginButton.setVisibility(View.GONE);
                    caricaTweet();
                }

                @Override
                public void failure(TwitterException exception) {
                    // A failed login is only logged, and the button stays visible for another try.
                    PLog.d("live tweet - login failure " + exception.getMessage());
                }
            });
            return;
        }

        // Search query is the hashtag as stored, with count 50.
        new PinEventTwitterApi(session).hashtag().tweets(schedaEvento.event.hashtag, 50).enqueue(new Callback<HashtagService.Risultati>() {
            @Override
            public void success(Result<HashtagService.Risultati> result) {
                // getString and the views need the fragment to be attached, so a reply arriving
                // after the tab is gone is dropped.
                if (!isAdded())
                    return;
                tweets.clear();
                // A missing body or statuses array leaves the list empty, which shows the
                // no-tweets placeholder.
                if (result.data != null && result.data.statuses != null)
                    tweets.addAll(result.data.statuses);
                adapter.notifyDataSetChanged();
                placeholder.setVisibility(tweets.isEmpty() ? View.VISIBLE : View.GONE);
                placeholder.setText(getString(R.string.nessun_tweet));
            }

            @Override
            public void failure(TwitterException exception) {
                PLog.d("live tweet - failure " + exception.getMessage());
                if (isAdded())
                    Toast.makeText(getActivity(), R.string.error_tweet, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends the hashtag the user suggests for this event to the server.
     */
    void suggerisciHashtag(String hashtag) {
        // The params are uid, token, eid and the suggested text; getRequest adds lang and drops
        // any null value, e.g. a missing token.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", PineventApplication.getInstance().getSession().getId());
        params.put("token", PreferencesManager.getSharePreferenceToken(getActivity()));
        params.put("eid", "" + schedaEvento.event.id);
        params.put("hashtag", hashtag);

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                PLog.d("MyHashtagResponse: " + response);
                JSONObject o = JSONParser.getObject(response);
                // The success message appears only when the reply parses and its "error" is 0. A
                // missing key reads as -1, so {"error":1}, an empty object or unparsable text all
                // show errore_operazione.
                if (isAdded())
                    Toast.makeText(getActivity(), o != null && o.optInt("error", -1) == 0 ? R.string.hashtag_suggerito : R.string.errore_operazione, Toast.LENGTH_LONG).show();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and server errors are reported through PLog and, while the fragment is
                // attached, as a connection toast.
                PLog.sendException(new RuntimeException("Errore listener hashtag: " + error.toString() + " --- " + error.getMessage()));
                if (isAdded())
                    Toast.makeText(getActivity(), R.string.errore_connessione, Toast.LENGTH_LONG).show();
            }
        };
        try {
            // With relative true the endpoint resolves under the app server; errors while building
            // or queueing land in the catch below.
            CommonFunctions.getRequest("hashtag.php", responseListener, errorListener, params, true, getActivity());
        } catch (Exception e) {
            PLog.sendException(e);
            Toast.makeText(getActivity(), R.string.errore_connessione, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the Twitter auth result to the login button is what lets the callback set in
        // caricaTweet fire.
        if (requestCode == TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE && twitterLoginButton != null)
            twitterLoginButton.onActivityResult(requestCode, resultCode, data);
    }
}
