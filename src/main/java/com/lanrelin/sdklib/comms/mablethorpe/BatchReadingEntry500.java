/*
 * Decodes a 500 reading entry: the superclass parses the head, then three floats follow from
 * HEADER_SIZE. A null array, or one shorter than SIZE, leaves the floats unchanged.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.ByteBuffer;

/**
 * 500 reading entry. After the entry head, little endian floats in mm: reading, scan minimum,
 * scan maximum.
 */
public class BatchReadingEntry500 extends BatchEntry {
    /**
     * Three 4-byte floats make 12 bytes past the head.
     */
    public static final int SIZE = HEADER_SIZE + 12;

    private float mReading;
    private float mScanMin;
    private float mScanMax;

    @Override
    public void setBytes(byte[] bytes) {
        super.setBytes(bytes);
        if ((bytes == null) || (bytes.length < SIZE)) {
            return;
        }
        ByteBuffer buffer = wrap(bytes, HEADER_SIZE);
        mReading = buffer.getFloat();
        mScanMin = buffer.getFloat();
        mScanMax = buffer.getFloat();
    }

    public float getReading() {
        return mReading;
    }

    public float getScanMin() {
        return mScanMin;
    }

    public float getScanMax() {
        return mScanMax;
    }
}
