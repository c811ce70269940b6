// Stand-in for Google Play services' OnSuccessListener (gms tasks, brought by the Firebase client
// that can't run here): called with a Task's result.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
