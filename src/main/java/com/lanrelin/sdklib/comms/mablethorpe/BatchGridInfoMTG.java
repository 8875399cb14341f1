/*
 * Decodes the five-byte grid layout block into column count, row count and increment direction. A
 * null or shorter block leaves the getters at their previous values, which are 0 on a new object.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.ByteBuffer;

/**
 * Grid layout of a grid batch, as returned by BatchComms.getStats, little endian: columns (2),
 * rows (2), increment direction (1; 0 right, 1 down).
 */
public class BatchGridInfoMTG {
    public static final int SIZE = 5;

    private int mNumberOfColumns;
    private int mNumberOfRows;
    private byte mIncrementDirection;

    public void setBytes(byte[] bytes) {
        if ((bytes == null) || (bytes.length < SIZE)) {
            return;
        }
        ByteBuffer buffer = BatchEntry.wrap(bytes, 0);
        // Masking with 0xFFFF keeps counts above 32767 positive, so the bytes FF FF read as 65535
        // rather than -1.
        mNumberOfColumns = buffer.getShort() & 0xFFFF;
        mNumberOfRows = buffer.getShort() & 0xFFFF;
        mIncrementDirection = buffer.get();
    }

    public int getNumberOfColumns() {
        return mNumberOfColumns;
    }

    public int getNumberOfRows() {
        return mNumberOfRows;
    }

    public byte getIncrementDirection() {
        return mIncrementDirection;
    }
}
