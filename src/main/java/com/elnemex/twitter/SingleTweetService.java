/*
 * Calls for a single tweet. search reads one status by id through statuses/show. reply posts a new
 * status tied to inReplyToStatusId through statuses/update. Both parse into Tweet.
 */
package com.elnemex.twitter;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface SingleTweetService {

    @GET("1.1/statuses/show.json")
    Call<Tweet> search(@Query("id") String id, @Query("include_my_retweet") int includeMyRetweet);

    @FormUrlEncoded
    @POST("1.1/statuses/update.json")
    Call<Tweet> reply(@Field("status") String status, @Field("in_reply_to_status_id") String inReplyToStatusId,
                      @Field("possibly_sensitive") boolean possiblySensitive);
}
