/*
 * Reads an ultrasonic calibration entry from one little-endian buffer positioned after the shared
 * head: four single-byte or two-byte codes, the serial text, then ten floats in a fixed order. A
 * too-short entry keeps zero codes and empty text, and its limits and nominal stay NaN.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.ByteBuffer;

/**
 * Ultrasonic (MTG/PTG/304/307) calibration entry. After the entry head (whose time is the
 * calibration time), little endian: calibration type (1), limits enabled (1), transducer type (2;
 * bits 0-1 accessory, 2-4 element, 5-6 damping, 7 resolution, 8 temperature), material index (1),
 * delay line code (1), zero-padded transducer serial (16), then floats: transducer frequency,
 * transducer size, point 1 thickness (in thousandths), point 1 time, point 2 thickness, point 2
 * time, velocity, low limit, high limit, nominal (limits NaN when unset).
 */
public class BatchCalibrationEntryMTG extends BatchEntry {
    public static final int SERIAL_SIZE = 16;
    /**
     * 6 covers calibration type, limits, two-byte transducer type, material index and delay line
     * code; 40 is ten floats, for 68 bytes in all.
     */
    public static final int SIZE = HEADER_SIZE + 6 + SERIAL_SIZE + 40;

    private byte mCalType;
    private byte mLimitsEnabled;
    private int mProbeType;
    private byte mMatUIndex;
    private byte mTransducerDelayLine;
    private String mSerialNo = "";
    private float mTransducerFrequency;
    private float mTransducerSize;
    private float mP1Thk;
    private float mP1Time;
    private float mP2Thk;
    private float mP2Time;
    private float mVelocity;
    /**
     * NaN marks an unset limit or nominal, which is also what a short entry reports.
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
        // Kept unsigned and whole; callers take the parts with shifts and masks, for example
        // element as (type >> 2) & 7 and temperature as (type >> 8) & 1, so 0x0114 gives element 5
        // and temperature 1.
        mProbeType = buffer.getShort() & 0xFFFF;
        // Stored as a signed byte, so an index above 127 comes back negative unless masked with
        // 0xFF.
        mMatUIndex = buffer.get();
        mTransducerDelayLine = buffer.get();
        mSerialNo = getString(buffer, SERIAL_SIZE);
        mTransducerFrequency = buffer.getFloat();
        mTransducerSize = buffer.getFloat();
        // In thousandths, so 1250.0 means 1.25 in the gauge's thickness unit.
        mP1Thk = buffer.getFloat();
        mP1Time = buffer.getFloat();
        mP2Thk = buffer.getFloat();
        mP2Time = buffer.getFloat();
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

    public byte getMatUIndex() {
        return mMatUIndex;
    }

    public byte getTransducerDelayLine() {
        return mTransducerDelayLine;
    }

    public String getSerialNo() {
        return mSerialNo;
    }

    public float getTransducerFrequency() {
        return mTransducerFrequency;
    }

    public float getTransducerSize() {
        return mTransducerSize;
    }

    public float getP1Thk() {
        return mP1Thk;
    }

    public float getP1Time() {
        return mP1Time;
    }

    public float getP2Thk() {
        return mP2Thk;
    }

    public float getP2Time() {
        return mP2Time;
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
