/*
 * Builds and parses the body of a data frame. getBytes writes the id and then the payload, and
 * setBytes splits a received body back into the two. Subclasses reuse the id field and override
 * these methods to add their own fixed fields.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Body of a data frame: a little-endian 16-bit message id followed by its payload.
 */
public class Message {
    public static final int HEADER_SIZE = 2;

    private short mMsg;
    private byte[] mPayload = new byte[0];

    public short getMsg() {
        return mMsg;
    }

    public void setMsg(short msg) {
        mMsg = msg;
    }

    public byte[] getPayload() {
        return mPayload;
    }

    public void setPayload(byte[] payload) {
        // Null becomes an empty array, so getBytes can always take payload.length.
        mPayload = (payload != null) ? payload : new byte[0];
    }

    public byte[] getBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + mPayload.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(mMsg);
        buffer.put(mPayload);
        return buffer.array();
    }

    /**
     * A body shorter than the id leaves id 0 and an empty payload.
     */
    public void setBytes(byte[] data) {
        if ((data == null) || (data.length < HEADER_SIZE)) {
            mMsg = 0;
            mPayload = new byte[0];
            return;
        }
        mMsg = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort();
        // The payload is a copy. For example, a 5-byte body takes its id from bytes 0 and 1 and
        // leaves a 3-byte payload.
        mPayload = new byte[data.length - HEADER_SIZE];
        System.arraycopy(data, HEADER_SIZE, mPayload, 0, mPayload.length);
    }
}
