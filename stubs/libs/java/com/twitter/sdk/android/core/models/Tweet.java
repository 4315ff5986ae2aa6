// Stand-in for Twitter Kit's models.Tweet: the fields of a tweet (API v1.1 JSON, read by Gson) that TweetView shows.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class Tweet {
    @SerializedName("text")
    public String text;

    @SerializedName("user")
    public User user;
}
