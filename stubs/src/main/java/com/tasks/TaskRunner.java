// Stand-in for the nanotasks-style background job library (not served by any registry):
// runs a BackgroundTask on an executor and posts its result or its exception to the main thread.
package com.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class TaskRunner {
    private TaskRunner() {
    }

    public static <T> void execute(Context context, BackgroundTask<T> task, TaskCallback<T> callback) {
        execute(context, task, callback, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static <T> void execute(final Context context, final BackgroundTask<T> task, final TaskCallback<T> callback, Executor executor) {
        final Handler main = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            try {
                final T result = task.call();
                main.post(() -> callback.onSuccess(context, result));
            } catch (final Exception e) {
                main.post(() -> callback.onError(context, e));
            }
        });
    }
}
