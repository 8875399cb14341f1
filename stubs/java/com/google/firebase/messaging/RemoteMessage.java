// Stand-in for Firebase RemoteMessage (cloud service unavailable here): a message read from a Bundle as FCM delivers it.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle mBundle;

    /** "from", "gcm.notification.title"/"gcm.notification.body"; other non-"google."/"gcm." string extras are the data payload. */
    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    public String getFrom() {
        return mBundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : mBundle.keySet()) {
            String value = mBundle.getString(key);
            // Unlike Firebase, keys message_type and collapse_key are not filtered out, so they
            // appear in the data map.
            if (value != null && !key.equals("from") && !key.startsWith("google.") && !key.startsWith("gcm."))
                data.put(key, value);
        }
        return data;
    }

    public Notification getNotification() {
        String title = mBundle.getString("gcm.notification.title");
        String body = mBundle.getString("gcm.notification.body");
        return title == null && body == null ? null : new Notification(title, body);
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
