// Stand-in for Twitter Kit's com.twitter.sdk.android.core.models.Tweet (twitter-core, not served by
// any registry): one tweet as the backend stub's tweets endpoint returns it.
package com.twitter.sdk.android.core.models;

public class Tweet {

    /**
     * Keeps only these three of the real Tweet's many fields.
     */
    public final long id;
    public final String text;
    public final User user;

    public Tweet(long id, String text, User user) {
        this.id = id;
        this.text = text;
        this.user = user;
    }
}
