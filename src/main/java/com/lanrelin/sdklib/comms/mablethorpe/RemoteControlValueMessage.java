/*
 * Encodes a variable write. The caller fills the name through getData, sizes the value with
 * setValueSize and fills it through getValue. getBytes then lays out the id, size, name and value.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Remote control write of a variable (id 36). Layout, little endian: id (2), value size (2),
 * zero-padded name (16), value bytes.
 */
public class RemoteControlValueMessage extends Message {
    public static final int NAME_SIZE = 16;

    private final byte[] mData = new byte[NAME_SIZE];
    private byte[] mValue = new byte[0];

    /**
     * The name field.
     */
    public byte[] getData() {
        return mData;
    }

    public byte[] getValue() {
        return mValue;
    }

    /**
     * Allocates a zeroed value of this many bytes.
     */
    public void setValueSize(int size) {
        mValue = new byte[size];
    }

    @Override
    public byte[] getBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + 2 + NAME_SIZE + mValue.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(getMsg());
        // The size is taken from the value array. setValueSize replaces that array, so it has to
        // be called before the value is filled. For example, a 4-byte value sends 04 00.
        buffer.putShort((short) mValue.length);
        buffer.put(mData);
        buffer.put(mValue);
        return buffer.array();
    }
}
