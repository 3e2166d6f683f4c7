// Replacement of Huawei HMS tasks (not served by any registry): a task that the HMS replacement
// completes at once, with the members this app calls. Not Huawei's code.
package com.huawei.hmf.tasks;

import java.util.concurrent.Executor;

public final class Task<T> {
    public interface OnSuccessListener<T> { void onSuccess(T result); }
    public interface OnFailureListener { void onFailure(Exception e); }
    public interface OnCompleteListener<T> { void onComplete(Task<T> task); }

    private final T result;
    private final Exception exception;

    private Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> forResult(T result) { return new Task<>(result, null); }

    public boolean isSuccessful() { return exception == null; }

    public T getResult() { return result; }

    public Exception getException() { return exception; }

    public Task<T> addOnSuccessListener(Executor executor, OnSuccessListener<T> listener) {
        if (isSuccessful()) executor.execute(() -> listener.onSuccess(result));
        return this;
    }

    public Task<T> addOnFailureListener(Executor executor, OnFailureListener listener) {
        if (!isSuccessful()) executor.execute(() -> listener.onFailure(exception));
        return this;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
