/*
 * Decodes an ultrasonic gauge reading entry: the superclass parses the head, then the mode byte
 * and three floats are read from HEADER_SIZE. A null or short array leaves these fields unchanged.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.ByteBuffer;

/**
 * Ultrasonic reading entry. After the entry head, little endian: measurement mode (1; 0 PE, 1 EE,
 * 2 velocity, 3 IE, 4 PLAS), then floats: reading, scan minimum, scan maximum.
 */
public class BatchReadingEntryMTG extends BatchEntry {
    /**
     * One mode byte plus three 4-byte floats gives 13 bytes past the head.
     */
    public static final int SIZE = HEADER_SIZE + 13;

    private byte mMeasurementMode;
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
        // The mode byte comes first, so each float sits one byte later than in the 500 entry.
        mMeasurementMode = buffer.get();
        mReading = buffer.getFloat();
        mScanMin = buffer.getFloat();
        mScanMax = buffer.getFloat();
    }

    public byte getMeasurementMode() {
        return mMeasurementMode;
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
