// Stand-in for Google Play services' Task (gms tasks, brought by the Firebase client that can't run
// here): a finished piece of work whose result goes to each success listener on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;

    /**
     * Always holds a result, unlike the real Task, which can also fail.
     */
    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }
}
