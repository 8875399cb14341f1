// Stand-in for Play services Task (library unavailable here): a result or an exception; listeners run on completion, at once if already complete.
package com.google.android.gms.tasks;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private boolean mComplete;
    private TResult mResult;
    private Exception mException;
    private final List<OnCompleteListener<TResult>> mPending = new ArrayList<>();

    protected void setResult(TResult result) {
        mResult = result;
        complete();
    }

    protected void setException(Exception e) {
        mException = e;
        complete();
    }

    private void complete() {
        mComplete = true;
        // Listeners run on the completing thread, unlike Play services, which posts them to the
        // main thread.
        for (OnCompleteListener<TResult> listener : new ArrayList<>(mPending))
            listener.onComplete(this);
        mPending.clear();
    }

    public boolean isSuccessful() {
        return mComplete && mException == null;
    }

    public TResult getResult() {
        // An incomplete task gives null here; Play services throws IllegalStateException, or
        // RuntimeExecutionException on failure.
        if (mException != null)
            throw new RuntimeException(mException);
        return mResult;
    }

    public Exception getException() {
        return mException;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        if (mComplete)
            listener.onComplete(this);
        else
            mPending.add(listener);
        return this;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return addOnCompleteListener(task -> {
            if (task.isSuccessful())
                listener.onSuccess(task.getResult());
        });
    }

    /** The activity scope is not tracked: these tasks complete synchronously. */
    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(listener);
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return addOnCompleteListener(task -> {
            if (task.getException() != null)
                listener.onFailure(task.getException());
        });
    }

    public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return addOnFailureListener(listener);
    }
}
