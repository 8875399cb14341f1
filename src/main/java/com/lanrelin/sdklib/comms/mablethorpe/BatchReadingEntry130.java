/*
 * Decodes a 130 reading entry. The superclass parses the shared entry head, then this class reads
 * its five bytes from HEADER_SIZE on. A null or short array leaves these fields as they were.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.ByteBuffer;

/**
 * 130 reading entry. After the entry head, little endian: ADC reading (2, unsigned), temperature
 * in tenths of a degree (2), paper size (1; 1 to 3).
 */
public class BatchReadingEntry130 extends BatchEntry {
    public static final int SIZE = HEADER_SIZE + 5;

    private int mADCReading;
    private short mTemperature;
    private byte mPaperSize;

    @Override
    public void setBytes(byte[] bytes) {
        super.setBytes(bytes);
        if ((bytes == null) || (bytes.length < SIZE)) {
            return;
        }
        ByteBuffer buffer = wrap(bytes, HEADER_SIZE);
        // The ADC reading is unsigned, so 0xFFFF gives 65535. The temperature below stays signed,
        // so 0xFF9C gives -100, that is -10.0 degrees.
        mADCReading = buffer.getShort() & 0xFFFF;
        mTemperature = buffer.getShort();
        mPaperSize = buffer.get();
    }

    public int getADCReading() {
        return mADCReading;
    }

    public short getTemperature() {
        return mTemperature;
    }

    public byte getPaperSize() {
        return mPaperSize;
    }
}
