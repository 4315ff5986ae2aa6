/*
 * Shows one tweet passed in through the intent and lets the user favourite, retweet or reply to
 * it, or follow its author, through Twitter REST calls. onCreate draws the tweet from its JSON
 * extra, then setTweet fetches it again by id with the active Twitter session to read its
 * favourited, retweeted and following flags, stores it in the tweet field and calls onClick to
 * attach the button handlers. Each handler acts only when the app session is a Twitter one and
 * tweet is loaded; otherwise it opens an alert that can start a Twitter login by calling
 * performClick on the login button, with a callback that retries the action or fetches the tweet
 * again. The action methods check the active Twitter session once more and fall back to login with
 * the shared callback field. tweet.favorited and tweet.retweeted change only in success callbacks,
 * so the next tap picks its direction from what the server accepted.
 */
package com.elnemex.pinevent.scheda_evento;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.elnemex.components.BlockAlert;
import com.elnemex.components.BlockItem;
import com.elnemex.components.PopupOneButton;
import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.twitter.Favourite;
import com.elnemex.twitter.FavouriteService;
import com.elnemex.twitter.PinEventTwitterApi;
import com.elnemex.twitter.RetweetFollowService;
import com.elnemex.twitter.SingleTweetService;
import com.elnemex.twitter.Tweet;
import com.elnemex.twitter.TwitterClient;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.PLog;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.tweetui.TweetView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;

public class SingleTweet extends BaseActivity {
    /**
     * The app's own Tweet model as returned by the fetch in setTweet. It stays null until that
     * fetch succeeds, and every button handler checks it, so no action runs on the JSON copy shown
     * in the TweetView.
     */
    Tweet tweet = null;

    /**
     * Login button driven from code: handlers attach a callback and call performClick to start the
     * Twitter login, and onActivityResult passes the auth result back to it.
     */
    TwitterLoginButton twitterButtonForPubblicaTweet;
    ImageButton followButton, replyButton;
    /**
     * The LikeButton flips its own look on tap; the favourite and unfavourite failure callbacks
     * set it back when the server call fails.
     */
    LikeButton favouriteButton;
    ImageButton retweetButton;
    /**
     * Read from the intent extra and kept so that login callbacks can call setTweet again when the
     * tweet had not loaded yet.
     */
    Long tweetId;

    /**
     * Builds the screen in two stages: the tweet is drawn at once from the JSON extra, and the
     * button states wait for the network fetch that setTweet starts at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_tweet);

        LinearLayout myLayout = (LinearLayout) findViewById(R.id.my_tweet_layout);

        twitterButtonForPubblicaTweet = (TwitterLoginButton) findViewById(R.id.twitter_login_button);
        retweetButton = (ImageButton) findViewById(R.id.retweet_button);
        favouriteButton = (LikeButton) findViewById(R.id.favourite_button);
        favouriteButton.setLikeDrawableRes(R.drawable.ic_favorite_red);
        favouriteButton.setUnlikeDrawableRes(R.drawable.ic_favorite_grey);
        replyButton = (ImageButton) findViewById(R.id.reply_button);
        followButton = (ImageButton) findViewById(R.id.follow_button);
        // The follow button starts hidden and becomes visible only when a fetch succeeds and shows
        // that the author is not followed, or that the app session is not a Twitter one.
        followButton.setVisibility(View.GONE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The layout may have no toolbar. When it has one, the title is cleared and the up arrow
        // is turned on; onOptionsItemSelected handles that arrow.
        if (toolbar != null) {
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }
        // Both extras are required: getExtras() returns null for an intent with no extras, and
        // getLong falls back to 0 when "tweet_id" is absent.
        tweetId=getIntent().getExtras().getLong("tweet_id");
        String tweetString=getIntent().getExtras().getString("tweet");
        PLog.d("tweet: " + tweetString);

        Gson gson=new Gson();
        // The Twitter SDK model is written out in full because its simple name Tweet is already
        // taken by the imported app model used for the tweet field.
        com.twitter.sdk.android.core.models.Tweet t=gson.fromJson(tweetString,com.twitter.sdk.android.core.models.Tweet.class);
        // TweetView renders this parsed copy in the light style. Later changes to the tweet field
        // do not update it.
        TweetView tv = new TweetView(this, t, R.style.tw__TweetLightStyle);
        myLayout.addView(tv);

        //setButtons
        favouriteButton.setLiked(false);
        // The buttons are reset to a neutral state first, so they show nothing from an earlier
        // tweet while the fetch in setTweet is running.
        retweetButton.setImageResource(R.drawable.icon_retweet);
        followButton.setVisibility(View.GONE);
        setTweet(tweetId);

    }

    /**
     * Parses a date in Twitter's text format, for example "Wed Aug 27 13:08:45 +0000 2008", with
     * an English locale so that day and month names match whatever the device language is, and
     * returns it relative to now.
     */
    private String getDataString(String dateString) {
        final SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy",
                Locale.ENGLISH);
        Date date = null;
        try {
            // The zzz pattern also accepts numeric offsets such as +0000 when parsing, so the
            // Twitter format reads as is.
            date = sdf.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // getRelativeTimeSpanString measures from the current time; a date 5 minutes old gives
        // text like "5 minutes ago".
        return DateUtils.getRelativeTimeSpanString(date.getTime()).toString();
    }

    /**
     * Loads the full tweet so that the favourite, retweet and follow buttons can show the user's
     * real relation to it. Listeners are attached on success, or at once when there is no Twitter
     * session.
     */
    private void setTweet(Long tweetId){
       TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        PLog.d("session: "+session);

        // Without a Twitter session no fetch is made and tweet stays null. onClick still attaches
        // the handlers, so any tap leads to the login alert.
        if (session==null){
            onClick();
        }else {

            PinEventTwitterApi twitterApiClient = new PinEventTwitterApi(session);
            SingleTweetService s = twitterApiClient.getTweet();
            // Uses the app's SingleTweetService, built on the current session, and looks the tweet
            // up by its id as a string.
            Call<Tweet> call = s.search(tweetId.toString(), 1);
            call.enqueue(new Callback<Tweet>() {

                @Override
                public void success(Result<Tweet> result) {
                    Tweet fetchedTweet = result.data;
                    // The block reads the app session for its flags, so it runs only while the
                    // application instance exists.
                    if (PineventApplication.getInstance() != null) {
                            PLog.d("Tweet letto: " + fetchedTweet.user.idStr + " - " + fetchedTweet.user.screenName + " - " + fetchedTweet.text + " - id: " + fetchedTweet.idStr + " - favorited: " + fetchedTweet.favorited + " - favoriteCount: " + fetchedTweet.favoriteCount + " - " + fetchedTweet.createdAt);

                                try {
                                    PLog.d("getSingleTweet success");
                                    if (fetchedTweet != null && fetchedTweet.user!=null) {

                                        // The fetched flags count only when the app session is a
                                        // Twitter one. Any other session gets the neutral state,
                                        // whatever the server reported.
                                        if (fetchedTweet.favorited && PineventApplication.getInstance().getSession().isTwitter()) {
                                            //favorito
                                            favouriteButton.setLiked(true);
                                        } else {
                                            //non favorito
                                            favouriteButton.setLiked(false);
                                        }

                                        // The green icon marks a tweet this user has already
                                        // retweeted; the retweet handler then ignores taps.
                                        if (fetchedTweet.retweeted && PineventApplication.getInstance().getSession().isTwitter()){
                                            retweetButton.setImageResource(R.drawable.icon_retweet_green);

                                        }else {
                                            retweetButton.setImageResource(R.drawable.icon_retweet);
                                        }

                                        // The follow button appears when the author is not
                                        // followed or the app session is not a Twitter one, and
                                        // stays hidden only for a Twitter user who already
                                        // follows.
                                        if (fetchedTweet.user.following && PineventApplication.getInstance().getSession().isTwitter())
                                            followButton.setVisibility(View.GONE);
                                        else
                                            followButton.setVisibility(View.VISIBLE);

                                    }
                                    // The tweet is stored even if its user field is missing.
                                    // onClick is called again on every successful fetch, and each
                                    // call replaces the click listeners it set before.
                                    tweet = fetchedTweet;
                                    onClick();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }


                }

                @Override
                public void failure(TwitterException exception) {
                    // On failure onClick is not called from here, so the buttons only have
                    // handlers if an earlier call already attached them.
                    String reason = exception.getMessage();
                    PLog.d("getSingleTweet failure " + reason);
                    Toast.makeText(SingleTweet.this, R.string.error_tweet, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    //quando clicco sul bottone "like/dislike al tweet"
    private void like() {
        // The toggle runs only for a Twitter app session with the tweet loaded. favouriteAction
        // takes the direction from tweet.favorited, not from the button's new look.
        if (PineventApplication.getInstance().getSession().isTwitter() && tweet!=null) {


            // The analytics event below is sent right after the request is queued, before the
            // server answers, and only when the app session has a mail address.
            favouriteAction(tweet);

            //Prendo i dati dell'utente già memorizzati localmente e li invio al servizio per submittare
            if (PineventApplication.getInstance() != null && PineventApplication.getInstance().getSession() != null && PineventApplication.getInstance().getSession().getMail() != null)
                CommonFunctions.firebaseAnalyticsSendEvent(PineventApplication.getInstance().getSession().getId(), PineventApplication.getInstance().getSession().getMail(), null,"LIKE_TWEET", getBaseContext());

        } else {

            // Item 0 means yes and item 1 means no. Only item 0 is handled, so choosing no does
            // nothing in this listener.
            final BlockAlert alert = new BlockAlert(SingleTweet.this);
            alert.setHeaderTitle(getString(R.string.attenzione));
            alert.setHeaderMessage(getString(R.string.operation_no_login));
            alert.add(0, getString(R.string.si), 0);
            alert.add(1, getString(R.string.no), 1);
            alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
                @Override
                public void onItemSelected(BlockItem item) {
                    switch (item.getItemId()) {
                        case 0: {
                            //Se sono già loggato come utente su pinevent, faccio accedere a twitter
                            if (PineventApplication.getInstance().getSession().isLogged()) {
                                // The join flag on the TwitterClient singleton is set before login
                                // starts. The success callback then uses loadMyInfoAndJoin, which
                                // takes the extra argument 0.
                                TwitterClient.getInstance().join = true;
                                Callback<TwitterSession> callback = new Callback<TwitterSession>() {
                                    @Override
                                    public void success(Result<TwitterSession> result) {
                                        PLog.d("onsuccess ");
                                        // Once login succeeds, the session is read back from the
                                        // session manager rather than from the result object.
                                        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
                                        TwitterAuthToken authToken = session.getAuthToken();
                                        PLog.d("userid" + session.getUserId());
                                        PLog.d(session.getUserName());
                                        TwitterClient.getInstance().loadMyInfoAndJoin(session.getUserId(), authToken.token, session, 0,SingleTweet.this);
                                        // If the tweet was already loaded, the favourite is
                                        // retried at once. Otherwise the tweet is fetched again,
                                        // which attaches the handlers but does not repeat the tap.
                                        if (tweet != null) {
                                            //è caricato
                                            favouriteAction(tweet);
                                        } else {
                                            //sto caricando
                                            setTweet(tweetId);
                                        }

                                    }

                                    @Override
                                    public void failure(TwitterException exception) {
                                        PLog.d("failure");
                                    }
                                };
                                // The callback is attached first and performClick then starts the
                                // Twitter login. The result comes back through onActivityResult,
                                // which passes it to this button.
                                CommonFunctions.buttonTwitterLoginAndJoin(twitterButtonForPubblicaTweet, callback);
                                twitterButtonForPubblicaTweet.performClick();
                            } else {
                                //Se non ho i dati dell'utente su pinevent, vado alla schermata di login
                                Intent i = new Intent(SingleTweet.this, MainActivity.class);
                                startActivity(i);
                            }


                            break;

                        }

                    }
                }
            });

            alert.show();
        }

    }


    /**
     * Attaches the handlers for like, retweet, reply and follow. Each one uses the same gate, a
     * Twitter app session with tweet loaded, and the same login alert when that gate fails.
     */
    public void onClick() {
        // Both directions call like(), because the direction comes from the tweet's stored state
        // and not from which LikeButton event fired.
        favouriteButton.setOnLikeListener(new OnLikeListener() {
            @Override
            public void liked(LikeButton likeButton) {
                like();
            }

            @Override
            public void unLiked(LikeButton likeButton) {
                like();
            }
        });

        //------------------------------------------------------retweet-----------------------------------------------------------
        retweetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PineventApplication.getInstance().getSession().isTwitter() && tweet!=null) {

                    // Only a tweet that is not yet retweeted can be retweeted here; a tap on a
                    // retweeted tweet does nothing. retweet() itself asks for confirmation.
                    if (!tweet.retweeted) {
                        //non è ritwittato: chiedo se davvero lo voglio ritweettare

                        retweet();

                        PLog.d("Ritwitto");
                    }
                } else {
                    // This is the same login alert as in like(). Only the action retried after
                    // login differs.
                    final BlockAlert alert = new BlockAlert(SingleTweet.this);
                    alert.setHeaderTitle(getString(R.string.attenzione));
                    alert.setHeaderMessage(getString(R.string.operation_no_login));
                    alert.add(0, getString(R.string.si), 0);
                    alert.add(1, getString(R.string.no), 1);
                    alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(BlockItem item) {
                            switch (item.getItemId()) {
                                case 0: {
                                    //Se sono già loggato come utente su pinevent, faccio accedere a twitter
                                    if (PineventApplication.getInstance().getSession().isLogged()) {
                                        TwitterClient.getInstance().join = true;
                                        Callback<TwitterSession> callback = new Callback<TwitterSession>() {
                                            @Override
                                            public void success(Result<TwitterSession> result) {
                                                PLog.d("onsuccess ");
                                                TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
                                                TwitterAuthToken authToken = session.getAuthToken();
                                                PLog.d("userid" + session.getUserId());
                                                PLog.d(session.getUserName());
                                                TwitterClient.getInstance().loadMyInfoAndJoin(session.getUserId(), authToken.token, session, 0,SingleTweet.this);
                                                // After login a loaded tweet goes straight to the
                                                // retweet confirmation dialog. Otherwise the tweet
                                                // is fetched again.
                                                if (tweet != null) {
                                                    //è caricato
                                                    retweet();
                                                } else {
                                                    //sto caricando
                                                    setTweet(tweetId);
                                                }
                                            }

                                            @Override
                                            public void failure(TwitterException exception) {
                                                PLog.d("failure");
                                            }
                                        };
                                        CommonFunctions.buttonTwitterLoginAndJoin(twitterButtonForPubblicaTweet, callback);
                                        twitterButtonForPubblicaTweet.performClick();
                                    } else {
                                        //Se non ho i dati dell'utente su pinevent, vado alla schermata di login
                                        Intent i = new Intent(SingleTweet.this, MainActivity.class);
                                        startActivity(i);
                                    }


                                    break;

                                }

                            }
                        }
                    });

                    alert.show();
                }
            }


        });


        //------------------------------------------------------reply-----------------------------------------------------------
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replies need the loaded tweet for the author's screen name and the id to reply
                // to.
                if (PineventApplication.getInstance().getSession().isTwitter() && tweet!=null) {
                    reply();
                    PLog.d("Reply");
                } else {
                    final BlockAlert alert = new BlockAlert(SingleTweet.this);
                    alert.setHeaderTitle(getString(R.string.attenzione));
                    alert.setHeaderMessage(getString(R.string.operation_no_login));
                    alert.add(0, getString(R.string.si), 0);
                    alert.add(1, getString(R.string.no), 1);
                    alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(BlockItem item) {
                            switch (item.getItemId()) {
                                case 0: {
                                    //Se sono già loggato come utente su pinevent, faccio accedere a twitter
                                    if (PineventApplication.getInstance().getSession().isLogged()) {
                                        TwitterClient.getInstance().join = true;
                                        Callback<TwitterSession> callback = new Callback<TwitterSession>() {
                                            @Override
                                            public void success(Result<TwitterSession> result) {
                                                PLog.d("onsuccess ");
                                                TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
                                                TwitterAuthToken authToken = session.getAuthToken();
                                                PLog.d("userid" + session.getUserId());
                                                PLog.d(session.getUserName());
                                                TwitterClient.getInstance().loadMyInfoAndJoin(session.getUserId(), authToken.token, session, 0,SingleTweet.this);
                                                // After login the reply popup opens directly if the
                                                // tweet is loaded; otherwise the tweet is fetched
                                                // first.
                                                if (tweet != null) {
                                                    //è caricato
                                                    reply();
                                                } else {
                                                    //sto caricando
                                                    setTweet(tweetId);
                                                }
                                            }

                                            @Override
                                            public void failure(TwitterException exception) {
                                                PLog.d("failure");
                                            }
                                        };
                                        CommonFunctions.buttonTwitterLoginAndJoin(twitterButtonForPubblicaTweet, callback);
                                        twitterButtonForPubblicaTweet.performClick();
                                    } else {
                                        //Se non ho i dati dell'utente su pinevent, vado alla schermata di login
                                        Intent i = new Intent(SingleTweet.this, MainActivity.class);
                                        startActivity(i);
                                    }


                                    break;

                                }

                            }
                        }
                    });

                    alert.show();
                }
            }

        });


        //---------------------------------follow------------------------------------------------------------------------
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Following needs the loaded tweet for the author's screen name and id.
                // checkSessionBeforeFollow makes the call.
                if (PineventApplication.getInstance().getSession().isTwitter() && tweet!=null) {

                    checkSessionBeforeFollow();
                    PLog.d("Ritwitto");
                }else {
                    final BlockAlert alert = new BlockAlert(SingleTweet.this);
                    alert.setHeaderTitle(getString(R.string.attenzione));
                    alert.setHeaderMessage(getString(R.string.operation_no_login));
                    alert.add(0, getString(R.string.si), 0);
                    alert.add(1, getString(R.string.no), 1);
                    alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(BlockItem item) {
                            switch (item.getItemId()) {
                                case 0: {
                                    //Se sono già loggato come utente su pinevent, faccio accedere a twitter
                                    if (PineventApplication.getInstance().getSession().isLogged()) {
                                        TwitterClient.getInstance().join = true;
                                        Callback<TwitterSession> callback = new Callback<TwitterSession>() {
                                            @Override
                                            public void success(Result<TwitterSession> result) {
                                                PLog.d("onsuccess ");
                                                TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
                                                TwitterAuthToken authToken = session.getAuthToken();
                                                PLog.d("userid" + session.getUserId());
                                                PLog.d(session.getUserName());
                                                TwitterClient.getInstance().loadMyInfoAndJoin(session.getUserId(), authToken.token, session, 0,SingleTweet.this);
                                                // After login the follow is retried at once if the
                                                // tweet is loaded, using the session that login has
                                                // just created.
                                                if (tweet != null) {
                                                    //è caricato
                                                    checkSessionBeforeFollow();
                                                } else {
                                                    //sto caricando
                                                    setTweet(tweetId);
                                                }
                                            }

                                            @Override
                                            public void failure(TwitterException exception) {
                                                PLog.d("failure");
                                            }
                                        };
                                        CommonFunctions.buttonTwitterLoginAndJoin(twitterButtonForPubblicaTweet, callback);
                                        twitterButtonForPubblicaTweet.performClick();
                                    } else {
                                        //Se non ho i dati dell'utente su pinevent, vado alla schermata di login
                                        Intent i = new Intent(SingleTweet.this, MainActivity.class);
                                        startActivity(i);
                                    }


                                    break;

                                }

                            }
                        }
                    });

                    alert.show();

                }
            }


        });
    }

    /**
     * Follows the tweet's author with the active Twitter session, or starts a login when there is
     * none. In that case the follow is not retried after the login.
     */
    public void checkSessionBeforeFollow() {
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (session == null) {
            //non mi sono ancora loggato
            if (twitterButtonForPubblicaTweet != null) {
                PLog.d("non posso usare i token di pinevent, faccio riloggare l'utente ");
                // Uses the class-level callback, which loads the user's info without the join
                // step, unlike the handlers' own login callbacks.
                buttonTwitterLogin(twitterButtonForPubblicaTweet, callback);
                twitterButtonForPubblicaTweet.performClick();
            }
        } else {
            //mi sono loggato
            final Callback<Tweet> callback = new Callback<Tweet>() {


                @Override
                public void success(Result<Tweet> result) {
                    PLog.d("follow - success");

                    // On success the follow button is hidden and a toast names the followed screen
                    // name.
                    followButton.setVisibility(View.GONE);
                    Toast.makeText(SingleTweet.this, "Ora segui " + tweet.user.screenName, Toast.LENGTH_LONG).show();
                }

                @Override
                public void failure(TwitterException exception) {
                    PLog.d("follow - failure " + exception.getMessage());
                }
            };

            // TwitterClient.follow gets the login button and this activity as well as the session
            // and the author's screen name and id string.
            TwitterClient.follow(twitterButtonForPubblicaTweet,this, session, tweet.user.screenName, tweet.user.idStr, callback);

        }
    }

    /**
     * Opens a text popup addressed to the tweet's author. When the user submits, the reply is
     * posted with the Twitter session that is active at that moment.
     */
    public void reply() {

        // The "Reply-Open" event is sent whenever the method runs, before the session check, so it
        // counts opens and not sent replies.
        CommonFunctions.analyticsSendEvent("Bacheca", "Reply-Open", "", this);

        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (session == null) {
            //l'utente non si era ancora loggato
            PLog.d("non posso usare quelli di pinevent, faccio riloggare l'utente");
            buttonTwitterLogin(twitterButtonForPubblicaTweet, callback);
            twitterButtonForPubblicaTweet.performClick();
        } else {
            //l'utente si era già loggato
            PopupOneButton rt = new PopupOneButton(this, session.getUserName(), tweet.user.screenName, PopupOneButton.REPLY_TWITTER) {
                @Override
                public void method(String text) {
                    PLog.d("reply " + text + tweet.idStr);
                    // The session is checked again because the user may have logged out while the
                    // popup was open.
                    final TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
                    if (session == null) {
                        PLog.d("non posso usare quelli di pinevent, faccio riloggare l'utente");
                        buttonTwitterLogin(twitterButtonForPubblicaTweet, callback);
                        twitterButtonForPubblicaTweet.performClick();
                    } else {

                        // The progress dialog stays up until the success or failure callback
                        // dismisses it.
                        final ProgressDialog load= ProgressDialog.show(SingleTweet.this,
                                null,
                                getString(R.string.loading));
                        Long idLong = Long.parseLong(tweet.idStr);

                        PinEventTwitterApi twitterApiClient = new PinEventTwitterApi(session);
                        SingleTweetService rtService = twitterApiClient.getTweet();
                        // The reply is tied to the original by passing tweet.idStr along with the
                        // text.
                        Call<Tweet> call = rtService.reply(text, tweet.idStr, false);
                        call.enqueue(new Callback<Tweet>() {
                            @Override
                            public void success(Result<Tweet> result) {
                                if(load!=null)
                                    load.dismiss();
                                PLog.d("reply - success");
                                CommonFunctions.analyticsSendEvent("Bacheca", "Reply-Send", "", SingleTweet.this);
                                // The Firebase event is sent only when the app session exists and
                                // has a mail address, and only after the server confirms the
                                // reply.
                                if (PineventApplication.getInstance() != null && PineventApplication.getInstance().getSession() != null && PineventApplication.getInstance().getSession().getMail() != null)
                                    CommonFunctions.firebaseAnalyticsSendEvent(PineventApplication.getInstance().getSession().getId(), PineventApplication.getInstance().getSession().getMail(), null, "REPLY_TWEET", getBaseContext());

                            }

                            @Override
                            public void failure(TwitterException exception) {
                                if(load!=null)
                                    load.dismiss();
                                PLog.d("reply - failure " + exception.getMessage());
                            }
                        });
                    }
                }
            };

            rt.show();
        }
    }


    /**
     * Chooses the request from the stored flag. For example, with favorited false a tap calls
     * favourite(), and once that succeeds the flag is true, so the next tap calls unfavourite().
     */
    public void favouriteAction(Tweet t) {
        if (t.favorited == false) {
            //setto il post a favourite
            favourite(favouriteButton, twitterButtonForPubblicaTweet,this);
            PLog.d("setto il post a favourite");
        } else {
            //setto il post a unfavourite
            unfavourite(favouriteButton, twitterButtonForPubblicaTweet,this);
            PLog.d("setto il post a unfavourite");
        }
    }

    /**
     * The parameters shadow the fields of the same name, but the request still uses the tweet
     * field rather than any argument.
     */
    public void favourite(final LikeButton favouriteButton, TwitterLoginButton twitterButtonForPubblicaTweet, final Activity context) {
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (session == null) {
            PLog.d(context, "non posso usare quelli di pinevent, faccio riloggare l'utente");
            buttonTwitterLogin(twitterButtonForPubblicaTweet, callback);
            twitterButtonForPubblicaTweet.performClick();
        } else {
            // idStr must be a decimal string, since Long.parseLong throws NumberFormatException
            // otherwise.
            Long idLong = Long.parseLong(tweet.idStr);
            //chiamata al servizio rest di twitter
            PinEventTwitterApi twitterApiClient = new PinEventTwitterApi(session);
            FavouriteService favService = twitterApiClient.favourite();
            Call<Favourite> call = favService.favourite(idLong);
            call.enqueue(new Callback<Favourite>() {


                @Override
                public void success(Result<Favourite> result) {
                    PLog.d("favourite - success");
                    CommonFunctions.analyticsSendEvent("Bacheca", "Favorited", "", context);

                    // The flag changes only here, after the server accepts the request, so a
                    // failed call leaves the next tap pointing the same way.
                    tweet.favorited = true;
                }

                @Override
                public void failure(TwitterException exception) {
                    PLog.d("favourite - failure " + exception.getMessage());
                    // On failure the button goes back to unliked, undoing the look the LikeButton
                    // set when it was tapped.
                    favouriteButton.setLiked(false);
                }
            });


        }
    }


    /**
     * Mirror of favourite(): it sends the unfavourite request and, on failure, sets the button
     * back to liked.
     */
    public void unfavourite(final LikeButton favouriteButton, TwitterLoginButton twitterButtonForPubblicaTweet, final Activity context) {
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (session == null) {
            PLog.d(context, "non posso usare quelli di pinevent, faccio riloggare l'utente");
            buttonTwitterLogin(twitterButtonForPubblicaTweet, callback);
            twitterButtonForPubblicaTweet.performClick();
        } else {
            // Like favourite(), this reads the id from the tweet field and needs a numeric idStr.
            Long idLong = Long.parseLong(tweet.idStr);
            //chiamata al servizio rest di twitter
            PinEventTwitterApi twitterApiClient = new PinEventTwitterApi(session);
            FavouriteService favService = twitterApiClient.favourite();
            Call<Favourite> call = favService.unfavourite(idLong);
            call.enqueue(new Callback<Favourite>() {


                @Override
                public void success(Result<Favourite> result) {
                    PLog.d(context, "unfavourite - success");
                    CommonFunctions.analyticsSendEvent("Bacheca", "Unfavorited", "", context);

                    // Cleared only after the server confirms, so the next tap sends a favourite
                    // request.
                    tweet.favorited = false;
                }

                @Override
                public void failure(TwitterException exception) {
                    PLog.d(context, "unfavourite - failure " + exception.getMessage());
                    favouriteButton.setLiked(true);
                }
            });

        }
    }


    /**
     * Asks for confirmation first. Only the confirm choice, item 0, sends the retweet request with
     * the active session, or starts a login when there is none.
     */
    public void retweet() {

        final BlockAlert alert = new BlockAlert(this);
        alert.setHeaderTitle(getString(R.string.ritwittare));
        // Item 0 confirms and item 1 cancels. Item 1 is not handled, so cancelling sends nothing.
        alert.add(0, getString(R.string.ritwitta), 1);
        alert.add(1, getString(R.string.annulla), 0);
        alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem item) {
                switch (item.getItemId()) {
                    case 0: {

                        // The "Retweet" event is sent on confirmation, before the session check
                        // and before the request.
                        CommonFunctions.analyticsSendEvent("Bacheca", "Retweet", "", SingleTweet.this);

                        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
                        if (session == null) {
                            PLog.d("non posso usare i token di pinevent, faccio riloggare l'utente "+twitterButtonForPubblicaTweet);
                            buttonTwitterLogin(twitterButtonForPubblicaTweet, callback);
                            twitterButtonForPubblicaTweet.performClick();
                        } else {

                            final ProgressDialog load= ProgressDialog.show(SingleTweet.this,
                                    null,
                                    getString(R.string.loading));
                            Long idLong = Long.parseLong(tweet.idStr);
                            //chiamata al servizio rest di twitter
                            PinEventTwitterApi twitterApiClient = new PinEventTwitterApi(session);
                            RetweetFollowService rtService = twitterApiClient.retweet();
                            // The retweet endpoint takes the id as a long, parsed from idStr.
                            Call<Tweet> call = rtService.retweet(idLong);
                            call.enqueue(new Callback<Tweet>() {
                                @Override
                                public void success(Result<Tweet> result) {
                                    if(load!=null)
                                        load.dismiss();
                                    PLog.d("retweet - success");

                                    if (PineventApplication.getInstance() != null && PineventApplication.getInstance().getSession() != null && PineventApplication.getInstance().getSession().getMail() != null)
                                        CommonFunctions.firebaseAnalyticsSendEvent(PineventApplication.getInstance().getSession().getId(), PineventApplication.getInstance().getSession().getMail(), null, "RETWEET_TWEET", getBaseContext());

                                    // The icon turns green and the flag is set only on success.
                                    // After that the retweet handler in onClick ignores further
                                    // taps.
                                    retweetButton.setImageResource(R.drawable.icon_retweet_green);
                                    tweet.retweeted = true;
                                }

                                @Override
                                public void failure(TwitterException exception) {
                                    if(load!=null)
                                        load.dismiss();
                                    PLog.d("retweet - failure " + exception.getMessage());
                                }
                            });
                        }
                        break;

                    }

                }
            }
        });

        alert.show();

    }

    /**
     * Confirmed undo of a retweet. It follows the same pattern as retweet() but calls destroy, and
     * on success sets the grey icon and clears the flag.
     */
    public void unretweet() {
        final BlockAlert alert = new BlockAlert(this);
        alert.setHeaderTitle(getString(R.string.annullo_retweet));
        alert.add(0, getString(R.string.ok), 1);
        alert.add(1, getString(R.string.annulla), 0);
        alert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem item) {
                switch (item.getItemId()) {
                    case 0: {

                        CommonFunctions.analyticsSendEvent("Bacheca", "Unretweet", "", SingleTweet.this);


                        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
                        if (session == null) {
                            PLog.d("non posso usare quelli di pinevent, faccio riloggare l'utente");
                            buttonTwitterLogin(twitterButtonForPubblicaTweet, callback);
                            twitterButtonForPubblicaTweet.performClick();
                        } else {

                            final ProgressDialog load= ProgressDialog.show(SingleTweet.this,
                                    null,
                                    getString(R.string.loading));
                            //chiamata al servizio rest di twitter
                            PinEventTwitterApi twitterApiClient = new PinEventTwitterApi(session);
                            RetweetFollowService rtService = twitterApiClient.retweet();
                            // destroy takes the id as a string, while retweet takes a parsed long.
                            Call<Tweet> call = rtService.destroy(tweet.idStr);
                            call.enqueue(new Callback<Tweet>() {
                                @Override
                                public void success(Result<Tweet> result) {
                                    if(load!=null)
                                        load.dismiss();
                                    PLog.d("destroy - success");

                                    // Clearing retweeted lets the retweet handler in onClick act
                                    // on the next tap.
                                    retweetButton.setImageResource(R.drawable.icon_retweet);
                                    tweet.retweeted = false;
                                }

                                @Override
                                public void failure(TwitterException exception) {
                                    if(load!=null)
                                        load.dismiss();
                                    PLog.d("destroy - failure " + exception.getMessage());
                                }
                            });
                        }
                        break;

                    }

                }
            }
        });

        alert.show();

    }

    //risultato del login o del composer di twitter
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For the Twitter auth request code, only a RESULT_OK result is passed to the login
        // button, so the button never sees a cancelled result and its callback gets nothing from
        // this route.
        super.onActivityResult(requestCode, resultCode, data);
        PLog.d("onActivityResult-  code: " + requestCode);
        if (requestCode == TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE) {

            //result ok
            if (resultCode == Activity.RESULT_OK) {
                try {
                    PLog.d("code: " + requestCode);
                    PLog.d("twitter login eseguito da Pubblica tweet");
                    // Pass the activity result to the  button and login.
                    twitterButtonForPubblicaTweet.onActivityResult(requestCode, resultCode, data);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 7) {
            // Request code 7 is compared as a literal. Any result other than RESULT_OK shows the
            // error toast.
            PLog.d("Twitter composer result");
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(this, getString(R.string.tweet_ok), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getString(R.string.errore_tweet), Toast.LENGTH_LONG).show();
            }

        }


    }

    /**
     * Login callback shared by every path that finds no active Twitter session inside an action
     * method. On success it loads the user's info through TwitterClient.loadMyInfo, without the
     * join step, and it does not retry the action.
     */
    Callback<TwitterSession> callback=new Callback<TwitterSession>() {
        @Override
        public void success(Result<TwitterSession> result) {
            // The session is read from the session manager instead of the result, in the same way
            // as the handlers' login callbacks.
            TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
            TwitterAuthToken authToken = session.getAuthToken();
            PLog.d("userid" + session.getUserId());
            PLog.d(session.getUserName());
            TwitterClient.getInstance().loadMyInfo(session.getUserId(), authToken.token, session,SingleTweet.this);
        }

        @Override
        public void failure(TwitterException exception) {
            PLog.d("twitterButton: failure");
        }

    };

    /**
     * Every menu item, not only home, goes back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // onBackPressed runs before the superclass is asked, so its return value cannot stop the
        // back navigation.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

}
