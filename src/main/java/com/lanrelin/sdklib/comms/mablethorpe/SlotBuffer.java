/*
 * A fixed-size byte array with two positions that the caller moves: bytes are stored at inPtr, and
 * a nonzero endOfMessage marks a complete frame. Slot.setProtocol resets both positions to 0.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

/**
 * One receive frame of a slot. inPtr is the fill position; endOfMessage is the fill position
 * just after the ETX byte, or 0 while none has arrived.
 */
public class SlotBuffer {
    private final byte[] mBuffer;
    private int mInPtr;
    private int mEndOfMessage;

    public SlotBuffer(int size) {
        mBuffer = new byte[size];
    }

    public byte[] getBuffer() {
        return mBuffer;
    }

    public int getInPtr() {
        return mInPtr;
    }

    public void setInPtr(int inPtr) {
        mInPtr = inPtr;
    }

    public int getEndOfMessage() {
        return mEndOfMessage;
    }

    public void setEndOfMessage(int endOfMessage) {
        mEndOfMessage = endOfMessage;
    }
}
