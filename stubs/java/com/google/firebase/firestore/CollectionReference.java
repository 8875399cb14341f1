// Stand-in for Cloud Firestore CollectionReference (cloud service unavailable here): names a collection of the in-memory store.
package com.google.firebase.firestore;

public class CollectionReference {
    private final FirebaseFirestore mFirestore;
    private final String mPath;

    CollectionReference(FirebaseFirestore firestore, String path) {
        mFirestore = firestore;
        mPath = path;
    }

    public DocumentReference document(String documentPath) {
        // Unchecked; Firestore rejects null or malformed document paths.
        return new DocumentReference(mFirestore, mPath + "/" + documentPath);
    }
}
