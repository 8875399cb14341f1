// Stand-in for Cloud Firestore DocumentReference (cloud service unavailable here): reads and writes one document of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore mFirestore;
    private final String mPath;

    DocumentReference(FirebaseFirestore firestore, String path) {
        mFirestore = firestore;
        mPath = path;
    }

    /** Replaces the whole document, as set() without merge does. */
    public Task<Void> set(Map<String, Object> data) {
        synchronized (mFirestore.mDocuments) {
            // Values are stored as given, so sentinels like FieldValue.serverTimestamp() stay
            // unresolved, unlike Firestore.
            mFirestore.mDocuments.put(mPath, new HashMap<>(data));
        }
        return Tasks.forResult(null);
    }

    /** The stored fields, or null when the document was never written. */
    public Map<String, Object> getDataForTesting() {
        synchronized (mFirestore.mDocuments) {
            Map<String, Object> data = mFirestore.mDocuments.get(mPath);
            return data != null ? new HashMap<>(data) : null;
        }
    }
}
