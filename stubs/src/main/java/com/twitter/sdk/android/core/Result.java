// Stand-in for Twitter Kit's com.twitter.sdk.android.core.Result (twitter-core, not served by any
// registry): the data a successful call returns.
package com.twitter.sdk.android.core;

public class Result<T> {

    /**
     * There is no response field, unlike Twitter Kit's Result.
     */
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
