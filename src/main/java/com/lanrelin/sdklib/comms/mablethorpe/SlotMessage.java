/*
 * Holds one outgoing frame while it is queued in a Slot and then sent. Everything except the send
 * position is fixed at construction. outPtr is advanced through the payload as bytes go out.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

/**
 * A frame queued for sending on a slot: its control type (1 data, 16 close, 21 refusal, 26 link
 * request), sequence, priority (lower goes first) and payload. A payload length of 0 gives no
 * payload (null).
 */
public class SlotMessage {
    private final byte mSlot;
    private final byte mMessage;
    private final byte mSequence;
    private final byte mPriority;
    private final byte[] mPayload;
    private int mOutPtr;

    public SlotMessage(byte slot, byte message, byte sequence, byte priority, int payloadLength) {
        mSlot = slot;
        mMessage = message;
        mSequence = sequence;
        mPriority = priority;
        // A length of 0 or less gives null rather than an empty array, so anything reading the
        // payload has to check for null.
        mPayload = (payloadLength > 0) ? new byte[payloadLength] : null;
    }

    public byte getSlot() {
        return mSlot;
    }

    public byte getMessage() {
        return mMessage;
    }

    public byte getSequence() {
        return mSequence;
    }

    public byte getPriority() {
        return mPriority;
    }

    public byte[] getPayload() {
        return mPayload;
    }

    /**
     * Index of the next payload byte to send.
     */
    public int getOutPtr() {
        return mOutPtr;
    }

    public void setOutPtr(int outPtr) {
        mOutPtr = outPtr;
    }
}
