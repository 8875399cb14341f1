// Stand-in for Play services LocationRequest (Play services absent here): priority and intervals for LocationManager updates.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int mPriority;
    private long mInterval;
    private long mFastestInterval;

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    int getPriority() {
        return mPriority;
    }

    /** LocationManager takes one minimum time: the faster of the two intervals. */
    long getMinTime() {
        // Unset intervals stay 0 here, unlike Play services' defaults: setInterval(5000) alone
        // gives 0.
        return Math.min(mInterval, mFastestInterval);
    }
}
