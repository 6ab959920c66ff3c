// Stand-in for Google Play services tasks (stubs/): a task that has already finished with a
// result, a failure or a cancellation. Each listener is called once, on the main looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;
    private final boolean isCanceled;

    public Task(TResult result, Exception exception, boolean isCanceled) {
        this.result = result;
        this.exception = exception;
        this.isCanceled = isCanceled;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (!isCanceled && exception == null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (!isCanceled && exception != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(exception));
        }
        return this;
    }

    public Task<TResult> addOnCanceledListener(OnCanceledListener listener) {
        if (isCanceled) {
            new Handler(Looper.getMainLooper()).post(listener::onCanceled);
        }
        return this;
    }
}
