package com.elnemex.twitter;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface RetweetFollowService {

    @POST("1.1/statuses/retweet/{id}.json")
    Call<Tweet> retweet(@Path("id") Long id);

    /**
     * Undoes the user's retweet of the tweet with this id.
     */
    @POST("1.1/statuses/unretweet/{id}.json")
    Call<Tweet> destroy(@Path("id") String id);

    @FormUrlEncoded
    @POST("1.1/friendships/create.json")
    Call<Tweet> follow(@Field("follow") boolean follow, @Field("screen_name") String screenName, @Field("user_id") String userId);

    /**
     * Relationship between the signed-in user (source) and the given account (target).
     */
    @GET("1.1/friendships/show.json")
    Call<RelationshipContainer> show(@Query("target_id") String userId, @Query("target_screen_name") String screenName);
}
