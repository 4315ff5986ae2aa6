package com.elnemex.twitter;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Recent tweets with an event's hashtag, for the live tweet tab.
 */
public interface HashtagService {

    @GET("1.1/search/tweets.json")
    Call<Risultati> tweets(@Query("q") String hashtag, @Query("count") int count);

    class Risultati {
        public List<Tweet> statuses;
    }
}
