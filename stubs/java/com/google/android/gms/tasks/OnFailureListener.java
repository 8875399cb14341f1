// Stand-in for Play services OnFailureListener (library unavailable here).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
