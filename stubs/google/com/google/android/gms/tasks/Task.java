// Stand-in for Play services' com.google.android.gms.tasks.Task: a task that has already succeeded.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        // Fixed true in this stub, while Play services' tasks can fail or still be pending.
        return true;
    }

    public TResult getResult() {
        return result;
    }

    /** Null: the task succeeded. */
    public Exception getException() {
        return null;
    }

    /** Calls the listener on the main thread, as the task is complete. */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
