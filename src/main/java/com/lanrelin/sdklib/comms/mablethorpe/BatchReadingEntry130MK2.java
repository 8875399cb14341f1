/*
 * Decodes a 130 Mk2 reading entry: the superclass parses the head, then the conductivity and
 * follow-on entry count are read from HEADER_SIZE. getNumberOfEntries tells the caller how many
 * further batch data entries belong to this reading.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.ByteBuffer;

/**
 * 130 Mk2 reading entry. After the entry head, little endian: conductivity (float), number of
 * data entries (2). A count above 0 means the values are the next that many batch data entries.
 */
public class BatchReadingEntry130MK2 extends BatchEntry {
    public static final int SIZE = HEADER_SIZE + 6;

    private float mConductivity;
    private int mNumberOfEntries;

    @Override
    public void setBytes(byte[] bytes) {
        super.setBytes(bytes);
        if ((bytes == null) || (bytes.length < SIZE)) {
            return;
        }
        ByteBuffer buffer = wrap(bytes, HEADER_SIZE);
        mConductivity = buffer.getFloat();
        // Read unsigned so counts above 32767 stay positive.
        mNumberOfEntries = buffer.getShort() & 0xFFFF;
    }

    public float getConductivity() {
        return mConductivity;
    }

    public int getNumberOfEntries() {
        return mNumberOfEntries;
    }
}
