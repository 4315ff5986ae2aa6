/*
 * Form POSTs that like (create) or unlike (destroy) the tweet with the given id; replies parse
 * into Favourite.
 */
package com.elnemex.twitter;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface FavouriteService {

    @FormUrlEncoded
    @POST("1.1/favorites/create.json")
    Call<Favourite> favourite(@Field("id") Long id);

    @FormUrlEncoded
    @POST("1.1/favorites/destroy.json")
    Call<Favourite> unfavourite(@Field("id") Long id);
}
