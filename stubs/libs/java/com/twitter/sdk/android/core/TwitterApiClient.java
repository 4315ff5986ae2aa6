// Stand-in for Twitter Kit's TwitterApiClient: builds the app's Retrofit 2 services (Gson) for one session, each request
// signed with OAuth 1.0a (HMAC-SHA1) with the app's consumer key/secret and the session's token/secret. Base URL: the
// setting "twitter.api.url" (default http://localhost:8080/twitter/); answers are delivered on the main looper.
package com.twitter.sdk.android.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TwitterApiClient {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Retrofit retrofit;

    public TwitterApiClient(final TwitterSession session) {
        // Requests go to this setting's URL in this stub, unlike Twitter Kit, which calls
        // Twitter's own API host.
        String baseUrl = System.getProperty("twitter.api.url", "http://localhost:8080/twitter/");
        if (!baseUrl.endsWith("/")) baseUrl += "/";
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                return chain.proceed(request.newBuilder().header("Authorization", authorization(request, session)).build());
            }
        }).build();
        final Handler main = new Handler(Looper.getMainLooper());
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        main.post(command);
                    }
                })
                .build();
    }

    protected <T> T getService(Class<T> cls) {
        return retrofit.create(cls);
    }

    /** The OAuth 1.0a header: signature over method, URL, query and form parameters. */
    private static String authorization(Request request, TwitterSession session) {
        TwitterAuthConfig auth = Twitter.getAuthConfig();
        // Before Twitter.initialize, this stub signs with an empty consumer key and secret, unlike
        // Twitter Kit, which throws until it is initialised.
        String consumerKey = auth == null ? "" : auth.getConsumerKey();
        String consumerSecret = auth == null ? "" : auth.getConsumerSecret();
        TwitterAuthToken token = session == null ? null : session.getAuthToken();

        List<String[]> oauth = new ArrayList<String[]>();
        oauth.add(new String[]{"oauth_consumer_key", consumerKey});
        oauth.add(new String[]{"oauth_nonce", String.valueOf(System.nanoTime()) + Math.abs(RANDOM.nextLong())});
        oauth.add(new String[]{"oauth_signature_method", "HMAC-SHA1"});
        oauth.add(new String[]{"oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000)});
        if (token != null) oauth.add(new String[]{"oauth_token", token.token});
        oauth.add(new String[]{"oauth_version", "1.0"});

        List<String[]> params = new ArrayList<String[]>();
        for (String[] p : oauth) params.add(new String[]{encode(p[0]), encode(p[1])});
        HttpUrl url = request.url();
        for (int i = 0; i < url.querySize(); i++) {
            params.add(new String[]{encode(url.queryParameterName(i)), encode(url.queryParameterValue(i))});
        }
        if (request.body() instanceof FormBody) {
            FormBody form = (FormBody) request.body();
            for (int i = 0; i < form.size(); i++) params.add(new String[]{encode(form.name(i)), encode(form.value(i))});
        }
        Collections.sort(params, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                int c = a[0].compareTo(b[0]);
                return c != 0 ? c : a[1].compareTo(b[1]);
            }
        });
        StringBuilder joined = new StringBuilder();
        for (String[] p : params) joined.append(joined.length() == 0 ? "" : "&").append(p[0]).append('=').append(p[1]);

        String baseUrl = url.newBuilder().query(null).build().toString();
        String base = request.method().toUpperCase() + "&" + encode(baseUrl) + "&" + encode(joined.toString());
        String key = encode(consumerSecret) + "&" + encode(token == null || token.secret == null ? "" : token.secret);
        String signature;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            signature = Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new TwitterException("OAuth signature failed", e);
        }
        oauth.add(new String[]{"oauth_signature", signature});

        StringBuilder header = new StringBuilder("OAuth ");
        for (int i = 0; i < oauth.size(); i++) {
            header.append(i == 0 ? "" : ", ").append(encode(oauth.get(i)[0])).append("=\"").append(encode(oauth.get(i)[1])).append('"');
        }
        return header.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (IOException e) {
            throw new TwitterException("encoding", e);
        }
    }
}
