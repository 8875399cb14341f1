/*
 * Runs a blocking, byte-level conversation with a climate gauge over a GaugeEndPoint. It wakes the
 * gauge into batch mode, lists its stored batches, fetches each batch's header and readings, and
 * can poll one live reading. sendPacket frames outgoing commands, and readPacket parses each reply
 * into a PacketResponse whose payload splits on the MDLM byte into ASCII items. Reading items go
 * one at a time to PacketItemBuilder319Mk3, which decodes their hex fields into scaled values, a
 * validity flag and a timestamp. Callers must keep the gauge's order: switchToBatchMode, then a
 * request method with its matching read method, and switchToReadingMode to leave.
 */
package com.lanrelin.sdklib.comms.connections;

import android.os.SystemClock;

import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.ClimateBatch;
import com.lanrelin.sdklib.file.ClimateBatchFile;
import com.lanrelin.sdklib.misc.MiscUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Keeps no state between calls except the endpoint and a number format. Every method polls the
 * endpoint with short sleeps instead of blocking on a read, so each one returns or throws within
 * its own time limit.
 */
public class GaugeInterface319MK3 {
    /**
     * Times are in milliseconds, measured with SystemClock.elapsedRealtime. TIMEOUT_PACKET caps a
     * whole readPacket, TIMEOUT_IDLE caps the gap between two received bytes, and TIMEOUT_POLL
     * caps one wake-up round in switchToBatchMode.
     */
    private final static int TIMEOUT_PACKET   = 10000;
    private final static int TIMEOUT_IDLE     = 1000;
    private final static int TIMEOUT_POLL     = 3000;

    /**
     * Sent as the first item of a packet; the details and readings commands carry the batch number
     * as a second, decimal item.
     */
    private final static String COMMAND_REQUEST_BATCHES     = "A";
    private final static String COMMAND_REQUEST_DETAILS     = "B";
    private final static String COMMAND_REQUEST_READINGS    = "C";

    /**
     * Set up in the constructor with '.' as the decimal point and a space for grouping, so output
     * does not follow the device locale.
     */
    private DecimalFormat         mDf = new DecimalFormat();
    private DecimalFormatSymbols  mDfSymbols = new DecimalFormatSymbols();

    private GaugeEndPoint         mEndPoint;

    public GaugeInterface319MK3(GaugeEndPoint endPoint) {
        super();

        mDfSymbols.setDecimalSeparator('.');
        mDfSymbols.setGroupingSeparator(' ');
        mDf.setDecimalFormatSymbols(mDfSymbols);
        mEndPoint = endPoint;
    }

    /**
     * Builds one frame: SOH, the items joined by MDLM, then EOP. For example, ("B", "5") goes out
     * as 0x01 'B' 0x1C '5' 0x17. With no arguments only SOH and EOP are sent.
     */
    public void sendPacket(String... strings) throws IOException {
        ByteArrayOutputStream   bos;

        bos = new ByteArrayOutputStream();
        bos.write(PacketResponse.SOH);
        for (int i = 0; i < strings.length; i++) {
            if (i != 0) {
                bos.write(PacketResponse.MDLM);
            }
            // String.getBytes with US-ASCII turns each character outside ASCII into '?', so each
            // item becomes exactly one byte per character.
            bos.write(strings[i].getBytes("US-ASCII"));
        }
        bos.write(PacketResponse.EOP);
        // The whole frame is written in one call and then flushed, so the gauge gets it without
        // waiting for more output.
        mEndPoint.write(bos.toByteArray());
        mEndPoint.flush();
    }

    /**
     * Only a bare ACK byte counts as success. A DATA packet, NAK, EOT or NA reply raises
     * GaugeInterfaceException, and a silent gauge raises readPacket's timeout.
     */
    public void sendPacketAndWait(String... stringItems) throws IOException {
        PacketResponse  response;

        sendPacket(stringItems);
        response = readPacket();
        if (response.getType() != PacketResponse.PacketType.ACKNOWLEDGE) {
            throw new GaugeInterfaceException( "sendPacketAndWait invalid gauge response");
        }
    }

    /**
     * Reads bytes until one whole reply is seen and returns it typed. The reply is either a framed
     * DATA packet, whose payload is the bytes strictly between SOH and EOP, or a single control
     * byte with an empty payload.
     */
    private PacketResponse readPacket() throws IOException {
        byte            data;
        boolean         startFound;
        long            idleStartTime;
        long            packetStartTime;
        PacketResponse  response;
        PacketResponse.PacketType type;

        startFound = false;
        packetStartTime = SystemClock.elapsedRealtime();
        idleStartTime = SystemClock.elapsedRealtime();
        ByteArrayOutputStream bis = new ByteArrayOutputStream();
        type = PacketResponse.PacketType.NOT_APPLICABLE;
        response = null;
        // Stops after 10 s overall or after 1 s with no new byte. The idle clock restarts on each
        // byte, so a slow but steady sender is cut off only by the overall limit.
        while ((SystemClock.elapsedRealtime() - packetStartTime < TIMEOUT_PACKET) && (SystemClock.elapsedRealtime() - idleStartTime < TIMEOUT_IDLE)) {
            if (mEndPoint.available() > 0) {
                idleStartTime = SystemClock.elapsedRealtime();
                data = (byte)mEndPoint.read();
                // The four single-byte replies are checked before framing, so any one of them ends
                // the read at once, even in the middle of a DATA packet. Any partial payload is
                // then discarded.
                if (data == PacketResponse.EOT) {
                    bis.reset();
                    type = PacketResponse.PacketType.COMPLETE;
                    response = new PacketResponse(bis.toByteArray(), type);
                    break;
                } else if (data == PacketResponse.ACK) {
                    bis.reset();
                    type = PacketResponse.PacketType.ACKNOWLEDGE;
                    response = new PacketResponse(bis.toByteArray(), type);
                    break;
                } else if (data == PacketResponse.NAK) {
                    bis.reset();
                    type = PacketResponse.PacketType.NO_ACKNOWLEDGE;
                    response = new PacketResponse(bis.toByteArray(), type);
                    break;
                } else if (data == PacketResponse.NA) {
                    bis.reset();
                    type = PacketResponse.PacketType.NOT_APPLICABLE;
                    response = new PacketResponse(bis.toByteArray(), type);
                    break;
                } else if ((!startFound) && (data == PacketResponse.SOH)) {
                    bis.reset();
                    startFound = true;
                } else if ((startFound) && (data == PacketResponse.EOP)) {
                    type = PacketResponse.PacketType.DATA;
                    response = new PacketResponse(bis.toByteArray(), type);
                    break;
                } else {
                    if (startFound) {
                        bis.write(data);
                    }
                }
            } else {
                try {
                    // Sleeps 1 ms between empty polls to avoid spinning. An interrupt ends the
                    // loop, and the caller then sees the timeout exception.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        // No complete response received (timed out or interrupted)
        if (response == null) {
            // Covers timeout and interrupt alike; callers get an exception and never a null.
            throw new GaugeInterfaceException("readPacket timeout");
        }
        return response;
    }

    /**
     * Collects one text line, one byte at a time. It drops '\r' and ends at '\n', which is not
     * included, so "OK\r\n" returns "OK". It throws if no '\n' arrives within timeOut ms or if the
     * thread is interrupted.
     */
    public String readln(int timeOut) throws  IOException {
        long                startTime;
        String              resultString;
        String              part;
        byte                ch;
        byte []             lineTermBytes;

        startTime = SystemClock.elapsedRealtime();
        lineTermBytes = new byte[1];
        resultString = "";
        boolean lineFound = false;
        while (SystemClock.elapsedRealtime() - startTime < timeOut) {
            if (mEndPoint.available() > 0) {
                mEndPoint.read(lineTermBytes);
                ch = lineTermBytes[0];
                if (ch == '\n') {
                    // Line end
                    lineFound = true;
                    break;
                } else if (ch == '\r') {
                    // We ignore \r for purpose of the function
                } else {
                    // Convert read byte to string
                    part = new String(lineTermBytes);
                    resultString = resultString + part;
                }
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        if (!lineFound) {
            throw new GaugeInterfaceException("readln timeout");
        }
        return resultString;
    }

    /**
     * Only checks whether input is waiting and consumes nothing. It returns false after timeOut ms
     * or on interrupt, polling every 10 ms.
     */
    public boolean waitForData(int timeOut) throws IOException {
        long startTime;

        startTime = SystemClock.elapsedRealtime();

        while (SystemClock.elapsedRealtime() - startTime < timeOut) {
            if (mEndPoint.available() > 0) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }

        return false;
    }

    /**
     * Discards whatever is already buffered and returns as soon as available() reports nothing or
     * read() hits end of stream. Bytes that arrive later are not waited for.
     */
    private void flushInput() throws IOException {
        while (true) {
            if (mEndPoint.available() <= 0) {
                break;
            }
            if (mEndPoint.read() == -1) {
                break;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * Wakes the gauge by sending '*' and reads its identity packet. From that reply it takes item
     * 5 as the gauge id and item 6 as the batching flag, where "T" or "t" means true.
     */
    public GaugeConnectionDetails switchToBatchMode() throws IOException {
        long    startTime;
        GaugeConnectionDetails details;
        PacketResponse response;

        details = new GaugeConnectionDetails();

        // A full poll loop is carried out twice; between the attempts the gauge
        // is switched back to reading mode.
        flushInput();
        // Runs two rounds. switchToReadingMode follows each failed round, including the second,
        // before the exception is thrown.
        for (int i = 0; i < 2; i++) {
            startTime = SystemClock.elapsedRealtime();
            // Each pass writes '*' and waits up to 500 ms for a reply, so one 3 s round makes
            // about six attempts.
            while (SystemClock.elapsedRealtime() - startTime < TIMEOUT_POLL) {
                mEndPoint.write('*');
                if (waitForData(500)) {
                    // The first byte to arrive ends the polling, so a reply that is not a proper
                    // packet surfaces as readPacket's timeout rather than as another poll.
                    response = readPacket();
                    details.setGaugeId(response.getItemString(5));
                    details.setSupportsBatching(response.getItemString(6).compareToIgnoreCase("T") == 0);
                    details.setSupportsLive(response.getItemString(6).compareToIgnoreCase("T") == 0);
                    return details;
                }
            }
            // Try and put the gauge back in reading mode
            switchToReadingMode();
        }
        // Timeout
        throw new GaugeInterfaceException("switchToBatchMode no response from gauge");
    }

    /**
     * Sends EOS and then EOC, with 500 ms pauses before, between and after, and then drains the
     * input. If the thread is interrupted during a pause, it returns at once and skips the
     * remaining bytes.
     */
    public void switchToReadingMode() throws IOException {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e1) {
            return;
        }
        mEndPoint.write((byte)PacketResponse.EOS);
        mEndPoint.flush();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e1) {
            return;
        }
        mEndPoint.write((byte)PacketResponse.EOC);
        mEndPoint.flush();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e1) {
            return;
        }
        flushInput();
    }

    /**
     * Asks the gauge to start streaming its batch list; call readBatchItem repeatedly afterwards.
     * GaugeInterfaceException is unchecked, so a refusal from sendPacketAndWait passes through
     * unchanged, and only other IO errors are rewrapped.
     */
    public void requestBatchList() {
        try {
            sendPacketAndWait(COMMAND_REQUEST_BATCHES);
        } catch (IOException e) {
            throw new GaugeInterfaceException("requestBatchList IO error");
        }
    }

    /**
     * Reads one list entry. In a DATA packet, item 0 is the name with padding trimmed and item 1
     * is the slot in hex, for example "1A" gives 26. Any other reply type, such as the closing
     * EOT, ends the list and returns false.
     */
    public boolean readBatchItem(GaugeConnectionBatch batchListItem) throws IOException {
        PacketResponse response;

        response = readPacket();
        if (response.getType() == PacketResponse.PacketType.DATA) {
            batchListItem.setName(response.getItemString(0).trim());
            batchListItem.setFileType(new ClimateBatchFile(""));
            batchListItem.setSlot(response.getItemInt32FromHex(1));
            // Each packet is acknowledged whether or not it held data, because the gauge waits for
            // the ACK before it sends the next one.
            mEndPoint.write(PacketResponse.ACK);
            return true;
        } else {
            mEndPoint.write(PacketResponse.ACK);
            return false;
        }
    }

    /**
     * Sends the details command and parses the single reply. Item 1 holds the creation time. Each
     * of the eight channels then takes three items starting at 3: high limit, low limit and flags,
     * so channel 2 uses items 9, 10 and 11.
     */
    public void readBatchHeader(int batchNo, ClimateBatch batch) throws IOException {
        PacketResponse response;

        sendPacketAndWait(COMMAND_REQUEST_DETAILS, Integer.toString(batchNo));

        response = readPacket();

        Date created = PacketItemBuilder319Mk3.gaugeDateTimeToJavaDateTime(response.getItemUInt32FromHex(1));
        batch.setHasDateTime(true);
        batch.setCreatedDate(created);

        for (int i = 0; i < 8; i++) {
            // Channels whose three items are not all present are left unchanged. All eight
            // channels need at least 27 items.
            if ((3 + (i * 3) + 2) < response.getItemCount()) {
                // A channel is skipped unless both limits are 8 characters long and the flag field
                // is 2, so a malformed entry changes nothing rather than failing.
                if (response.getItemString(3 + (i * 3) + 0).length() != 8) {
                    continue;
                }
                if (response.getItemString(3 + (i * 3) + 1).length() != 8) {
                    continue;
                }
                if (response.getItemString(3 + (i * 3) + 2).length() != 2) {
                    continue;
                }
                // Limits are stored scaled by 100, so a decoded float of 2550.0 becomes 25.5.
                double highLimit = response.getFloat(3 + (i * 3) + 0) / 100.0;
                double lowLimit = response.getFloat(3 + (i * 3) + 1) / 100.0;
                // The flag field is decimal. Bit 1 enables the high limit and bit 0 the low limit,
                // so "03" enables both, "02" only the high limit and "00" neither.
                boolean highLimitEnable = (response.getItemInt32(3 + (i * 3) + 2) & 0x02) == 2;
                boolean lowLimitEnable = (response.getItemInt32(3 + (i * 3) + 2) & 0x01) == 1;

                batch.setLimitEnabled(i, Batch.BatchLimitTypes.HIGH_LIMIT, highLimitEnable);
                batch.setLimitEnabled(i, Batch.BatchLimitTypes.LOW_LIMIT, lowLimitEnable);
                batch.setLimitValue(i, Batch.BatchLimitTypes.HIGH_LIMIT, highLimit);
                batch.setLimitValue(i, Batch.BatchLimitTypes.LOW_LIMIT, lowLimit);
            }
        }
        mEndPoint.write(PacketResponse.ACK);
    }

    /**
     * After the gauge accepts this, its readings arrive as DATA packets; call readReadingPacket
     * until it returns false.
     */
    public void requestBatchReadings(int batchNo) throws IOException {
        sendPacketAndWait(COMMAND_REQUEST_READINGS, Integer.toString(batchNo));
    }

    /**
     * Turns one DATA packet into readings, one per item, and adds each to data. It returns false
     * once a reply of any other type ends the stream, and in both cases it sends ACK so the gauge
     * goes on.
     */
    public boolean readReadingPacket(PacketItemBuilder319Mk3 mk3, ClimateBatch data) throws IOException {
        PacketResponse response;

        response = readPacket();
        if (response.getType() == PacketResponse.PacketType.DATA) {
            ArrayList<String> items = response.getItemStrings();
            for (String s: items) {
                // add processes the item it has just stored, so it is true for every item and each
                // item becomes exactly one reading.
                if (mk3.add(s)) {
                    // data.getColumnCount() must not exceed eight, the size of the builder's value
                    // array.
                    double[] values = new double[data.getColumnCount()];

                    for (int i = 0; i < data.getColumnCount(); i++) {
                        values[i] = mk3.getValue(i);
                    }
                    int readingFlags = 0;
                    // Rows with the -32768 marker in any column are still stored, but flagged as
                    // excluded by the gauge rather than dropped.
                    if (mk3.isValid()) {
                        readingFlags = NativeReading.READING_MASK_INCLUDED;
                    } else {
                        readingFlags = NativeReading.READING_MASK_GAUGE_EXCLUDED;
                    }
                    data.addReading(mk3.getTimeStamp(), values, readingFlags, null);
                }
            }
            mEndPoint.write(PacketResponse.ACK);
            return true;
        } else {
            mEndPoint.write(PacketResponse.ACK);
            return false;
        }
    }

    /**
     * Polls the gauge with '?' for its current values and fills currentReading. If the reply is
     * not DATA, the values stay 0.0 and the reading is marked invalid. The result is always true,
     * and failures surface as exceptions.
     */
    public boolean readReading(LiveReading currentReading) throws IOException {
        double[] values = new double[8];
        boolean valid = false;
        PacketItemBuilder319Mk3 mk3 = new PacketItemBuilder319Mk3();
        PacketResponse response;

        mEndPoint.write('?');

        response = readPacket();

        Iterator<String> iterator = response.getItemStrings().iterator();
        // Every item is decoded in turn, so the last item in the packet decides the values and the
        // validity.
        while ((response.getType() == PacketResponse.PacketType.DATA) && iterator.hasNext()) {

            // Live items lack the 10-character header that batch items carry, so padding with ten
            // 'F's moves the columns to the offsets the builder expects. The timestamp then
            // decoded from that padding is not used here.
            if (mk3.add("FFFFFFFFFF" + iterator.next())) {
                for (int i = 0; i < PacketItemBuilder319Mk3.GAUGE_BATCH_COLUMNS; i++) {
                    values[i] = mk3.getValue(i);
                }
                valid = mk3.isValid();
            }
        }

        currentReading.setIsValid(valid);
        currentReading.setValues(values);

        return true;
    }

    /**
     * Plain holder filled by readReading; getValues returns the same array that was stored.
     */
    public static class LiveReading {
        private boolean   mIsValid;
        private double[]  mValues;

        public boolean isIsValid() {
            return mIsValid;
        }

        public void setIsValid(boolean mIsValid) {
            this.mIsValid = mIsValid;
        }

        public double[] getValues() {
            return mValues;
        }

        public void setValues(double[] mValues) {
            this.mValues = mValues;
        }
    }

    /**
     * Wraps one reply's payload and its type, and parses items from the raw bytes on each call;
     * nothing is cached.
     */
    private static class PacketResponse {
        /**
         * Control bytes of the gauge protocol; MDLM separates items inside a DATA payload.
         */
        public static final byte SOH = 0x01; // ^a
        public static final byte EOC = 0x1b; // ESC
        public static final byte EOT = 0x14; // ^t
        public static final byte EOS = 0x10; // ^p
        public static final byte EOP = 0x17; // ^w
        public static final byte NAK = 0x15; // ^u
        public static final byte ACK = 0x06; // ^f
        public static final byte NA  = 0x07; // ^g
        public static final byte MDLM  = 0x1c; // File separator

        /**
         * The payload bytes between SOH and EOP, with neither marker included; empty for
         * single-byte replies.
         */
        private byte[]          mData;
        private PacketType      mType;

        public PacketResponse(byte[] data, PacketType type) {
            super();
            mData = data;
            mType = type;
        }

        public PacketType getType() {
            return mType;
        }

        /**
         * Returns the index of the first MDLM at or after startIndex, or -1 if none follows. A
         * start at or past the end also gives -1.
         */
        public int getNextDelim(int startIndex) {
            int     i;
            boolean found;

            found = false;
            for (i = startIndex; i < mData.length; i++) {
                if (mData[i] == MDLM) {
                    found = true;
                    break;
                }
            }
            if (found) {
                return i;
            } else {
                return -1;
            }
        }

        /**
         * Counts separators plus one, so an empty payload counts as one empty item, and
         * "A<FS><FS>B" counts three.
         */
        public int getItemCount() {
            int startIndex;
            int foundIndex;
            int count;

            startIndex = 0;
            count = 0;
            while (true) {
                foundIndex = getNextDelim(startIndex);
                if (foundIndex == -1) {
                    break;
                }
                startIndex = foundIndex + 1;
                count++;
            }
            count++;

            return count;
        }

        /**
         * Splits the payload at every MDLM and keeps empty items, so "A<FS><FS>B" gives "A", "",
         * "B" and an empty payload gives a single "".
         */
        public ArrayList<String> getItemStrings() {
            ArrayList<String>   ret;
            byte[]              buf;
            String              s;
            int                 i;
            int                 nextDelim;
            int                 endIndex;
            int                 startIndex;

            ret = new ArrayList<>();
            startIndex = 0;
            while (true) {
                nextDelim = getNextDelim(startIndex);
                endIndex = nextDelim;
                if (endIndex == -1) {
                    endIndex = mData.length;
                }
                buf = new byte[endIndex - startIndex];
                for (i = 0; i < buf.length; i++) {
                    buf[i] = mData[startIndex + i];
                }
                s = "";
                try {
                    s = new String(buf, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                ret.add(s);
                // The last item has no trailing delimiter
                if (nextDelim == -1) {
                    break;
                }
                startIndex = nextDelim + 1;
            }
            return ret;
        }

        /**
         * Walks past itemIndex separators and copies up to the next one or to the end. A negative
         * or out-of-range index yields an empty array rather than an exception.
         */
        public byte[] getItemBytes(int itemIndex) {
            byte[]  ret;
            int     i;
            int     startIndex;
            int     nextDelim;

            if (itemIndex < 0) {
                return new byte[0];
            }
            startIndex = 0;
            for (i = 0; i < itemIndex; i++) {
                nextDelim = getNextDelim(startIndex);
                if (nextDelim == -1) {
                    return new byte[0];
                }
                startIndex = nextDelim + 1;
            }
            nextDelim = getNextDelim(startIndex);
            if (nextDelim == -1) {
                nextDelim = mData.length;
            }
            ret = new byte[nextDelim - startIndex];
            for (i = 0; i < ret.length; i++) {
                ret[i] = mData[startIndex + i];
            }
            return ret;
        }

        public String getItemString(int itemIndex) {
            try {
                return new String(getItemBytes(itemIndex), "US-ASCII");
            } catch (UnsupportedEncodingException e) {
                return "";
            }
        }

        public byte[] getDecodedBytes(int itemIndex) {
            return MiscUtil.getDecodedBytes(getItemString(itemIndex));
        }

        /**
         * Parses the item as hexadecimal; an empty or non-hex item throws NumberFormatException.
         */
        public int getItemInt32FromHex(int itemIndex) {
            return Integer.parseInt(getItemString(itemIndex), 16);
        }

        public long getItemUInt32FromHex(int itemIndex) {
            return MiscUtil.byteArrayToUnsignedInt(getDecodedBytes(itemIndex));
        }

        /**
         * Parses the item as a plain decimal integer, so "03" gives 3; bad text throws
         * NumberFormatException.
         */
        public int getItemInt32(int itemIndex) {
            return Integer.parseInt(getItemString(itemIndex));
        }

        /**
         * Reads the decoded bytes as a little-endian 32-bit float. Fewer than four bytes leave the
         * high bytes zero, and more than four make put throw BufferOverflowException.
         */
        private double getFloat(int fieldIndex) {
            byte[]      bytes = getDecodedBytes(fieldIndex);
            ByteBuffer  bb = ByteBuffer.allocate(4);

			/* Must be little endian byte order */
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put(bytes);
            return bb.getFloat(0);
        }

        /**
         * DATA is the only type with a payload; the other four come from the single control bytes.
         */
        public enum PacketType {
            DATA,
            COMPLETE,
            ACKNOWLEDGE,
            NO_ACKNOWLEDGE,
            NOT_APPLICABLE
        };
    }

    /**
     * Decodes batch and live reading items. Each item is a hex string: a 10-character header with
     * the time field starting at index 2, then 4 hex characters per column. Each add call
     * overwrites the values, validity and timestamp that the getters return.
     */
    public static class PacketItemBuilder319Mk3 {
        private final static long Mk3DateDelta = 946771200L;  // Offset in seconds from the Unix epoch to the gauge's time base
        private final static int COLUMN_TD = 3;
        public final static int GAUGE_BATCH_COLUMNS = 8;
        public final static double READING_SCALER = 100.0;

        /**
         * Always eight values, indexed by column; the ones past the item's real columns hold
         * computed specific humidity.
         */
        private double[]              mValue;
        private Date                  mTimeStamp;
        private boolean               mValid;
        private PacketItemTypes       mPacketItemType;

        /**
         * Holds the pending item only; processItems empties it after every add.
         */
        private ArrayList<String>     mItems;

        public PacketItemBuilder319Mk3() {
            super();

            mValue = new double[8];
            mItems = new ArrayList<String>();
        }

        /**
         * Converts gauge time in seconds into a Java DateTime.
         *
         * @param seconds Gauge time in seconds.
         *
         * @return Java DateTime.
         */
        public static Date gaugeDateTimeToJavaDateTime(long seconds) {
            Date result;

            // Shifts gauge seconds onto Unix time and converts to milliseconds. The long
            // arithmetic avoids overflow for any 32-bit input.
            result = new Date((seconds + Mk3DateDelta) * 1000);

			/*
             * Leap year compensation: one day is taken off for years 2000 + 4n
			 * and 2000 + 4n + 3.
			 */
            // Note getYear uses 1900 in its calculations, we therefore add 1900 before we do our
            // calculations
            int year = 1900 + result.getYear();
            // Uses the local-time year of the shifted date. 2003 gives a remainder of 3 and 2008
            // gives 0, so both lose one day; 2005 gives 1 and is left as it is. Years before 2000
            // give negative remainders and are never adjusted.
            if (((year - 2000) % 4 == 3) || ((year - 2000) % 4 == 0)) {
                // 3 to give 2003
                // 0 to give 2000, 2004, 2008
                result.setTime(result.getTime() - (24 * 60 * 60 * 1000));
            }

            return result;
        }

        /**
         * Uses 101.32 kPa, standard sea-level pressure, when no pressure is known.
         */
        public static double calculateSpecficHumidity(double tdC) {
            return calculateSpecficHumidity(tdC, 101.32);
        }

        public static double calculateSpecficHumidity(double tdC, double pressureKPa) {
            double p;
            double DewTempK;
            double w;
            double ws;

            p = pressureKPa;

            DewTempK = tdC;

            // Saturation vapour pressure in pascals at the dew point in °C. At 0 °C the
            // exponential is 1, giving 611.2 Pa.
            ws = 611.2 * Math.exp((17.67 * DewTempK) / (DewTempK + 243.5));

            // Mixing ratio, with the pressure converted from kPa to Pa. At 0 °C and 101.32 kPa,
            // 0.622 × 611.2 / (101320 − 611.2) ≈ 0.003775.
            w = (0.622 * ws) / ((p * 1000.0) - ws);

            // Converts the mixing ratio to specific humidity, so 0.003775 becomes ≈ 0.003761,
            // returned ×1000 as ≈ 3.76.
            w = w / (1 + w);

            return w * 1000;
        }

        /**
         * Stores the item and decodes it straight away, so getValue, isValid and getTimeStamp
         * reflect this item when it returns.
         */
        public boolean add (String itemData) {
            mItems.add(itemData);

            return processItems();
        }

        // Converts the item's gauge time stamp into a Java DateTime
        private Date getItemDate(int itemIndex) {
            String  dateSeconds;

            // date
            dateSeconds = mItems.get(itemIndex);
            // The time field is 8 hex characters starting at index 2 of the item.
            dateSeconds = MiscUtil.safeSubString(dateSeconds, 2, 8);
            long    seconds = getLongWord(dateSeconds);

            return gaugeDateTimeToJavaDateTime(seconds);
        }

        // Number of reading columns in the packet for specified item
        private int getActualColumns(int itemIndex) {
            // Length minus the 10-character header, in 4-character columns: a 22-character item
            // has 3 columns, and a 10-character item has none.
            return (mItems.get(itemIndex).length() - 10) / 4;
        }

        // Given item and reading column index - get the reading value
        private double getItemReading(int itemIndex, int columnIndex) {
            // Real columns are read and divided by 100. Any column past them is computed as
            // specific humidity from column 3's value taken as the dew point.
            if (columnIndex < getActualColumns(itemIndex)) {
                return getColumnInteger(itemIndex, columnIndex) / READING_SCALER;
            } else {
                // Specific humidity
                return calculateSpecficHumidity(getItemReading(itemIndex, COLUMN_TD));
            }
        }

        // Extract data from the packet element and convert to a signed 16-bit int
        private int getColumnInteger(int itemIndex, int columnIndex) {
            byte[]      buf;
            String      sData;

            buf = new byte[2];
            for (int i = 0; i < 2; i++) {
                // Column c begins at character 10 + 4c, for example 18 for column 2. Its two bytes
                // are the pairs at that start and 2 characters later.
                sData = MiscUtil.safeSubString(mItems.get(itemIndex), 10 + (columnIndex * 4) + (i * 2), 2);
                buf[i] = (byte)Integer.parseInt(sData, 16);
            }
            ByteBuffer bb = ByteBuffer.allocate(2);

            /* Must be little endian byte order */
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put(buf);
            // Reads the pair as a little-endian signed short, so "3412" gives 0x1234 = 4660 (46.60
            // after scaling) and "0080" gives −32768.
            return bb.getShort(0);
        }

        /**
         * Joins four bytes most significant first into a non-negative value, so 12 34 56 78 gives
         * 0x12345678.
         */
        private long unsignedIntToLong(byte[] b) {
            long l = 0;
            l |= b[0] & 0xFF;
            l <<= 8;
            l |= b[1] & 0xFF;
            l <<= 8;
            l |= b[2] & 0xFF;
            l <<= 8;
            l |= b[3] & 0xFF;
            return l;
        }

        // Return a long
        private long getLongWord(String source) {
            byte[]  bytes;
            int     value;
            String  part;

            bytes = new byte[4];
            for (int i = 0; i < 4; i++) {
                part = MiscUtil.safeSubString(source, (i * 2), 2);
                value = Integer.parseInt(part, 16);
                // Filling the array from the end reverses the hex pairs, so "78563412" decodes to
                // 0x12345678; the time field is therefore little-endian.
                bytes[3 - i] = (byte)value;
            }

            return unsignedIntToLong(bytes);
        }

        // Determine if the reading column is valid
        private boolean isColumnValid(int itemIndex, int columnIndex) {
            // −32768, written "0080" in the item, marks a missing or failed measurement.
            return getColumnInteger(itemIndex, columnIndex) != -32768;
        }

        // Determine if the reading row is valid
        private boolean isRowValid(int itemIndex) {
            // Only the real columns are checked; computed humidity columns never make a row
            // invalid.
            for (int i = 0; i < getActualColumns(itemIndex); i++) {
                if (!isColumnValid(itemIndex, i)) {
                    return false;
                }
            }

            return true;
        }

        // Process the collected hex data from the packet
        private boolean processItems() {
            // Decodes only the newest item. The values must be filled before the list is cleared,
            // because every helper reads the item through mItems.
            if (mItems.size() > 0) {
                for (int i = 0; i < GAUGE_BATCH_COLUMNS; i++) {
                    mValue[i] = getItemReading(mItems.size() - 1, i);
                }
                mValid = isRowValid(mItems.size() - 1);
                mTimeStamp = getItemDate(mItems.size() - 1);
                mItems.clear();
                return true;
            }

            return false;
        }

        /**
         * Valid indexes are 0 to 7; anything else throws ArrayIndexOutOfBoundsException.
         */
        public double getValue(int index) {
            return mValue[index];
        }

        public void setValue(int index, double value) {
            mValue[index] = value;
        }

        public Date getTimeStamp() {
            return mTimeStamp;
        }

        public void setTimeStamp(Date mTimeStamp) {
            this.mTimeStamp = mTimeStamp;
        }

        public enum PacketItemTypes {
            VALUE,
            CALIBRATION_SIDE_0,
            CALIBRATION_SIDE_1,
            PROBE_SERIAL
        };

        public enum PacketGaugeItemTypes {
            VALUE,
            TIME_STAMP,
            CALIBRATION_SIDE_0,
            CALIBRATION_SIDE_1,
            PROBE_SERIAL_PART_0,
            PROBE_SERIAL_PART_1,
        };

        public enum BatchTypes {
            NORMAL,
            COUNTED_AVERAGE,
            IMO_PSPC
        };

        public PacketItemTypes getPacketItemType() {
            return mPacketItemType;
        }

        public void setPacketItemType(PacketItemTypes mPacketItemType) {
            this.mPacketItemType = mPacketItemType;
        }

        public boolean isValid() {
            return mValid;
        }

        public void setValid(boolean mValid) {
            this.mValid = mValid;
        }
    }
}
