// Stand-in for ML Kit TextRecognizerOptions (native OCR engine unavailable here): the Latin-script option.
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {
    }
}
