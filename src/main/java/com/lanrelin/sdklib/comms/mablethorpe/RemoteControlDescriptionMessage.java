/*
 * Encodes a variable lookup request and decodes the fixed head of the reply. getBytes always
 * writes exactly SIZE bytes: the id, the type word and the name. setBytes lets Message split off
 * the id, then reads the type word and name from the payload.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Remote control request for a variable (id 35), and the gauge's reply (id 37). Layout, little
 * endian: id (2), type word (2), zero-padded name (16); a reply then carries the value, or for
 * the name "*" the variable list, from byte 20. The low byte of the type word is the value length
 * and bits 8 to 13 its class (0x100 integer, 0x300 text, 0x800 list, 0x900 bytes, 0xA00 float).
 */
public class RemoteControlDescriptionMessage extends Message {
    public static final int NAME_SIZE = 16;
    /**
     * 2 id bytes, 2 type bytes and 16 name bytes give 20, which is also where a reply's value
     * starts.
     */
    public static final int SIZE = HEADER_SIZE + 2 + NAME_SIZE;

    /**
     * For example, 0x0A04 has class 0xA00 (float) and low byte 4, so the value is 4 bytes long.
     */
    private short mVarType;
    private final byte[] mData = new byte[NAME_SIZE];

    public short getVarType() {
        return mVarType;
    }

    /**
     * The name field.
     */
    public byte[] getData() {
        return mData;
    }

    @Override
    public byte[] getBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(getMsg());
        buffer.putShort(mVarType);
        buffer.put(mData);
        return buffer.array();
    }

    /**
     * Fields missing from a short body are left as they were.
     */
    @Override
    public void setBytes(byte[] data) {
        super.setBytes(data);
        byte[] payload = getPayload();
        if (payload.length >= 2) {
            mVarType = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getShort();
            // At most 16 name bytes are copied. A 10-byte payload gives 8 name bytes and leaves
            // the rest of mData as it was. Anything past the name stays in getPayload.
            System.arraycopy(payload, 2, mData, 0, Math.min(NAME_SIZE, payload.length - 2));
        }
    }
}
