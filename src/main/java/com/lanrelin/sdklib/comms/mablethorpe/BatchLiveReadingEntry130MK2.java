/*
 * Decodes one live scan entry of a 130 Mk2, keeping only its status and conductivity. A null or
 * short array leaves both at their previous values.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.ByteBuffer;

/**
 * One 22-byte entry of the 130 Mk2 LIVE_SCAN variable, little endian: status (1; 0 for an empty
 * entry), a spare byte, time (4), conductivity (float); the remaining 12 bytes are not read.
 */
public class BatchLiveReadingEntry130MK2 {
    public static final int SIZE = 22;

    private byte mStatus;
    private float mConductivity;

    public void setBytes(byte[] bytes) {
        if ((bytes == null) || (bytes.length < SIZE)) {
            return;
        }
        ByteBuffer buffer = BatchEntry.wrap(bytes, 0);
        mStatus = buffer.get();
        // This is an absolute read at byte 6, after status (0), spare (1) and time (2 to 5), so
        // the time is skipped without being read.
        mConductivity = buffer.getFloat(6);
    }

    public byte getStatus() {
        return mStatus;
    }

    public float getConductivity() {
        return mConductivity;
    }
}
