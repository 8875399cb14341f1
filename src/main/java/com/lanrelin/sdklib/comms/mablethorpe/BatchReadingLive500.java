/*
 * Decodes the 500's last-reading variable into a status and three floats. The status tells whether
 * the floats are new: a null or too-short value forces the no-reading status and leaves the floats
 * as they were.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.ByteBuffer;

/**
 * The 500's LAST_RDG variable, little endian: status (2; low byte 255 means no new reading), then
 * floats in mm: reading, scan minimum, scan maximum.
 */
public class BatchReadingLive500 {
    /**
     * The status takes 2 bytes and the three floats 4 bytes each.
     */
    public static final int SIZE = 14;

    private short mStatus;
    private float mReading;
    private float mScanMin;
    private float mScanMax;

    /**
     * A value too short for all fields reads as no reading.
     */
    public void setBytes(byte[] bytes) {
        if ((bytes == null) || (bytes.length < SIZE)) {
            // 0xFFFF has a low byte of 255, which is the no-new-reading code. The floats are not
            // touched.
            mStatus = (short) 0xFFFF;
            return;
        }
        ByteBuffer buffer = BatchEntry.wrap(bytes, 0);
        mStatus = buffer.getShort();
        mReading = buffer.getFloat();
        mScanMin = buffer.getFloat();
        mScanMax = buffer.getFloat();
    }

    public short getStatus() {
        return mStatus;
    }

    public void setStatus(short status) {
        mStatus = status;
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
