// Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterException (twitter-core, not
// served by any registry): the failure handed to Callback.failure.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message, Throwable cause) {
        super(message, cause);
    }
}
