/*
 * Decodes one fixed-size record of the gauge's batch list with the same little-endian helpers that
 * the entries use, and keeps the values unsigned where they fit.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.ByteBuffer;

/**
 * One batch in the gauge's list, little endian: batch number (2), batch type flags (2), batch data
 * type (2), created time (4, seconds since 1970), zero-padded name (32).
 */
public class BatchDescriptor {
    /**
     * 42 is 2 + 2 + 2 + 4 + a 32-byte name.
     */
    public static final int SIZE = 42;
    public static final int NAME_SIZE = 32;

    /**
     * Batch type flags: the batch has a grid layout, or its readings refer to separate data
     * entries.
     */
    public static final int BATCH_TYPE_GRID = 0x01;
    /**
     * The flags combine, so a type of 0x03 has both a grid and data references; test each with &.
     */
    public static final int BATCH_TYPE_DATA_REFERENCE = 0x02;

    private int mBatch;
    private int mBatchType;
    private int mBatchDataType;
    private int mCreated;
    private String mName = "";

    public void setBytes(byte[] bytes) {
        // A short or null record is skipped whole, leaving zeros and an empty name.
        if ((bytes == null) || (bytes.length < SIZE)) {
            return;
        }
        ByteBuffer buffer = BatchEntry.wrap(bytes, 0);
        mBatch = buffer.getShort() & 0xFFFF;
        mBatchType = buffer.getShort() & 0xFFFF;
        mBatchDataType = buffer.getShort() & 0xFFFF;
        // Read as signed, so times past 2^31 seconds come back negative unless masked with
        // 0xFFFFFFFFL.
        mCreated = buffer.getInt();
        // The name ends at its first zero byte.
        mName = BatchEntry.getString(buffer, NAME_SIZE);
    }

    public int getBatch() {
        return mBatch;
    }

    public int getBatchType() {
        return mBatchType;
    }

    public int getBatchDataType() {
        return mBatchDataType;
    }

    public int getCreated() {
        return mCreated;
    }

    public String getNameAsString() {
        return mName;
    }
}
