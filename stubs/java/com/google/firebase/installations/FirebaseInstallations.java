// Stand-in for Firebase Installations (cloud service unavailable here): a local UUID-based installation id and token, kept per process.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstallations {
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();
    /**
     * New each process start, unlike Firebase, which keeps the id across launches.
     */
    private final String mId = UUID.randomUUID().toString();
    private String mToken;

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    public Task<String> getId() {
        return Tasks.forResult(mId);
    }

    public synchronized Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        if (forceRefresh || mToken == null)
            mToken = mId + ":" + UUID.randomUUID();
        return Tasks.forResult(new InstallationTokenResult(mToken));
    }
}
