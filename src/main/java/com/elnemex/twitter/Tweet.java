/*
 * Status fields Gson reads from Twitter replies; the serialized names match the keys of the
 * Twitter SDK's Tweet model.
 */
package com.elnemex.twitter;

import com.google.gson.annotations.SerializedName;

public class Tweet {

    @SerializedName("id_str")
    public String idStr;
    public String text;
    public boolean favorited;
    public boolean retweeted;
    @SerializedName("favorite_count")
    public Integer favoriteCount;
    @SerializedName("created_at")
    public String createdAt;
    public TwitterUser user;
}
