// Stand-in for Google Play services' Task (the Play services client library is not served here):
// a result that completes once, telling its listeners on the main looper.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    synchronized void finish(T result, Exception exception) {
        if (complete) throw new IllegalStateException("Task is already complete");
        this.result = result;
        this.exception = exception;
        complete = true;
        for (Runnable r : waiting) main.post(r);
        waiting.clear();
    }

    private synchronized void whenDone(Runnable r) {
        if (complete) main.post(r);
        else waiting.add(r);
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        // This stub has no cancellation, so success needs only completion without an exception;
        // the real Task also requires that it was not cancelled.
        return complete && exception == null;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public synchronized T getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        if (exception != null) throw new RuntimeExecutionException(exception);
        return result;
    }

    public synchronized <X extends Throwable> T getResult(Class<X> type) throws X {
        if (type.isInstance(exception)) throw type.cast(exception);
        return getResult();
    }

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        whenDone(new Runnable() {
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    /**
     * The activity is ignored, so the listener stays registered after that activity stops, unlike
     * the real Task, which drops activity-scoped listeners on onStop; the other Activity overloads
     * do the same.
     */
    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        return addOnCompleteListener(listener);
    }

    public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
        whenDone(new Runnable() {
            public void run() {
                if (isSuccessful()) listener.onSuccess(result);
            }
        });
        return this;
    }

    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        return addOnSuccessListener(listener);
    }

    public Task<T> addOnFailureListener(final OnFailureListener listener) {
        whenDone(new Runnable() {
            public void run() {
                if (!isSuccessful()) listener.onFailure(exception);
            }
        });
        return this;
    }

    public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return addOnFailureListener(listener);
    }
}
