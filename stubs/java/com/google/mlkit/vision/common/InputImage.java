// Stand-in for ML Kit InputImage (native OCR engine unavailable here): only marks that an image was handed over; pixels are never read.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.media.Image;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class InputImage {

    private InputImage() {
    }

    /** Throws IOException, as the real one does, when the Uri cannot be opened. */
    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null)
            throw new IOException("Cannot open " + uri);
        in.close();
        return new InputImage();
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        // Rotation is unchecked; ML Kit rejects values other than 0, 90, 180, 270.
        return new InputImage();
    }
}
