// Stand-in for Google Play services' Task, which can't be had here: a task that is already
// done, as the Firebase Cloud Messaging stand-in returns it. Only what the app calls.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {

    private final T result;

    private Task(T result) { this.result = result; }

    public static <T> Task<T> done(T result) { return new Task<>(result); }

    /**
     * Always true in this stub, whereas a Play services Task gives false when its work failed.
     */
    public boolean isSuccessful() { return true; }

    public T getResult() { return result; }

    /** The listener runs on the main thread. */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
