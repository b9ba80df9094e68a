// Stand-in for Google Play services Tasks: the listener of a completed task.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
