// Stand-in for Play services vision TextBlock (native OCR engine unavailable here): one recognized line and its place in reading order.
package com.google.android.gms.vision.text;

import android.graphics.Rect;

public class TextBlock {
    private final String mValue;
    private final Rect mBoundingBox;

    TextBlock(String value, Rect boundingBox) {
        mValue = value;
        mBoundingBox = boundingBox;
    }

    public String getValue() {
        return mValue;
    }

    public Rect getBoundingBox() {
        return mBoundingBox;
    }
}
