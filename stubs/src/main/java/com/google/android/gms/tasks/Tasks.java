// Stand-in for Google Play services' Tasks (gms tasks, brought by the Firebase client that can't
// run here): makes a Task that has already succeeded.
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result);
    }
}
