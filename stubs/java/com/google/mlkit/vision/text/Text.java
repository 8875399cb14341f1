// Stand-in for ML Kit Text (native OCR engine unavailable here): recognized text split into blocks (one per line), lines and words; no geometry.
package com.google.mlkit.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Text {
    private final String mText;
    private final List<TextBlock> mBlocks = new ArrayList<>();

    Text(String text) {
        mText = text;
        // Each non-blank trimmed line becomes its own block holding a single Line in this stub,
        // unlike ML Kit, which groups neighbouring lines into one block by their layout in the
        // image.
        for (String line : text.split("\n")) {
            if (!line.trim().isEmpty())
                mBlocks.add(new TextBlock(line.trim()));
        }
    }

    public String getText() {
        return mText;
    }

    public List<TextBlock> getTextBlocks() {
        return mBlocks;
    }

    public abstract static class TextBase {
        private final String mText;

        TextBase(String text) {
            mText = text;
        }

        public String getText() {
            return mText;
        }

        /** The stand-in reads no pixels, so there is no position. */
        public Point[] getCornerPoints() {
            return null;
        }

        public Rect getBoundingBox() {
            return null;
        }
    }

    public static class TextBlock extends TextBase {
        private final List<Line> mLines = new ArrayList<>();

        TextBlock(String text) {
            super(text);
            mLines.add(new Line(text));
        }

        public List<Line> getLines() {
            return mLines;
        }
    }

    public static class Line extends TextBase {
        private final List<Element> mElements = new ArrayList<>();

        Line(String text) {
            super(text);
            for (String word : text.split("\\s+"))
                mElements.add(new Element(word));
        }

        public List<Element> getElements() {
            return mElements;
        }
    }

    public static class Element extends TextBase {
        Element(String text) {
            super(text);
        }
    }
}
