/*
 * Client bound to one TwitterSession. Its getters turn the app's Retrofit interfaces into callable
 * services through getService, so every call is sent with that session's credentials.
 */
package com.elnemex.twitter;

import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Twitter REST client of the signed-in account: hands out the app's own Retrofit services.
 */
public class PinEventTwitterApi extends TwitterApiClient {

    public PinEventTwitterApi(TwitterSession session) {
        super(session);
    }

    public SingleTweetService getTweet() {
        return getService(SingleTweetService.class);
    }

    public FavouriteService favourite() {
        return getService(FavouriteService.class);
    }

    /**
     * retweet, follow and show all return the same RetweetFollowService, and any of them reaches
     * every call of that interface.
     */
    public RetweetFollowService retweet() {
        return getService(RetweetFollowService.class);
    }

    public RetweetFollowService follow() {
        return getService(RetweetFollowService.class);
    }

    public RetweetFollowService show() {
        return getService(RetweetFollowService.class);
    }

    public UserService getCustomService() {
        return getService(UserService.class);
    }

    public HashtagService hashtag() {
        return getService(HashtagService.class);
    }
}
