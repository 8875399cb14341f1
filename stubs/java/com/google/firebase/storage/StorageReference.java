// Stand-in for Firebase StorageReference (cloud service unavailable here): a path under the local firebase-storage folder.
package com.google.firebase.storage;

public class StorageReference {
    private final String mPath;

    StorageReference(String path) {
        mPath = path;
    }

    /** Slashes are normalised as in Storage: no leading, trailing or repeated ones. */
    public StorageReference child(String pathString) {
        String path = (mPath + "/" + pathString).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new StorageReference(path);
    }

    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(mPath, bytes);
    }
}
