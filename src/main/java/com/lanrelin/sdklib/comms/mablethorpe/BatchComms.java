/*
 * Runs a request and reply exchange over one RawComms slot. Each call sets the reply id it
 * expects, sends, and then blocks on one shared event. The RawComms listeners release that event
 * when the matching reply arrives or when the slot goes up or down. Because the expected id, the
 * stored reply and the event are single fields, only one call can be in progress at a time. link
 * must come first and closeLink last, since those register and remove the listeners.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Batch transfer protocol on one slot of a RawComms link. Each request is a Message whose id is
 * listed below; the gauge answers with the same id plus 0x80. Payloads are little endian:
 * <ul>
 * <li>GET_BATCH_LIST: reply holds BatchDescriptor.SIZE bytes per batch;</li>
 * <li>OPEN: request holds the batch number (2 bytes); the reply selects it for the calls below;</li>
 * <li>GET_FIRST/NEXT_ENTRIES, GET_FIRST/NEXT_DATA_ENTRIES: reply holds entries, each a 2-byte
 * length then that many bytes; an empty reply means no more entries;</li>
 * <li>GET_STATS: reply holds the open batch's information block (grid or statistics set).</li>
 * </ul>
 * Calls block for up to 5 s and give an empty list or null when no reply comes.
 */
public class BatchComms {
    public static final short MSG_GET_BATCH_LIST = 1;
    public static final short MSG_OPEN = 2;
    public static final short MSG_GET_FIRST_ENTRIES = 3;
    public static final short MSG_GET_NEXT_ENTRIES = 4;
    public static final short MSG_GET_FIRST_DATA_ENTRIES = 5;
    public static final short MSG_GET_NEXT_DATA_ENTRIES = 6;
    public static final short MSG_GET_STATS = 7;
    /**
     * The reply id is the request id with this bit set, so OPEN (2) is answered by 0x82.
     */
    public static final int REPLY_FLAG = 0x80;

    private static final int TIMEOUT = 5000;

    private RawComms mRawComms;
    private byte mSlot;
    /**
     * One event serves link, closeLink and every request, so a signal always belongs to whichever
     * call is waiting.
     */
    private AutoResetEvent mHandle = new AutoResetEvent(false);
    private short mExpectedReply;
    private Message mReply;

    /**
     * Link up releases the waiter for link. Arriving during a request, it also ends that wait
     * early, with no reply stored.
     */
    private RawComms.OnLinkUpListener mLinkUpListener = new RawComms.OnLinkUpListener() {
        @Override
        public void onLinkUp(byte slot, Protocols protocol) {
            if (slot == mSlot) {
                mHandle.set();
            }
        }
    };

    /**
     * Link down releases whichever call waits, so a request ends promptly with a null payload
     * instead of waiting the full 5 s.
     */
    private RawComms.OnLinkDownListener mLinkDownListener = new RawComms.OnLinkDownListener() {
        @Override
        public void onLinkDown(byte slot, SlotStates slotState) {
            if (slot == mSlot) {
                mHandle.set();
            }
        }
    };

    private RawComms.OnDataRXListener mDataRXListener = new RawComms.OnDataRXListener() {
        @Override
        public void onDataRX(byte slot, byte sequence, byte[] messageBody) {
            if (slot != mSlot) {
                return;
            }
            Message message = new Message();
            message.setBytes(messageBody);
            synchronized (BatchComms.this) {
                // Only the reply to the request in progress is taken; anything else is dropped.
                if ((message.getMsg() & 0xFF) != mExpectedReply) {
                    return;
                }
                // Stored under the same lock that request uses to set mExpectedReply and read the
                // reply, so the check and the store cannot interleave with a new request.
                mReply = message;
            }
            // Signalled outside the lock, because the event has its own monitor and the waiter
            // reads mReply only after waking.
            mHandle.set();
        }
    };

    public BatchComms(RawComms rawComms, byte slot) {
        mRawComms = rawComms;
        mSlot = slot;
    }

    /**
     * The reset clears a leftover signal, and the listeners go in before the link call so the
     * link-up event cannot be missed. The wait returns after 5 s whether the link came up or not,
     * and no result is reported.
     */
    public void link() {
        mHandle.reset();
        mRawComms.setOnLinkUpListener(mLinkUpListener);
        mRawComms.setOnLinkDownListener(mLinkDownListener);
        mRawComms.setOnDataRXListener(mDataRXListener);
        mRawComms.link(mSlot, Protocols.Batch);
        waitReply("link timeout");
    }

    /**
     * The listeners are removed only after the wait, so the link-down event that ends the wait can
     * still arrive.
     */
    public void closeLink() {
        mHandle.reset();
        mRawComms.closeLink(mSlot);
        waitReply("closeLink timeout");
        mRawComms.removeOnLinkUpListener(mLinkUpListener);
        mRawComms.removeOnLinkDownListener(mLinkDownListener);
        mRawComms.removeOnDataRXListener(mDataRXListener);
    }

    public ArrayList<BatchDescriptor> getBatchList() {
        ArrayList<BatchDescriptor> result = new ArrayList<>();
        byte[] payload = request(MSG_GET_BATCH_LIST, null);
        if (payload != null) {
            // Only whole descriptors are taken: a 90-byte payload gives two (84 bytes), and the
            // last 6 bytes are ignored.
            for (int offset = 0; offset + BatchDescriptor.SIZE <= payload.length; offset += BatchDescriptor.SIZE) {
                byte[] bytes = new byte[BatchDescriptor.SIZE];
                System.arraycopy(payload, offset, bytes, 0, bytes.length);
                BatchDescriptor descriptor = new BatchDescriptor();
                descriptor.setBytes(bytes);
                result.add(descriptor);
            }
        }
        return result;
    }

    /**
     * Selects the batch that the entry and stats calls read from.
     */
    public void open(short batch) {
        // Little endian, so batch 258 goes out as bytes 02 01.
        ByteBuffer buffer = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(batch);
        // The reply payload is discarded, so the caller learns nothing about whether the batch was
        // selected.
        request(MSG_OPEN, buffer.array());
    }

    public ArrayList<byte[]> getFirstEntries() {
        // Null when no reply came; an empty list when the reply had no entries, which marks the
        // end of the walk.
        return splitEntries(request(MSG_GET_FIRST_ENTRIES, null));
    }

    public ArrayList<byte[]> getNextEntries() {
        return splitEntries(request(MSG_GET_NEXT_ENTRIES, null));
    }

    public ArrayList<byte[]> getFirstDataEntries() {
        return splitEntries(request(MSG_GET_FIRST_DATA_ENTRIES, null));
    }

    public ArrayList<byte[]> getNextDataEntries() {
        return splitEntries(request(MSG_GET_NEXT_DATA_ENTRIES, null));
    }

    public byte[] getStats() {
        return request(MSG_GET_STATS, null);
    }

    /**
     * Sends the request and returns the reply's payload, or null when the slot is not linked or
     * no reply came in time.
     */
    private byte[] request(short msg, byte[] payload) {
        Message message = new Message();
        message.setMsg(msg);
        message.setPayload(payload);
        synchronized (this) {
            // Set before sending, so a reply that comes back at once is already matched; clearing
            // mReply drops any stale result.
            mExpectedReply = (short) (msg | REPLY_FLAG);
            mReply = null;
        }
        // Without this reset, a signal left from an earlier late reply or link event would end the
        // wait at once.
        mHandle.reset();
        // A failed send skips the wait and gives null, the same as a timeout.
        if (!mRawComms.sendMessage(mSlot, message)) {
            return null;
        }
        waitReply("batch request timeout");
        synchronized (this) {
            Message reply = mReply;
            mReply = null;
            // A reply that arrived after the timeout is read here, or it is lost when the next
            // request clears it.
            return (reply != null) ? reply.getPayload() : null;
        }
    }

    private void waitReply(String error) {
        try {
            mHandle.waitOne(TIMEOUT);
        } catch (InterruptedException e) {
            // The interruption becomes an unchecked error carrying the given text, and the wait it
            // interrupted is abandoned.
            throw new RuntimeException(error);
        }
    }

    /**
     * A length running past the end drops that last entry.
     */
    private static ArrayList<byte[]> splitEntries(byte[] payload) {
        // Null passes through, so callers can tell no reply (null) from a reply with no entries
        // (empty list).
        if (payload == null) {
            return null;
        }
        ArrayList<byte[]> entries = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        // A single trailing byte is too short for a length and is ignored.
        while (buffer.remaining() >= 2) {
            int length = buffer.getShort() & 0xFFFF;
            // For payload 02 00 AA BB 05 00 CC, the first entry is AA BB; the next length of 5
            // exceeds the 1 byte left, so the result holds one entry.
            if (length > buffer.remaining()) {
                break;
            }
            byte[] entry = new byte[length];
            buffer.get(entry);
            entries.add(entry);
        }
        return entries;
    }
}
