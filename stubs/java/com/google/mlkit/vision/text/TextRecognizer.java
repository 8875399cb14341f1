// Stand-in for ML Kit TextRecognizer (native OCR engine unavailable here): completes with the text set on TextRecognition.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

public class TextRecognizer {

    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        // Ignores the image; returns an already completed task.
        return Tasks.forResult(new Text(TextRecognition.getRecognizedTextForTesting()));
    }

    /** Nothing native is held here. */
    public void close() {
    }
}
