// Stand-in for Twitter Kit's com.twitter.sdk.android.tweetui.TweetUtils (tweet-ui, not served by any
// registry). Twitter's API can't be reached here: the tweets come from the backend stub's
// "tweets?ids=" endpoint, at the address in the system property noisefeed.api.
package com.twitter.sdk.android.tweetui;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.models.User;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TweetUtils {

    /**
     * Loads the tweets off the main thread and answers on the main thread. Unknown ids are left
     * out of the list.
     */
    public static void loadTweets(final List<Long> tweetIds, final Callback<List<Tweet>> callback) {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder ids = new StringBuilder();
                    for (Long id : tweetIds) {
                        ids.append(ids.length() == 0 ? "" : ",").append(id);
                    }
                    String base = System.getProperty("noisefeed.api", "http://127.0.0.1:8642/");
                    HttpURLConnection connection = (HttpURLConnection) new URL(base + "tweets?ids=" + ids).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    if (connection.getResponseCode() != 200) {
                        throw new IllegalStateException("HTTP " + connection.getResponseCode());
                    }
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                    in.close();
                    JSONArray array = new JSONArray(body.toString("UTF-8"));
                    final List<Tweet> tweets = new ArrayList<>();
                    // Tweets stay in the order the endpoint sends them, while the real loadTweets
                    // orders them by the given ids.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject tweet = array.getJSONObject(i);
                        JSONObject user = tweet.getJSONObject("user");
                        tweets.add(new Tweet(tweet.getLong("id"), tweet.getString("text"), new User(user.getString("name"), user.getString("screen_name"))));
                    }
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.success(new Result<List<Tweet>>(tweets));
                        }
                    });
                } catch (final Exception e) {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.failure(new TwitterException("Tweets could not be loaded: " + e.getMessage(), e));
                        }
                    });
                }
            }
        }).start();
    }
}
