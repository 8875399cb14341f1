// Stand-in for ML Kit TextRecognition (native OCR engine unavailable here): recognizers answer with the text handed in by setRecognizedTextForTesting.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public class TextRecognition {
    private static volatile String sRecognizedText = "";

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        // The options are ignored; every client reads the one shared text.
        return new TextRecognizer();
    }

    /** The text every recognizer (ML Kit and Play services vision) "reads"; null means empty. */
    public static void setRecognizedTextForTesting(String text) {
        sRecognizedText = text != null ? text : "";
    }

    public static String getRecognizedTextForTesting() {
        return sRecognizedText;
    }
}
