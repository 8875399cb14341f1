/*
 * Decodes the 480's per-batch standard block into its number, name and three sets of four limits.
 * Until a block of at least SIZE bytes is decoded, the getters return 255, an empty name and
 * zeroed arrays.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.ByteBuffer;

/**
 * The 480's standard for a batch, as returned by BatchComms.getStats, little endian: standard
 * number (1; 255 for none), zero-padded name (16), then high, minimum and nominal values, each 4
 * floats for 20, 60 and 85 degrees and haze. Values below -3.39E37 mean unset.
 */
public class OakhamStatsSet {
    public static final int NAME_SIZE = 16;
    /**
     * 1 number byte, 16 name bytes and 12 floats of 4 bytes each (three sets of four) give 65.
     */
    public static final int SIZE = 1 + NAME_SIZE + 48;

    private int mStandardNumber = 255;
    private String mStandardName = "";
    private float[] mStandardHigh = new float[4];
    private float[] mStandardMin = new float[4];
    private float[] mStandardNominal = new float[4];

    /**
     * A missing or short block reads as no standard (255).
     */
    public void setBytes(byte[] bytes) {
        if ((bytes == null) || (bytes.length < SIZE)) {
            return;
        }
        ByteBuffer buffer = BatchEntry.wrap(bytes, 0);
        // Masked so that 255 reads as 255 and not -1, matching the no-standard default.
        mStandardNumber = buffer.get() & 0xFF;
        mStandardName = BatchEntry.getString(buffer, NAME_SIZE);
        // The high limits start at byte 17, after the number byte and the 16-byte name.
        mStandardHigh = BatchEntry.getFloats(buffer, 4);
        mStandardMin = BatchEntry.getFloats(buffer, 4);
        mStandardNominal = BatchEntry.getFloats(buffer, 4);
    }

    public int getStandardNumber() {
        return mStandardNumber;
    }

    public String getStandardName() {
        return mStandardName;
    }

    public float[] getStandardHigh() {
        return mStandardHigh;
    }

    public float[] getStandardMin() {
        return mStandardMin;
    }

    public float[] getStandardNominal() {
        return mStandardNominal;
    }
}
