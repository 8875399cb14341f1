/*
 * Reads a 130 calibration entry: the shared head is parsed by the superclass, then the fixed
 * fields are read in order from one little-endian buffer.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.ByteBuffer;

/**
 * 130 calibration entry. After the entry head, little endian: limits enabled (1; 0x02 low, 0x01
 * high), temperature correction on (1), contamination offset (float), low limit (float), high
 * limit (float), peak ADC (2, unsigned), offsets for paper sizes 1 to 3 (3 floats), gradients
 * (3 floats), reference temperature in tenths of a degree (2), temperature coefficient in
 * thousandths (2).
 */
public class BatchCalibrationEntry130 extends BatchEntry {
    /**
     * 44 is 1 + 1 + three floats (12) + 2 + three offsets (12) + three gradients (12) + 2 + 2.
     */
    public static final int SIZE = HEADER_SIZE + 44;

    private byte mLimitsEnabled;
    private byte mTempCorrection;
    private float mContaminationOffset;
    private float mLowLimit;
    private float mHighLimit;
    private int mPeakAdc;
    private float[] mOffsets = new float[3];
    private float[] mGradients = new float[3];
    private short mReferenceTemperature;
    private short mTemperatureCoefficient;

    @Override
    public void setBytes(byte[] bytes) {
        super.setBytes(bytes);
        // The head is already read at this point, so a short entry keeps its marker and time while
        // every field below keeps its default.
        if ((bytes == null) || (bytes.length < SIZE)) {
            return;
        }
        ByteBuffer buffer = wrap(bytes, HEADER_SIZE);
        mLimitsEnabled = buffer.get();
        mTempCorrection = buffer.get();
        mContaminationOffset = buffer.getFloat();
        mLowLimit = buffer.getFloat();
        mHighLimit = buffer.getFloat();
        // The mask reads the two bytes as unsigned; bytes FF FF give 65535 rather than -1.
        mPeakAdc = buffer.getShort() & 0xFFFF;
        // The arrays are replaced, not filled in, and the getters return them directly, so a
        // caller that edits one changes this entry.
        mOffsets = getFloats(buffer, 3);
        mGradients = getFloats(buffer, 3);
        // Tenths of a degree, so a stored 215 means 21.5 degrees.
        mReferenceTemperature = buffer.getShort();
        mTemperatureCoefficient = buffer.getShort();
    }

    public byte getLimitsEnabled() {
        return mLimitsEnabled;
    }

    public byte getTempCorrection() {
        return mTempCorrection;
    }

    public float getContaminationOffset() {
        return mContaminationOffset;
    }

    public float getLowLimit() {
        return mLowLimit;
    }

    public float getHighLimit() {
        return mHighLimit;
    }

    public int getPeakAdc() {
        return mPeakAdc;
    }

    public float[] getOffsets() {
        return mOffsets;
    }

    public float[] getGradients() {
        return mGradients;
    }

    public short getReferenceTemperature() {
        return mReferenceTemperature;
    }

    public short getTemperatureCoefficient() {
        return mTemperatureCoefficient;
    }
}
