// Stand-in for Firebase UploadTask (cloud service unavailable here): writes the bytes to firebase-storage/<path> in the app's files dir.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    UploadTask(String path, byte[] bytes) {
        // Written during putBytes, on the calling thread; Firebase uploads in the background.
        try {
            File file = new File(FirebaseStorage.getRootDir(), path);
            File dir = file.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Cannot create " + dir);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            setResult(new TaskSnapshot());
        } catch (Exception e) {
            setException(e);
        }
    }

    public class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
