// Stand-in for Twitter Kit's models.User: the author fields of a tweet (API v1.1 JSON, read by Gson).
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class User {
    @SerializedName("name")
    public String name;

    @SerializedName("screen_name")
    public String screenName;
}
