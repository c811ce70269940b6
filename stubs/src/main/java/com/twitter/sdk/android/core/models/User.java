// Stand-in for Twitter Kit's com.twitter.sdk.android.core.models.User (twitter-core, not served by
// any registry): the author of a Tweet.
package com.twitter.sdk.android.core.models;

public class User {

    /**
     * Keeps only two of the real User's fields.
     */
    public final String name;
    public final String screenName;

    public User(String name, String screenName) {
        this.name = name;
        this.screenName = screenName;
    }
}
