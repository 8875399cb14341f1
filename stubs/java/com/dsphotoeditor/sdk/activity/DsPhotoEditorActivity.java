// Stand-in for the DS Photo Editor SDK's editor screen (com.dsphotoeditor.sdk, not served here): returns the input image unchanged.
package com.dsphotoeditor.sdk.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the image at the intent's data Uri to a new file in the editor's output folder and
 * finishes with RESULT_OK and that file's Uri as data; RESULT_CANCELED when there is no input or
 * the copy fails. The display extras (colours, hidden tools) have nothing to act on here.
 */
public class DsPhotoEditorActivity extends Activity {

    private static final String OUTPUT_FOLDER = "DS_Photo_Editor";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri input = getIntent().getData();
        Uri output = null;
        if (input != null) {
            try {
                output = copyToOutput(input);
            } catch (IOException e) {
                output = null;
            }
        }
        if (output != null) {
            setResult(RESULT_OK, new Intent().setData(output));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private Uri copyToOutput(Uri input) throws IOException {
        File folder = new File(getFilesDir(), OUTPUT_FOLDER);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        // No editing happens: the bytes are copied as they are, so the file keeps the input's
        // format despite its .jpg name, where the real SDK shows an editing screen first.
        File output = new File(folder, "edited_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = open(input); OutputStream out = new FileOutputStream(output)) {
            if (in == null) throw new IOException("Cannot open " + input);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            output.delete();
            throw e;
        }
        return Uri.fromFile(output);
    }

    private InputStream open(Uri uri) throws IOException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        return getContentResolver().openInputStream(uri);
    }
}
