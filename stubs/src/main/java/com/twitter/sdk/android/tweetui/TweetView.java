// Stand-in for Twitter Kit's com.twitter.sdk.android.tweetui.TweetView (tweet-ui, not served by any
// registry): a plain view with the tweet's author and text.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.models.Tweet;

/**
 * Unlike Twitter Kit's TweetView, it draws no avatar, timestamp or media, only two plain text
 * rows.
 */
public class TweetView extends LinearLayout {

    public TweetView(Context context, Tweet tweet) {
        super(context);
        setOrientation(VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        TextView author = new TextView(context);
        author.setTypeface(Typeface.DEFAULT_BOLD);
        author.setText(tweet.user.name + " @" + tweet.user.screenName);
        addView(author);

        TextView text = new TextView(context);
        text.setText(tweet.text);
        addView(text);
    }
}
