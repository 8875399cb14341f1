/*
 * Describes one batch stored on a gauge, as built when the gauge's batches are listed and read
 * back when a download is requested. Downloads use the name as the new batch's original id and the
 * slot to choose what to read. GaugeInterface510 reads the data back as its BatchDescriptor.
 */
package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.file.BatchFile;

/**
 * One batch stored on a gauge: its name, slot, the file type it downloads as, whether it holds
 * scan readings, and the gauge interface's own data for it (a BatchDescriptor for the Mablethorpe
 * gauges).
 */
public class GaugeConnectionBatch {
    private String mName;
    /**
     * The gauge's own slot number, passed back to it when reading headers and packets, and the key
     * that GaugeInterface510 sorts its list by.
     */
    private int mSlot;
    private BatchFile mFileType;
    private boolean mScanningBatch;
    /**
     * Untyped. Each reader casts it to what its interface stored, so an entry is only usable with
     * the interface that listed it.
     */
    private Object mData;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getSlot() {
        return mSlot;
    }

    public void setSlot(int slot) {
        mSlot = slot;
    }

    public void setFileType(BatchFile fileType) {
        mFileType = fileType;
    }

    public void setScanningBatch(boolean scanningBatch) {
        mScanningBatch = scanningBatch;
    }

    public Object getData() {
        return mData;
    }

    public void setData(Object data) {
        mData = data;
    }
}
