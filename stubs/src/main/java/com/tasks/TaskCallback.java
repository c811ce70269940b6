// Stand-in for the nanotasks-style background job library (not served by any registry):
// the outcome of a BackgroundTask, delivered on the main thread.
package com.tasks;

import android.content.Context;

public interface TaskCallback<T> {
    void onSuccess(Context context, T result);

    void onError(Context context, Exception e);
}
