/*
 * Decodes a gloss record found at an offset inside a larger entry, as BatchReadingEntry480 uses
 * it. The count and twelve floats are read in one pass.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.ByteBuffer;

/**
 * A 52-byte gloss record, little endian: reading count (4), then mean, minimum and maximum, each
 * 4 floats for 20, 60 and 85 degrees and haze.
 */
public class OakhamTriGloss {
    /**
     * 4 count bytes plus 12 floats of 4 bytes each give 52.
     */
    public static final int SIZE = 52;

    private int mCount;
    private float[] mMean = new float[4];
    private float[] mMin = new float[4];
    private float[] mMax = new float[4];

    /**
     * Reads the record at offset; a record cut short leaves the fields at 0.
     */
    public void setBytes(byte[] bytes, int offset) {
        // The check counts only the bytes from the offset on, so a 60-byte array with offset 8
        // passes with exactly 52.
        if ((bytes == null) || (bytes.length - offset < SIZE)) {
            return;
        }
        ByteBuffer buffer = BatchEntry.wrap(bytes, offset);
        mCount = buffer.getInt();
        mMean = BatchEntry.getFloats(buffer, 4);
        mMin = BatchEntry.getFloats(buffer, 4);
        mMax = BatchEntry.getFloats(buffer, 4);
    }

    public int getCount() {
        return mCount;
    }

    public float[] getMean() {
        return mMean;
    }

    public float[] getMin() {
        return mMin;
    }

    public float[] getMax() {
        return mMax;
    }
}
