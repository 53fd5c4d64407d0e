// Stand-in for Google Play services' Task: the result of an asynchronous Play call. The Play
// Store service cannot be had here; the stand-in's tasks are complete when they are made.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T mResult;

    public Task(T result) {
        mResult = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public T getResult() {
        return mResult;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        // Called at once, unlike Play's posted callback.
        listener.onComplete(this);
        return this;
    }
}
