// Stand-in for Play services vision TextRecognizer (native OCR engine unavailable here): detects the text set on ML Kit's TextRecognition stand-in.
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.mlkit.vision.text.TextRecognition;

public class TextRecognizer {

    private TextRecognizer() {
    }

    /** The stand-in engine is always ready. */
    public boolean isOperational() {
        return true;
    }

    /** One block per non-empty line, stacked down the frame in order; no pixels are read. */
    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<>();
        String[] lines = TextRecognition.getRecognizedTextForTesting().split("\n");
        Bitmap bitmap = frame.getBitmap();
        int width = bitmap != null ? bitmap.getWidth() : 0;
        for (String line : lines) {
            if (!line.trim().isEmpty()) {
                int row = blocks.size();
                // Each box is one pixel tall at y equal to the block's index, not taken from the
                // image as in Play services.
                blocks.append(row, new TextBlock(line.trim(), new Rect(0, row, width, row + 1)));
            }
        }
        return blocks;
    }

    public void release() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
