// Stand-in for Twitter Kit's com.twitter.sdk.android.core.Callback (twitter-core, not served by any
// registry): receives the result of an asynchronous call on the main thread.
package com.twitter.sdk.android.core;

/**
 * Unlike Twitter Kit's Callback, this is not a Retrofit callback.
 */
public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
