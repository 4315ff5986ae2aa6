/*
 * Reads one Twitter account by its numeric user id.
 */
package com.elnemex.twitter;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface UserService {

    @GET("1.1/users/show.json")
    Call<TwitterUser> show(@Query("user_id") long userId);
}
