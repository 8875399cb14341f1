// Stand-in for Firebase Dynamic Links (cloud service unavailable here): the link is the intent's data Uri, or the
// DYNAMIC_LINK_DATA extra (here the link as text) that the service puts in the intent it launches the app with.
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public static final String EXTRA_DYNAMIC_LINK_DATA = "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA";

    /** Completes with null when the intent carries no link. */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        if (intent != null && intent.getData() != null)
            return Tasks.forResult(new PendingDynamicLinkData(intent.getData()));
        if (intent != null && intent.getStringExtra(EXTRA_DYNAMIC_LINK_DATA) != null)
            return Tasks.forResult(new PendingDynamicLinkData(android.net.Uri.parse(intent.getStringExtra(EXTRA_DYNAMIC_LINK_DATA))));
        return Tasks.forResult(null);
    }
}
