/*
 * Decodes a 480 reading by handing everything after the entry head to an OakhamTriGloss, whose
 * getters this class passes straight through.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

/**
 * 480 reading entry: the entry head followed by one OakhamTriGloss record.
 */
public class BatchReadingEntry480 extends BatchEntry {
    private final OakhamTriGloss mGloss = new OakhamTriGloss();

    @Override
    public void setBytes(byte[] bytes) {
        super.setBytes(bytes);
        // OakhamTriGloss does its own null and length check, so a short entry leaves the gloss
        // values at 0.
        mGloss.setBytes(bytes, HEADER_SIZE);
    }

    public int getCount() {
        return mGloss.getCount();
    }

    public float[] getMean() {
        return mGloss.getMean();
    }

    public float[] getMin() {
        return mGloss.getMin();
    }

    public float[] getMax() {
        return mGloss.getMax();
    }
}
