/*
 * Multiplexes up to four logical slots over one gauge endpoint. Outgoing messages are framed with
 * control bytes, and incoming control and data bytes are parsed back into per-slot frames. A
 * background thread started by the constructor does all endpoint traffic: each pass drains
 * available input into parseRX, then emits one framing step of one queued message through a
 * per-slot send state machine. Callers queue work through link, closeLink and sendMessage, which
 * add SlotMessage objects to a Slot; the thread fetches, orders and writes them. Listener lists
 * are shared with the comms thread under the instance lock, and callbacks run on that thread while
 * the lock is held.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

import android.os.SystemClock;

import com.lanrelin.sdklib.comms.connections.GaugeEndPoint;

import java.io.IOException;
import java.util.ArrayList;

public class RawComms {

    /**
     * Staging area for one batch of raw input; at most 16384 bytes are read per pass before
     * parseRX sees them.
     */
    private byte[] mRXBuffer;
    private ArrayList<OnLinkUpListener> mLinkUpListener;
    private ArrayList<OnLinkDownListener> mLinkDownListener;
    private ArrayList<OnDataRXListener> mDataRXListener;
    private CommsThread mCommsThread;
    /**
     * Each slot alternates between this many receive buffers, so a new frame starts in the other
     * buffer.
     */
    private static final int MaximumSlotBuffer = 2;
    /**
     * Indexed by slot ID 0 to 3; an entry stays null until link creates it.
     */
    private Slot[] mSlots;
    private static final int MaximumSlots = 4;
    private boolean mTimeToDie;
    private boolean mThreadDied;
    /**
     * Slot that incoming bytes belong to, chosen by the last 28 to 31 byte; it starts at 0 and
     * carries over between parseRX calls, so a slot select at the end of one batch applies to the
     * next.
     */
    private byte mCurrentSlot;
    private GaugeEndPoint mEndPoint;
    /**
     * Outgoing bytes gather here and go to the endpoint in one write when an immediate byte
     * arrives or the buffer fills.
     */
    private byte[] mSerPortBuffer;
    private int mSerPortOffset;

    /**
     * Slots are not created here; link must be called for a slot before anything is sent or
     * received on it. The comms thread starts at once and begins polling the endpoint.
     */
    public RawComms(GaugeEndPoint endPoint) {
        mLinkUpListener = new ArrayList<OnLinkUpListener>();
        mLinkDownListener = new ArrayList<OnLinkDownListener>();
        mDataRXListener = new ArrayList<OnDataRXListener>();
        mSerPortBuffer = new byte[2049];
        mRXBuffer = new byte[16384];



        mSlots = new Slot[MaximumSlots];


        mEndPoint = endPoint;

        mCommsThread = new CommsThread();
        mCommsThread.start();
    }

    /**
     * The interrupt ends the loop when it next reaches its idle sleep, which then throws
     * InterruptedException; the 250 ms pause gives the thread time to get there.
     */
    public void disconnect() {
        mCommsThread.interrupt();

        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setOnLinkUpListener(OnLinkUpListener listener) {
        // The comms thread takes the same lock while iterating listeners, so a list cannot change
        // mid-callback; ArrayList allows duplicates, so a listener added twice is called twice.
        synchronized (this) {
            mLinkUpListener.add(listener);
        }
    }

    public void removeOnLinkUpListener(OnLinkUpListener listener) {
        synchronized (this) {
            mLinkUpListener.remove(listener);
        }
    }

    public void setOnLinkDownListener(OnLinkDownListener listener) {
        synchronized (this) {
            mLinkDownListener.add(listener);
        }
    }

    public void removeOnLinkDownListener(OnLinkDownListener listener) {
        synchronized (this) {
            mLinkDownListener.remove(listener);
        }
    }

    public void setOnDataRXListener(OnDataRXListener listener) {
        synchronized (this) {
            mDataRXListener.add(listener);
        }
    }

    public void removeOnDataRXListener(OnDataRXListener listener) {
        synchronized (this) {
            mDataRXListener.remove(listener);
        }
    }

    /**
     * Appends one byte and writes the buffered bytes when immediate is set or the buffer just
     * filled. Only the frame-ending 23 and immediate message types pass true, so a whole frame
     * normally goes out in one endpoint write.
     */
    private void writeByte(byte b, boolean immediate) throws IOException {
        if (mSerPortOffset < mSerPortBuffer.length) {
            mSerPortBuffer[mSerPortOffset++] = b;
        }

        if (immediate || mSerPortOffset == mSerPortBuffer.length) {
            mEndPoint.write(mSerPortBuffer, 0, mSerPortOffset);
            mSerPortOffset = 0;
        }
    }

    /**
     * Sends a data byte so it cannot be taken for a control byte below 32. Inside a shifted run
     * opened by 15, every value without the top bit gets it set; a value that already has it first
     * closes the run with 14. The mode lives on the slot and persists between bytes. Example,
     * starting unshifted: 0x05 sends 15 then 0x85, 0x41 then sends 0xC1, and 0x90 sends 14 then
     * 0x90.
     */
    private void writeSIByte(Slot slot, byte data, boolean immediate) throws IOException {
        int val = data & 0xff;

        if (((val & (int) 0x80) != 0) && (slot.isTXSI() == true)) {
            writeByte((byte) 14, false);

            slot.setTXSI(false);
        }

        if (val < 32) {
            if (slot.isTXSI() == false) {
                slot.setTXSI(true);

                writeByte((byte) 15, false);
            }
        }

        if (((val & (int) 0x80) == 0) && (slot.isTXSI())) {
            data |= (byte) 0x80;
        }

        writeByte(data, immediate);
    }

    /**
     * Emits 28 to 31 for slots 0 to 3, the same bytes parseRX uses to switch mCurrentSlot.
     */
    private void writeSlotID(byte slotID, boolean immediate) throws IOException {
        writeByte((byte) (28 + slotID), immediate);

    }

    /**
     * Each pass parses input, then advances the current outgoing message by one framing step, so
     * receiving is interleaved with sending. The loop ends on a read failure, on an exception from
     * a write, or when the idle sleep is interrupted.
     */
    private void commsLoop() throws InterruptedException, IOException {
        mThreadDied = false;

        /*
         * Here's where we talk to the world.
         */
        SlotMessage messages[] = new SlotMessage[MaximumSlots];
        // messages holds at most one fetched message per slot until it is fully sent; sendStates
        // holds each slot's position in its frame, starting at Initiator.
        SlotSendStates sendStates[] = new SlotSendStates[MaximumSlots];
        // First slot seen with a message in the current busy stretch. It breaks priority ties and
        // rotates after each message it wins; -1 means no order is set yet.
        int nextSlot = -1;
        SlotMessage currentMessage = null;

        for (int index = 0; index < MaximumSlots; index++) {
            sendStates[index] = SlotSendStates.Initiator;
        }

        while (!mTimeToDie) {
            try {
                // Reads one byte at a time while data is available, capped at the staging buffer
                // size; anything beyond waits for the next pass.
                if (mEndPoint.available() > 0) {
                    int count = 0;
                    while ((mEndPoint.available() > 0) && (count < mRXBuffer.length)) {
                        mRXBuffer[count++] = (byte) mEndPoint.read();
                    }

                    if ((count > 0) && (mSlots != null)) {
                        parseRX(mRXBuffer, count);
                    }
                }
            } catch (IOException e) {
                break;
            }

            // A new message is picked only between frames, so one frame's bytes never mix with
            // another slot's.
            if (currentMessage == null) {
                for (int index = 0; index < MaximumSlots; index++) {
                    // Only Linked or WaitingOnLink slots supply messages, which lets the SYN
                    // queued by link go out before the link is up. A fetched message waits here
                    // until it wins.
                    if ((messages[index] == null) && (mSlots[index] != null) && ((SlotStates.Linked == mSlots[index].getSlotState()) || (SlotStates.WaitingOnLink == mSlots[index].getSlotState()))) {
                        messages[index] = mSlots[index].fetchMessage();
                    }

                    if (messages[index] != null) {
                        //
                        // Save the first one we fetch.
                        if (nextSlot == -1) {
                            nextSlot = index;
                        }
                        if (currentMessage == null) {
                            currentMessage = messages[index];
                        } else {
                            /*
                             * Here's where we best pick the highest priority and
                             * the particular channel that appeared first in the
                             * scheduled series.
                             */
                            if (messages[index].getPriority() < currentMessage.getPriority()) {
                                currentMessage = messages[index];
                            } else if ((messages[index].getPriority() == currentMessage.getPriority()) && (nextSlot == messages[index].getSlot())) {
                                // A lower priority value wins outright; on a tie the message from
                                // nextSlot wins. Example: slots 0 and 2 both hold priority 3 and
                                // nextSlot is 2 after an earlier rotation, so slot 2 is sent
                                // though slot 0 was seen first.
                                currentMessage = messages[index];
                            }
                        }
                    }
                }

                if (currentMessage != null) {
                    // The slot-select byte precedes every frame; it is only buffered here.
                    if (mSlots[currentMessage.getSlot()] != null) {
                        writeSlotID(currentMessage.getSlot(), false);
                    } else {
                        currentMessage = null;
                    }
                }
            }

            if (currentMessage != null) {
                byte slotID = currentMessage.getSlot();
                Slot slot = mSlots[slotID];

                // Each pass emits one step: type byte, sequence, 2, payload bytes one at a time,
                // then 23. Traced for a non-immediate type 1 frame on slot 1 with sequence 0x20
                // and payload 0x41,0x05, starting unshifted, the bytes are 29, 1, 0x20, 2, 0x41,
                // 15, 0x85, 23.
                switch (sendStates[slotID]) {
                    case Initiator:
                        byte msgType = currentMessage.getMessage();

                        // An immediate type is a single byte after the slot select and is flushed
                        // at once.
                        boolean immediate = Slot.isImmediate(msgType);

                        writeByte(msgType, immediate);

                        if (immediate == false) {
                            sendStates[slotID] = SlotSendStates.Sequence;
                        } else {
                            // Once 16 is sent the slot drops to NoLink, so it stops supplying
                            // messages, and link-down listeners are told. Receiving 16 also leads
                            // here, because parseRX answers it through closeLink.
                            if (16 == msgType) {
                                mSlots[slotID].setProtocol(mSlots[slotID].getProtocol());
                                mSlots[slotID].setSlotState(SlotStates.NoLink);

                                synchronized (RawComms.this) {
                                    for (OnLinkDownListener onLinkDownListener : mLinkDownListener) {
                                        onLinkDownListener.onLinkDown(slotID, mSlots[slotID].getSlotState());
                                    }
                                }
                            }

                            // Clearing both lets the next pass choose a new message.
                            messages[slotID] = null;
                            currentMessage = null;
                        }
                        break;
                    case Sequence:
                        msgType = currentMessage.getMessage();
                        // Types 22 and 26 carry no sequence byte, so a SYN frame is 26 followed
                        // directly by its protocol-id payload.
                        if ((22 != msgType) && (26 != msgType)) {
                            writeSIByte(slot, currentMessage.getSequence(), false);


                            if (21 == msgType) {
                                if (currentMessage.getPayload() != null) {
                                    sendStates[slotID] = SlotSendStates.Message;
                                } else {
                                    sendStates[slotID] = SlotSendStates.EndMessage;
                                }
                            } else {
                                if (6 == msgType) {
                                    sendStates[slotID] = SlotSendStates.Message;
                                } else {
                                    if (1 == msgType) {
                                        sendStates[slotID] = SlotSendStates.StartMessageBody;
                                    }
                                }
                            }
                        } else {
                            if (currentMessage.getPayload() != null) {
                                sendStates[slotID] = SlotSendStates.Message;
                            } else {
                                sendStates[slotID] = SlotSendStates.EndMessage;
                            }
                        }
                        break;
                    case StartMessageBody:
                        // 2 opens the body; the receiver stores it only after a 1 header.
                        writeByte((byte) 2, false);

                        if (currentMessage.getPayload() != null) {
                            sendStates[slotID] = SlotSendStates.Message;
                        } else {
                            sendStates[slotID] = SlotSendStates.EndMessageBody;
                        }
                        break;
                    case Message:
                        // One payload byte goes out per pass, tracked by the message's outPtr; a
                        // null or fully sent payload ends the body.
                        boolean lastOne = (currentMessage.getPayload() == null) || (currentMessage.getOutPtr() >= currentMessage.getPayload().length);

                        if (lastOne == false) {
                            writeSIByte(slot, currentMessage.getPayload()[currentMessage.getOutPtr()], false);

                            currentMessage.setOutPtr(currentMessage.getOutPtr() + 1);
                            lastOne = currentMessage.getOutPtr() >= currentMessage.getPayload().length;
                        }

                        if (lastOne) {
                            sendStates[slotID] = SlotSendStates.EndMessageBody;
                        }
                        break;
                    // No byte is written in these states; the frame still ends with the 23 from
                    // the default branch.
                    case EndMessageBody:
                    case CRC:
                        sendStates[slotID] = SlotSendStates.EndMessage;
                        break;
                    default:
                        // Default covers EndMessage: 23 closes the frame and flushes the buffer.
                        // If this slot was nextSlot the order rotates, e.g. 3 becomes (3+1)%4 = 0.
                        writeByte((byte) 23, true);
                        sendStates[slotID] = SlotSendStates.Initiator;
                        if (nextSlot == slotID) {
                            nextSlot++;
                            nextSlot = nextSlot % MaximumSlots;
                        }

                        messages[slotID] = null;
                        currentMessage = null;
                        break;
                }
            } else {
                // Nothing to send: idle briefly.
                Thread.sleep(2);

                // With nothing queued the tie-break order is forgotten, so the next busy stretch
                // starts from the first slot holding a message.
                nextSlot = -1;
            }
        }

        mThreadDied = true;
    }

    /**
     * Returns 0 for an ID of 4 or more or for a slot not yet created by link.
     */
    public int getTXMessageCount(byte slotID) {
        if ((slotID < MaximumSlots) && (mSlots[slotID] != null)) {
            return mSlots[slotID].getTXMessageCount();
        }

        return 0;
    }

    /**
     * Appends the byte if room remains and drops it otherwise; returns true once the buffer is
     * full, a result the callers ignore.
     */
    private boolean loadSlotByte(SlotBuffer slotBuffer, byte loadByte) {
        boolean endOfMessage = true;

        if (slotBuffer.getInPtr() < slotBuffer.getBuffer().length) {
            slotBuffer.getBuffer()[slotBuffer.getInPtr()] = loadByte;
            slotBuffer.setInPtr(slotBuffer.getInPtr() + 1);
        }

        if (slotBuffer.getInPtr() < slotBuffer.getBuffer().length) {
            endOfMessage = false;
        }

        return endOfMessage;
    }

    /**
     * Switches to the slot's other receive buffer, e.g. 1 becomes (1+1)%2 = 0, and clears its fill
     * count and end mark so a new frame never starts on old bytes.
     */
    private void nextSlotBuffer(Slot slot) {
        slot.setBuffer((slot.getBuffer() + 1) % MaximumSlotBuffer);
        slot.getRXBuffers()[slot.getBuffer()].setInPtr(0);
        slot.getRXBuffers()[slot.getBuffer()].setEndOfMessage(0);
    }

    /**
     * Starts a header frame: index 0 holds the 1, the next data byte becomes the sequence at index
     * 1, a 2 goes to index 2 and the body from index 3. A null slot is ignored; the result is
     * always false.
     */
    private boolean parseSOH(Slot slot, byte control) {
        boolean result = false;

        if (slot != null) {
            slot.setRXState((byte) 1);
            nextSlotBuffer(slot);

            SlotBuffer slotBuffer = slot.getRXBuffers()[slot.getBuffer()];
            loadSlotByte(slotBuffer, control);
            slot.setLastControl(1);
        }

        return result;
    }

    /**
     * Frames opened by 2, 3 and 24 require this state.
     */
    private boolean slotLinked(Slot slot) {
        boolean result = false;

        if ((slot != null) && (SlotStates.Linked == slot.getSlotState())) {
            result = true;
        }

        return result;
    }

    /**
     * Creates the slot on first use or switches an existing one to the new protocol, then queues a
     * SYN and sets WaitingOnLink. The link comes up only when an ACK frame later arrives for the
     * slot; until then sendMessage refuses it. IDs of 4 or more return false.
     */
    public boolean link(byte slotID, Protocols protocol) {
        boolean result = false;

        if (slotID < MaximumSlots) {
            if (mSlots[slotID] == null) {
                mSlots[slotID] = new Slot(slotID, protocol);
            } else {
                mSlots[slotID].setProtocol(protocol);
            }

            sendSYN(slotID, protocol);

            result = true;
        }

        return result;
    }

    /**
     * Walks the batch byte by byte against the slot chosen by mCurrentSlot. Values below 32 are
     * control bytes that open, fill or close a frame in the slot's current receive buffer. Other
     * values are data, with the top bit stripped in receive shift mode. Frames take effect only
     * when 4 or 23 closes them, and all acks in one batch share the sysTicks time taken at entry.
     */
    private void parseRX(byte[] data, int length) {
        int mRXLastControl = 0;

        long sysTicks = SystemClock.elapsedRealtime();
        for (int index = 0; index < length; index++) {
            int mRXControl = data[index] & 0xff;

            if ((4 != mRXLastControl) && (23 != mRXLastControl)) {
                mRXLastControl = mRXControl;
            }

            // Looked up for every byte, since a 28 to 31 byte can switch slots mid-batch.
            Slot slot = mSlots[mCurrentSlot];

            if (mRXControl < 32) {
                switch (mRXControl) {
                    case 4:
                    /*
                     * Here the sequence is considered complete.
                     */
                    case 23:
                        if (slot != null) {
                            SlotBuffer slotBuffer = slot.getRXBuffers()[slot.getBuffer()];

                            // Header frames count only if they reached their 2 or 3 marker. ACK
                            // and NAK frames pass the outer test because their state is not 1, and
                            // the inner test then needs their opening byte still to be the last
                            // control. A frame broken by 24 fails the inner test and is dropped.
                            if ((1 != slot.getRXState()) || (2 == slot.getLastControl()) || (3 == slot.getLastControl())) {
                                if ((1 == slot.getRXState()) || (6 == slot.getLastControl()) || (21 == slot.getLastControl()) || (22 == slot.getLastControl()) || (26 == slot.getLastControl())) {
                                    if (1 == slot.getRXState()) {
                                        int inPtr;

                                        // The body runs from index 3 up to the end mark set when 3
                                        // arrived, or up to inPtr if no 3 came. Example: buffer
                                        // 1,seq,2,A,B,3 has end mark 5, so 2 bytes are copied from
                                        // index 3. Frames of 3 bytes or fewer deliver nothing.
                                        inPtr = (slotBuffer.getEndOfMessage() == 0) ? slotBuffer.getInPtr() : slotBuffer.getEndOfMessage();

                                        if (inPtr > 3) {
                                            inPtr -= 3;
                                            byte messageBody[] = new byte[inPtr];

                                            System.arraycopy(slotBuffer.getBuffer(), 3, messageBody, 0, messageBody.length);

                                            synchronized (RawComms.this) {
                                                for (OnDataRXListener listener : mDataRXListener) {
                                                    listener.onDataRX(slot.getSlot(), slot.getRXSequence(), messageBody);
                                                }
                                            }
                                        }
                                    } else {
                                        // On a pending link an ACK makes the slot Linked, fires
                                        // link-up listeners and marks all queued messages acked;
                                        // on a linked slot it acks the message with the received
                                        // sequence.
                                        if (6 == slot.getRXState()) {
                                            if (SlotStates.WaitingOnLink == slot.getSlotState()) {

                                                //
                                                // The slot state is Linked and any messages waiting to
                                                // be transmitted are good to go.
                                                slot.setSlotState(SlotStates.Linked);

                                                synchronized (RawComms.this) {
                                                    for (OnLinkUpListener onLinkUpListener : mLinkUpListener) {
                                                        onLinkUpListener.onLinkUp(slot.getSlot(), slot.getProtocol());
                                                    }
                                                }

                                                slot.msgAckAll();
                                            } else {
                                                slot.msgAcked(sysTicks, slot.getRXSequence());
                                            }
                                        } else if (21 == slot.getRXState()) {
                                            if (SlotStates.WaitingOnLink == slot.getSlotState()) {
                                                slot.setSlotState(SlotStates.NoLink);
                                            } else {
                                                slot.msgAcked(sysTicks, slot.getRXSequence());
                                            }
                                        }
                                    }
                                }
                            }

                            // The fill count is reset however the frame was judged, and the
                            // closing byte becomes the last control, so a second closing byte with
                            // no new opener matches neither test and does nothing.
                            slotBuffer.setInPtr(0);
                            slot.setLastControl(mRXControl);
                        } else {
                            sendNAK(mCurrentSlot, (byte) 0x0, (byte) 38);
                        }
                        break;
                    case 1:
                        parseSOH(slot, (byte) mRXControl);
                        break;
                    case 2:
                        // A 2 is stored only while 1 is still the last control, i.e. after a
                        // header; a linked slot ignores it elsewhere.
                        if (slotLinked(slot)) {
                            if (slot.getLastControl() == 1) {
                                SlotBuffer slotBuffer = slot.getRXBuffers()[slot.getBuffer()];

                                loadSlotByte(slotBuffer, (byte) mRXControl);
                                slot.setLastControl(mRXControl);
                            }
                        } else {
                            sendNAK(mCurrentSlot, (byte) 0x0, (byte) 38);
                        }
                        break;
                    // 5 and 7 are accepted and ignored.
                    case 5:
                    case 7:

                        break;
                    case 6:
                    case 21:
                        // ACK and NAK frames open on any created slot, not only linked ones,
                        // because the reply to the SYN arrives while the slot is still
                        // WaitingOnLink.
                        if (slot != null) {
                            nextSlotBuffer(slot);

                            SlotBuffer slotBuffer = slot.getRXBuffers()[slot.getBuffer()];
                            loadSlotByte(slotBuffer, (byte) mRXControl);
                            slot.setRXState((byte) mRXControl);
                            slot.setLastControl(mRXControl);
                        }
                        break;
                    case 24:
                        if (slotLinked(slot)) {
                            // 24 discards the frame in progress; with state 24 the closing byte
                            // then delivers nothing.
                            slot.setRXState((byte) 24);
                            slot.getRXBuffers()[slot.getBuffer()].setInPtr(0);
                            slot.setLastControl(24);
                        } else {
                            sendNAK(mCurrentSlot, (byte) 0x0, (byte) 38);
                        }
                        break;
                    case 16:
                        // A received 16 is answered by queueing a 16 in reply; sending it is what
                        // drops the slot to NoLink.
                        closeLink(mCurrentSlot);
                        break;
                    case 3:
                        if (slotLinked(slot)) {
                            if (slot.getLastControl() == 2) {
                                SlotBuffer slotBuffer = slot.getRXBuffers()[slot.getBuffer()];

                                // The end mark is the fill count before the 3 is stored, which is
                                // the index of the 3 itself, so the body excludes it.
                                slotBuffer.setEndOfMessage(slotBuffer.getInPtr());
                                loadSlotByte(slotBuffer, (byte) mRXControl);
                                slot.setLastControl(mRXControl);
                            }
                        } else {
                            sendNAK(mCurrentSlot, (byte) 0x0, (byte) 38);
                        }
                        break;
                    case 15:
                    case 14:
                        if (slot != null) {
                            // 15 enters and 14 leaves receive shift mode, mirroring writeSIByte on
                            // the sending side.
                            slot.setRXSI(15 == mRXControl);
                        }
                        break;
                    case 28:
                        // 28 to 31 select slots 0 to 3 for all following bytes, mirroring
                        // writeSlotID.
                        mCurrentSlot = 0;
                        break;
                    case 29:
                        mCurrentSlot = 1;
                        break;
                    case 30:
                        mCurrentSlot = 2;
                        break;
                    case 31:
                        mCurrentSlot = 3;
                        break;
                }
            } else {
                if (slot != null) {
                    if (slot.isRXSI()) {
                        // In shift mode the sender added the top bit, so removing it restores the
                        // original value below 32.
                        mRXControl = mRXControl & 0x7f;
                    }

                    SlotBuffer slotBuffer = slot.getRXBuffers()[slot.getBuffer()];

                    // Index 1 follows the opening control byte, so this byte is the frame's
                    // sequence.
                    if (1 == slotBuffer.getInPtr()) {
                        slot.setRXSequence((byte) mRXControl);
                    }
                    loadSlotByte(slotBuffer, (byte) mRXControl);
                } else {
                    sendNAK(mCurrentSlot, (byte) 0x0, (byte) 38);
                }
            }
        }
    }


    /**
     * Queues a 16 frame if the slot exists; the slot goes NoLink only after the comms thread sends
     * it. Returns true for any ID below 4, even with no slot.
     */
    public boolean closeLink(byte slotID) {
        boolean result = false;

        if (slotID < MaximumSlots) {
            if (mSlots[slotID] != null) {
                sendDLE(slotID);
            }

            result = true;
        }

        return result;
    }

    /**
     * WaitingOnLink is set before queueing because the comms thread fetches only from Linked or
     * WaitingOnLink slots. The one payload byte is the protocol id.
     */
    private void sendSYN(byte slotID, Protocols protocol) {
        if (mSlots[slotID] != null) {
            SlotMessage message = new SlotMessage(slotID, (byte) 26, (byte) 0, (byte) -1, 1);
            message.getPayload()[0] = ProtocolsEnum.getId(protocol);
            mSlots[slotID].setSlotState(SlotStates.WaitingOnLink);
            mSlots[slotID].addTXMessage(message);
        }
    }

    /**
     * Queued with a zero payload length; the link-down handling in commsLoop runs when 16 is sent
     * as an immediate type.
     */
    private void sendDLE(byte slotID) {
        if (mSlots[slotID] != null) {
            SlotMessage message = new SlotMessage(slotID, (byte) 16, (byte) 0, (byte) -1, 0);
            mSlots[slotID].addTXMessage(message);
        }
    }

    /**
     * Queues a 21 frame carrying the given sequence and a one-byte error-code payload.
     */
    private void sendNAK(byte slotID, byte sequence, byte errorCode) {
        if (mSlots[slotID] != null) {
            SlotMessage message = new SlotMessage(slotID, (byte) 21, sequence, (byte) -1, 1);
            message.getPayload()[0] = errorCode;
            mSlots[slotID].addTXMessage(message);
        }
    }

    /**
     * Stamps the frame with the slot's TX sequence, then increments it as a byte, so 127 wraps to
     * -128. An empty msg queues nothing and returns false. The caller must ensure the slot exists.
     */
    private boolean sendMessage(byte slotID, byte msg[]) {
        boolean result = false;

        if (msg.length > 0) {
            SlotMessage message = new SlotMessage(slotID, (byte) 1, mSlots[slotID].getTXSequence(), (byte) -1, msg.length);
            mSlots[slotID].setTXSequence((byte) (mSlots[slotID].getTXSequence() + 1));
            System.arraycopy(msg, 0, message.getPayload(), 0, msg.length);
            mSlots[slotID].addTXMessage(message);

            result = true;
        }

        return result;
    }

    /**
     * Only a Linked slot accepts data; otherwise, or for an empty message, nothing is queued and
     * the result is false.
     */
    public boolean sendMessage(byte slotID, Message message) {
        boolean result = false;

        if ((mSlots[slotID] != null) && (SlotStates.Linked == mSlots[slotID].getSlotState())) {
            result = sendMessage(slotID, message.getBytes());
        }

        return result;
    }

    private class CommsThread extends Thread {
        public CommsThread() {
            super();
        }

        /**
         * Whatever ends commsLoop, the finally block marks the thread as died so isThreadDied
         * reports it.
         */
        @Override
        public void run() {
            try {
                commsLoop();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                mThreadDied = true;
            }
        }
    }

    /**
     * Called on the comms thread, with the instance lock held, when an ACK completes a pending
     * link.
     */
    public interface OnLinkUpListener {
        public void onLinkUp(byte slotID, Protocols protocol);
    }

    /**
     * Called after a 16 frame is sent for the slot; the state passed is NoLink.
     */
    public interface OnLinkDownListener {
        public void onLinkDown(byte slotID, SlotStates slotState);
    }

    /**
     * Receives the body of each completed header frame, without the header, sequence, 2 and 3
     * bytes.
     */
    public interface OnDataRXListener {
        public void onDataRX(byte slotID, byte sequence, byte messageBody[]);
    }

    /**
     * True once the comms thread has stopped; commsLoop sets it back to false when it starts.
     */
    public boolean isThreadDied() {
        return mThreadDied;
    }
}
