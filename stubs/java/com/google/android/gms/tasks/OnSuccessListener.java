// Stand-in for Play services OnSuccessListener (library unavailable here).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
