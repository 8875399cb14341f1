/*
 * Holds the per-slot link state that the caller reads and updates while sending and receiving
 * frames. Incoming bytes fill one of two SlotBuffers chosen by mBuffer. Outgoing frames move from
 * the send queue to an awaiting-acknowledgement list, which the peer's acknowledgements or a
 * timeout clear. setProtocol resets everything except the link state. The queue methods are
 * synchronized against each other so several threads can use one slot.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * State of one of the link's slots: its protocol and link state, the two receive frames and the
 * shift (SI) state of each direction, the send queue and the sent frames still waiting for the
 * peer's acknowledgement.
 */
public class Slot {
    private static final int RX_BUFFERS = 2;
    private static final int RX_BUFFER_SIZE = 8192;
    /**
     * An unacknowledged frame is forgotten after this many ms, the time a caller waits for a reply.
     */
    private static final long ACK_EXPIRY = 5000;

    private final byte mSlot;
    private Protocols mProtocol;
    private SlotStates mSlotState = SlotStates.NoLink;
    private final SlotBuffer[] mRXBuffers = new SlotBuffer[RX_BUFFERS];
    private int mBuffer;
    private byte mRXState;
    private byte mRXSequence;
    private int mLastControl;
    private boolean mRXSI;
    private boolean mTXSI;
    private byte mTXSequence;
    private final LinkedList<SlotMessage> mTXQueue = new LinkedList<>();
    private final ArrayList<SlotMessage> mAwaitingAck = new ArrayList<>();
    /**
     * Runs parallel to mAwaitingAck: index i holds the elapsedRealtime ms at which frame i was
     * fetched. Both lists are therefore always added to and removed from together.
     */
    private final ArrayList<Long> mSentAt = new ArrayList<>();

    public Slot(byte slot, Protocols protocol) {
        mSlot = slot;
        for (int i = 0; i < RX_BUFFERS; i++) {
            mRXBuffers[i] = new SlotBuffer(RX_BUFFER_SIZE);
        }
        // The constructor goes through setProtocol, so a new slot starts in the same reset state
        // as after a protocol change.
        setProtocol(protocol);
    }

    /**
     * Only the close request (16) goes out as a single control byte, with no sequence or body.
     */
    public static boolean isImmediate(byte msgType) {
        return msgType == 16;
    }

    public byte getSlot() {
        return mSlot;
    }

    public Protocols getProtocol() {
        return mProtocol;
    }

    /**
     * Starts the slot afresh for the protocol: sequences, shift states, receive frames and both
     * queues are cleared. The link state is left as it is.
     */
    public synchronized void setProtocol(Protocols protocol) {
        // Queued and unacknowledged frames from the old protocol are dropped, so getTXMessageCount
        // reads 0 afterwards.
        mProtocol = protocol;
        mTXSequence = 0;
        mRXSequence = 0;
        mRXState = 0;
        mLastControl = 0;
        mRXSI = false;
        mTXSI = false;
        mBuffer = 0;
        for (SlotBuffer buffer : mRXBuffers) {
            buffer.setInPtr(0);
            buffer.setEndOfMessage(0);
        }
        mTXQueue.clear();
        mAwaitingAck.clear();
        mSentAt.clear();
    }

    public SlotStates getSlotState() {
        return mSlotState;
    }

    public void setSlotState(SlotStates slotState) {
        mSlotState = slotState;
    }

    public SlotBuffer[] getRXBuffers() {
        return mRXBuffers;
    }

    /**
     * Index of the receive frame being filled.
     */
    public int getBuffer() {
        return mBuffer;
    }

    public void setBuffer(int buffer) {
        mBuffer = buffer;
    }

    /**
     * Control byte that opened the frame being received (1, 6, 21 or 24).
     */
    public byte getRXState() {
        return mRXState;
    }

    public void setRXState(byte rxState) {
        mRXState = rxState;
    }

    public byte getRXSequence() {
        return mRXSequence;
    }

    public void setRXSequence(byte rxSequence) {
        mRXSequence = rxSequence;
    }

    public int getLastControl() {
        return mLastControl;
    }

    public void setLastControl(int lastControl) {
        mLastControl = lastControl;
    }

    public boolean isRXSI() {
        return mRXSI;
    }

    public void setRXSI(boolean rxSI) {
        mRXSI = rxSI;
    }

    public boolean isTXSI() {
        return mTXSI;
    }

    public void setTXSI(boolean txSI) {
        mTXSI = txSI;
    }

    public byte getTXSequence() {
        return mTXSequence;
    }

    public void setTXSequence(byte txSequence) {
        mTXSequence = txSequence;
    }

    public synchronized void addTXMessage(SlotMessage message) {
        mTXQueue.add(message);
    }

    /**
     * Takes the oldest queued frame, or null. Data frames (1) and link requests (26) are kept
     * until the peer acknowledges them.
     */
    public synchronized SlotMessage fetchMessage() {
        SlotMessage message = mTXQueue.poll();
        // Only these two types are tracked. A refusal (21) or close (16) is forgotten once it
        // leaves the queue, so it no longer counts in getTXMessageCount after this call.
        if ((message != null) && ((message.getMessage() == 1) || (message.getMessage() == 26))) {
            mAwaitingAck.add(message);
            // The time is taken when the frame leaves the queue, not when its last byte is sent.
            mSentAt.add(SystemClock.elapsedRealtime());
        }
        return message;
    }

    /**
     * Queued frames plus sent frames not yet acknowledged.
     */
    public synchronized int getTXMessageCount() {
        // A caller waiting for this to reach 0 waits for both the send and the acknowledgement.
        return mTXQueue.size() + mAwaitingAck.size();
    }

    /**
     * The link acknowledgement settles every frame sent so far.
     */
    public synchronized void msgAckAll() {
        mAwaitingAck.clear();
        mSentAt.clear();
    }

    /**
     * Settles the data frame with this sequence, and forgets frames older than ACK_EXPIRY at
     * sysTicks (elapsedRealtime ms).
     */
    public synchronized void msgAcked(long sysTicks, byte sequence) {
        // Walks from the end so that removing index i does not shift the entries still to be
        // checked.
        for (int i = mAwaitingAck.size() - 1; i >= 0; i--) {
            SlotMessage message = mAwaitingAck.get(i);
            // Only data frames match a sequence. A link request (26) never matches here and leaves
            // only through msgAckAll, setProtocol or expiry. For example, with frames fetched at
            // 1000 and 7000 and sysTicks 7500, the first is dropped because 6500 > 5000, whatever
            // its sequence.
            boolean acked = (message.getMessage() == 1) && (message.getSequence() == sequence);
            if (acked || (sysTicks - mSentAt.get(i) > ACK_EXPIRY)) {
                mAwaitingAck.remove(i);
                mSentAt.remove(i);
            }
        }
    }
}
