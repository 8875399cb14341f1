/*
 * Keeps a 130 Mk2 calibration or settings block as raw bytes and reads or writes each field in
 * place, so the bytes always stay the only state. Whether a six-byte entry head comes first is
 * decided by setProcessBatchHeader, which shifts every field access. Call it before setBytes,
 * because the copy's size and every later read depend on it.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.ByteBuffer;

/**
 * 130 Mk2 calibration entry, and also the gauge's GAUGE_SETTINGS block, which is the same fields
 * without the entry head (setProcessBatchHeader(false)). Fields, little endian: measurement mode
 * (1), limits enabled (1; 0x02 low, 0x01 high), Bresle mode (2), profile correction (2),
 * contamination offset (float), low limit (float), high limit (float). The bytes are kept, so
 * getBytes returns what was set with only the changed fields rewritten.
 */
public class BatchCalibrationEntry130MK2 extends BatchEntry {
    /**
     * 18 is 1 + 1 + 2 + 2 + three floats of 4.
     */
    public static final int SETTINGS_SIZE = 18;

    public enum MeasurementMode {
        SC(0),
        CD(1);

        private final int mValue;

        MeasurementMode(int value) {
            mValue = value;
        }

        /**
         * Unknown codes read as SC.
         */
        public static MeasurementMode fromInteger(int value) {
            for (MeasurementMode mode : values()) {
                if (mode.mValue == value) {
                    return mode;
                }
            }
            return SC;
        }
    }

    private boolean mProcessBatchHeader = true;
    /**
     * The default holds a zeroed head and fields, so the getters and setters work before any
     * setBytes.
     */
    private byte[] mBytes = new byte[HEADER_SIZE + SETTINGS_SIZE];

    /**
     * True (the default) for batch entries, false for the bare settings block.
     */
    public void setProcessBatchHeader(boolean processBatchHeader) {
        // Changing this after setBytes moves every field by six bytes, so the reads then land on
        // different data.
        mProcessBatchHeader = processBatchHeader;
    }

    /**
     * A block shorter than the fields is padded with zeros.
     */
    @Override
    public void setBytes(byte[] bytes) {
        // In settings mode the head is not parsed, so getMarker and getTime stay at zero.
        if (mProcessBatchHeader) {
            super.setBytes(bytes);
        }
        // A 10-byte settings block gives max(10, 18) = 18 bytes, with bytes 10 to 17 zero. A
        // 30-byte entry gives max(30, 24) = 30, so trailing bytes beyond the fields survive into
        // getBytes.
        int size = Math.max((bytes != null) ? bytes.length : 0, offset() + SETTINGS_SIZE);
        mBytes = new byte[size];
        if (bytes != null) {
            System.arraycopy(bytes, 0, mBytes, 0, bytes.length);
        }
    }

    public byte[] getBytes() {
        // The copy keeps callers from changing the stored block except through the setters.
        return mBytes.clone();
    }

    private int offset() {
        return mProcessBatchHeader ? HEADER_SIZE : 0;
    }

    /**
     * A new buffer each call shares mBytes, so a relative put at this position writes straight
     * into the stored block.
     */
    private ByteBuffer field(int position) {
        return wrap(mBytes, offset() + position);
    }

    public MeasurementMode getMeasurementMode() {
        // The byte is signed: 0x01 gives CD, while 0xFF reads as -1 and so falls back to SC.
        return MeasurementMode.fromInteger(mBytes[offset()]);
    }

    public void setMeasurementMode(MeasurementMode mode) {
        mBytes[offset()] = (byte) mode.mValue;
    }

    public byte getLimitsEnabled() {
        // Bit 0x02 is the low limit and 0x01 the high, so 0x03 means both are on.
        return mBytes[offset() + 1];
    }

    public short getBresleMode() {
        return field(2).getShort();
    }

    public void setBresleMode(short bresleMode) {
        field(2).putShort(bresleMode);
    }

    public short getProfileCorrection() {
        return field(4).getShort();
    }

    public void setProfileCorrection(short profileCorrection) {
        field(4).putShort(profileCorrection);
    }

    public float getContaminationOffset() {
        return field(6).getFloat();
    }

    public float getLowLimit() {
        return field(10).getFloat();
    }

    public float getHighLimit() {
        return field(14).getFloat();
    }
}
