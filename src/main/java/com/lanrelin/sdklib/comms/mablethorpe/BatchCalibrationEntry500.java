/*
 * Reads a 500 calibration entry from one little-endian buffer positioned after the shared head.
 * Fields a short entry never reaches keep their defaults: zero for the numbers and types, empty
 * text, and NaN for the limits and nominal.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.ByteBuffer;

/**
 * 500 calibration entry. After the entry head (whose time is the calibration time), little
 * endian: calibration type (1), limits enabled (1), probe type (2; bits 10-12 substrate, 13-15
 * serial digit), zero-padded probe serial (16), zero-padded material (16), then floats: point 1
 * and point 2 thickness, velocity, low limit, high limit, nominal (thicknesses and limits in mm,
 * NaN when unset).
 */
public class BatchCalibrationEntry500 extends BatchEntry {
    public static final int TEXT_SIZE = 16;
    /**
     * 4 covers the calibration type, limits byte and two-byte probe type; two 16-byte texts
     * follow, then six floats (24), for 66 bytes in all.
     */
    public static final int SIZE = HEADER_SIZE + 4 + 2 * TEXT_SIZE + 24;

    private byte mCalType;
    private byte mLimitsEnabled;
    private int mProbeType;
    private String mSerialNo = "";
    private String mMaterial = "";
    private float mP1Thk;
    private float mP2Thk;
    private float mVelocity;
    /**
     * NaN here means unset, and a short entry also reports these three as unset; the thicknesses
     * and velocity default to 0 instead.
     */
    private float mLowLimit = Float.NaN;
    private float mHighLimit = Float.NaN;
    private float mNominal = Float.NaN;

    @Override
    public void setBytes(byte[] bytes) {
        super.setBytes(bytes);
        if ((bytes == null) || (bytes.length < SIZE)) {
            return;
        }
        ByteBuffer buffer = wrap(bytes, HEADER_SIZE);
        mCalType = buffer.get();
        mLimitsEnabled = buffer.get();
        // The whole word is kept unsigned, so callers pick out the parts, for example substrate as
        // (type >> 10) & 7 and serial digit as (type >> 13) & 7; 0x1C00 gives substrate 7 and
        // digit 0.
        mProbeType = buffer.getShort() & 0xFFFF;
        mSerialNo = getString(buffer, TEXT_SIZE);
        mMaterial = getString(buffer, TEXT_SIZE);
        mP1Thk = buffer.getFloat();
        mP2Thk = buffer.getFloat();
        mVelocity = buffer.getFloat();
        mLowLimit = buffer.getFloat();
        mHighLimit = buffer.getFloat();
        mNominal = buffer.getFloat();
    }

    /**
     * This is the head's time unchanged, signed like getTime.
     */
    public int getCalibrationTime() {
        return getTime();
    }

    public byte getCalType() {
        return mCalType;
    }

    public byte getLimitsEnabled() {
        return mLimitsEnabled;
    }

    public int getProbeType() {
        return mProbeType;
    }

    public String getSerialNo() {
        return mSerialNo;
    }

    public String getMaterial() {
        return mMaterial;
    }

    public float getP1Thk() {
        return mP1Thk;
    }

    public float getP2Thk() {
        return mP2Thk;
    }

    public float getVelocity() {
        return mVelocity;
    }

    public float getLowLimit() {
        return mLowLimit;
    }

    public float getHighLimit() {
        return mHighLimit;
    }

    public float getNominal() {
        return mNominal;
    }
}
