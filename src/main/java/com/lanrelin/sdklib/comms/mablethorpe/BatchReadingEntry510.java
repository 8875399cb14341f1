/*
 * Decodes a 510 adhesion reading entry, including a variable-length tail of plot points and an
 * image. The lengths of that tail come from the plot count and image size fields in the fixed
 * part. The superclass parses the entry head first, and the fixed fields are read only when the
 * array is at least SIZE long.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.ByteBuffer;

/**
 * 510 adhesion reading entry. After the entry head, little endian, the same fields as a stored
 * adhesion reading: reading rate (1), adhesive layer (1), cohesive layer (1), failure percents
 * (1; see the masks), reading result (2; bit 0x02 set when the dolly popped), pressure (float, MPa),
 * duration (2), plot point count (2), image size (4), the plot points (floats), the image bytes.
 */
public class BatchReadingEntry510 extends BatchEntry {
    /**
     * The failure byte holds the adhesive percent in tens in its low nibble and the cohesive one
     * in its high nibble.
     */
    public static final int LAYER_ATTRIBUTES_ADHESIVE_MASK = 0x0F;
    /**
     * For example, 0x37 & 0x0F is 7, so the adhesive failure is 70 percent, and (0x37 & 0xF0) >> 4
     * is 3, so the cohesive failure is 30 percent.
     */
    public static final int LAYER_ATTRIBUTES_COHESIVE_MASK = 0xF0;
    public static final int LAYER_ATTRIBUTE_COHESIVE_SHIFT = 4;

    /**
     * The 18 bytes are four single bytes, result 2, pressure 4, duration 2, plot count 2 and image
     * size 4. The plot points and the image come on top of this and are not counted.
     */
    public static final int SIZE = HEADER_SIZE + 18;

    private byte mReadingRate;
    private byte mAdhesiveLayer;
    private byte mCohesiveLayer;
    private byte mFailurePercent;
    private short mReadingResult;
    private float mPressure;
    private short mDuration;
    private float[] mPlotData;
    private byte[] mImageData;

    /**
     * Plot points or image bytes cut short are left out.
     */
    @Override
    public void setBytes(byte[] bytes) {
        super.setBytes(bytes);
        if ((bytes == null) || (bytes.length < SIZE)) {
            return;
        }
        ByteBuffer buffer = wrap(bytes, HEADER_SIZE);
        mReadingRate = buffer.get();
        mAdhesiveLayer = buffer.get();
        mCohesiveLayer = buffer.get();
        mFailurePercent = buffer.get();
        mReadingResult = buffer.getShort();
        mPressure = buffer.getFloat();
        mDuration = buffer.getShort();
        int plotCount = buffer.getShort();
        int imageSize = buffer.getInt();
        // Each point is a 4-byte float, so a count of 10 needs 40 bytes still in the buffer. A
        // shorter tail leaves mPlotData as it was instead of reading past the end.
        if ((plotCount > 0) && (plotCount * 4 <= buffer.remaining())) {
            mPlotData = getFloats(buffer, plotCount);
        }
        // The image is read from the position after the plot points. A size larger than the bytes
        // remaining leaves mImageData as it was.
        if ((imageSize > 0) && (imageSize <= buffer.remaining())) {
            mImageData = new byte[imageSize];
            buffer.get(mImageData);
        }
    }

    public byte getReadingRate() {
        return mReadingRate;
    }

    public byte getAdhesiveLayer() {
        return mAdhesiveLayer;
    }

    public byte getCohesiveLayer() {
        return mCohesiveLayer;
    }

    public byte getFailurePercent() {
        return mFailurePercent;
    }

    public short getReadingResult() {
        return mReadingResult;
    }

    public float getPressure() {
        return mPressure;
    }

    public short getDuration() {
        return mDuration;
    }

    /**
     * Null when there are no plot points.
     */
    public float[] getPlotData() {
        return mPlotData;
    }

    /**
     * Null when there is no image.
     */
    public byte[] getImageData() {
        return mImageData;
    }
}
