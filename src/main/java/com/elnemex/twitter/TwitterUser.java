/*
 * Account fields Gson reads from users/show and from a status's user object.
 */
package com.elnemex.twitter;

import com.google.gson.annotations.SerializedName;

public class TwitterUser {

    @SerializedName("id_str")
    public String idStr;
    public String name;
    @SerializedName("screen_name")
    public String screenName;
    public String profile_image_url;
    public boolean following;
}
