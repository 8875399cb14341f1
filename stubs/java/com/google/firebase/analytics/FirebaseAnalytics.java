// Stand-in for Firebase Analytics (cloud service unavailable here): keeps events locally.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    private final List<Map.Entry<String, Bundle>> mEvents = new ArrayList<>();

    public static class Event {
        public static final String LOGIN = "login";
    }

    public static class Param {
        public static final String METHOD = "method";
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized void logEvent(String name, Bundle params) {
        // Events are kept in memory for the whole process and never uploaded, unlike Firebase.
        mEvents.add(new AbstractMap.SimpleEntry<>(name, params));
        Log.d(TAG, "event " + name + " " + params);
    }

    public void setUserProperty(String name, String value) {
        Log.d(TAG, "user property " + name + "=" + value);
    }

    public void setUserId(String id) {
        Log.d(TAG, "user id " + id);
    }

    /** Events logged so far in this process, oldest first. */
    public synchronized List<Map.Entry<String, Bundle>> getLoggedEventsForTesting() {
        return new ArrayList<>(mEvents);
    }
}
