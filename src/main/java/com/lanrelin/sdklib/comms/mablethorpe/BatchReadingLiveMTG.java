/*
 * Decodes the ultrasonic gauges' last-reading variable into a status, a mode and three floats. A
 * null or too-short value forces the no-reading status and leaves the other fields as they were.
 * setStatus lets a caller overwrite the status after decoding.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.ByteBuffer;

/**
 * The ultrasonic gauges' LAST_RDG variable, little endian: status (2; low byte 255 means no new
 * reading), measurement mode (1; as in BatchReadingEntryMTG), then floats: reading, scan minimum,
 * scan maximum.
 */
public class BatchReadingLiveMTG {
    /**
     * 2 status bytes, 1 mode byte and 12 bytes for three floats give 15.
     */
    public static final int SIZE = 15;

    private short mStatus;
    private byte mMeasurementMode;
    private float mReading;
    private float mScanMin;
    private float mScanMax;

    /**
     * A value too short for all fields reads as no reading.
     */
    public void setBytes(byte[] bytes) {
        if ((bytes == null) || (bytes.length < SIZE)) {
            // The low byte 0xFF is 255, the no-new-reading code.
            mStatus = (short) 0xFFFF;
            return;
        }
        ByteBuffer buffer = BatchEntry.wrap(bytes, 0);
        mStatus = buffer.getShort();
        mMeasurementMode = buffer.get();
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
