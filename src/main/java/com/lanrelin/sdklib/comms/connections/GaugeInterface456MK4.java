/*
 * Talks to a 456MK4-series gauge over a GaugeEndPoint byte stream, in two ways: a batch mode that
 * swaps framed packets, and a reading mode where each live reading arrives as one text line.
 * sendPacket frames outgoing commands, and readPacket gathers replies byte by byte into a
 * PacketResponse. The response's delimited fields are then parsed as ASCII, hex, decoded bytes or
 * little-endian floats. switchToBatchMode polls the gauge and reads its serial number and build;
 * batch list, header and reading requests build on the same packet exchange, and each data packet
 * is answered with an ACK byte. Reading packets are fed field by field through a caller-supplied
 * PacketItemBuilder456MK4, which keeps pending items and the last added row between packets and
 * tells readReadingPacket what to write into the batch.
 */
package com.lanrelin.sdklib.comms.connections;

import android.content.res.Resources;
import android.os.SystemClock;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.CalibrationInfo;
import com.lanrelin.sdklib.data.batch.CalibrationMethods;
import com.lanrelin.sdklib.data.batch.CalibrationSideCounter;
import com.lanrelin.sdklib.data.batch.DryFilmThicknessCommonBatch;
import com.lanrelin.sdklib.data.batch.SingleColumnBatchRuleChecks;
import com.lanrelin.sdklib.data.units.BaseUnit;
import com.lanrelin.sdklib.data.units.InchUnit;
import com.lanrelin.sdklib.data.units.MicronUnit;
import com.lanrelin.sdklib.data.units.MillimetreUnit;
import com.lanrelin.sdklib.data.units.ThouUnit;
import com.lanrelin.sdklib.file.DryFilmThicknessBatchFile;
import com.lanrelin.sdklib.file.FileUtil;
import com.lanrelin.sdklib.misc.MiscUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

/**
 * <p>Implementation of 456MK4 Lanrelin protocol</p>
 */

public class GaugeInterface456MK4
{
    /**
     * Overall limit in milliseconds on one readPacket call, measured with
     * SystemClock.elapsedRealtime.
     */
    private static final int TIMEOUT_PACKET = 10000;
    /**
     * How long in milliseconds each of the two polling rounds in switchToBatchMode keeps sending
     * its poll byte.
     */
    private static final int TIMEOUT_POLL = 3000;
    /**
     * readPacket gives up once this many milliseconds pass without a new byte, even if
     * TIMEOUT_PACKET has not run out.
     */
    private static final int TIMEOUT_IDLE = 1000;
    /**
     * Chosen in readReading from the character at position 19 of the line; Normal when the line is
     * shorter or the character matches none of the scan codes.
     */
    public enum LiveReadingTypes456MK4 {
        Normal,
        ScanLive,
        ScanMaximum,
        ScanMinimum,
        ScanMean;
    }

    /**
     * <p>Instance of a live reading</p>
     */

    public static class LiveReading
    {
        private double mValue;

        public double getValue() {
            return mValue;
        }

        public void setValue(double value) {
            this.mValue = value;
        }

        /**
         * Set by readReading only after the unit text has matched one of the known units and the
         * value has parsed.
         */
        private BaseUnit mUnit;

        public BaseUnit getUnit() {
            return mUnit;
        }

        public void setUnit(BaseUnit Unit) {
            this.mUnit = Unit;
        }

        /**
         * Side text from characters 14-15 of the line, trimmed, so it can be empty.
         */
        private String mSide;

        public String getSide() {
            return mSide;
        }

        public void setSide(String Side) {
            this.mSide = Side;
        }

        /**
         * <p>Reading from live mode or scanning</p>
         */

        private LiveReadingTypes456MK4 mReadingType;

        public LiveReadingTypes456MK4 getReadingType() {
            return mReadingType;
        }

        public void setReadingType(LiveReadingTypes456MK4 readingType) {
            mReadingType = readingType;
        }
    }

    /**
     * <p>Packet received from the gauge</p>
     */

    private static class PacketResponse
    {
        /**
         * SOH and EOP wrap a data packet and MDLM separates its fields, while EOT, ACK, NAK and NA
         * are single-byte replies that readPacket turns into packet types.
         */
        public static final byte SOH = 0x01;
        public static final byte MDLM = 0x1c;
        public static final byte EOP = 0x17;
        public static final byte EOT = 0x14;
        public static final byte ACK = 0x06;
        public static final byte NAK = 0x15;
        public static final byte NA = 0x07;
        /**
         * EOS and EOC hold the same values as the two bytes switchToReadingMode writes.
         */
        public static final byte EOS = 0x10;
        public static final byte EOC = 0x1b;

        /**
         * Set by readPacket: DATA for a framed packet, and the other types for single control
         * bytes, which carry no body.
         */
        public enum PacketType
        {
            DATA,
            COMPLETE,
            ACKNOWLEDGE,
            NO_ACKNOWLEDGE,
            NOT_APPLICABLE;
        }

        /**
         * Packet body without the SOH and EOP bytes; empty for every type except DATA.
         */
        private byte[] mData;
        private PacketType mType;

        public PacketResponse(byte[] data, PacketType type)
        {
            mData = data;
            mType = type;
        }

        public PacketType getType()
        {
            return mType;
        }

        /**
         * Returns the index of the first MDLM at or after idx, or -1 when none is left, which
         * callers take to mean the field runs to the end of the body.
         */
        public int getNextDelim(int idx)
        {
            for (int i = idx; i < mData.length; i++)
                if (mData[i] == MDLM)
                    return i;
            return -1;
        }

        /**
         * Splits the whole body on MDLM into ASCII strings. An empty body gives one empty string,
         * and a trailing delimiter gives a trailing empty string; for example the bytes 'A', MDLM,
         * 'B' give ["A", "B"].
         */
        public ArrayList<String> getItemStrings()
        {
            ArrayList<String> ret = new ArrayList<String>();
            int startIdx = 0;
            while (true)
            {
                int endIdx = getNextDelim(startIdx);
                int len = (endIdx != -1) ? endIdx - startIdx : mData.length - startIdx;
                byte[] b = new byte[len];
                for (int i = 0; i < len; i++)
                    b[i] = mData[startIdx + i];

                String fieldVal = "";
                // US-ASCII is a charset every Java platform must support, so the empty fallback is
                // only there to satisfy the checked exception.
                try { fieldVal = new String(b, "US-ASCII"); } catch (UnsupportedEncodingException e) {}
                ret.add(fieldVal);
                if (endIdx == -1)
                    break;
                // Step past the delimiter itself so it never appears at the start of the next
                // field.
                startIdx = endIdx + 1;
            }
            return ret;
        }

        /**
         * True both for a field that is present but empty and for an index beyond the last field,
         * since getItemBytes returns an empty array in both cases.
         */
        public boolean isItemNull(int item)
        {
            return getItemBytes(item).length == 0;
        }

        /**
         * Walks the fields from the start, counting delimiters, until it reaches field number item
         * (0-based). For a body of 'x', MDLM, 'yz', item 1 spans indexes 2 to 3 and returns 'yz',
         * while item 2 returns an empty array.
         */
        public byte[] getItemBytes(int item)
        {
            int startIdx = 0;
            int i = 0;
            while (true)
            {
                int delimIdx = getNextDelim(startIdx);
                // With no further delimiter, the field extends to the end of the body.
                int endIdx = (delimIdx != -1) ? delimIdx : mData.length;
                if (i == item)
                {
                    byte[] b = new byte[endIdx - startIdx];
                    for (int j = 0; j < b.length; j++)
                        b[j] = mData[startIdx + j];
                    return b;
                }
                // Requested item is past the end of the packet
                if (delimIdx == -1)
                    return new byte[0];
                startIdx = delimIdx + 1;
                i++;
            }
        }

        public String getItemString(int item)
        {
            try
            {
                byte[] b = getItemBytes(item);
                return new String(b, "US-ASCII");
            }
            catch (UnsupportedEncodingException e)
            {
                return "";
            }
        }

        /**
         * Passes the field text to MiscUtil.getDecodedBytes; getFloat, getUnicodeString and
         * getItemUInt32FromHex all build on this.
         */
        public byte[] getDecodedBytes(int item)
        {
            String str = getItemString(item);
            return MiscUtil.getDecodedBytes(str);
        }

        public String getUnicodeString(int item)
        {
            byte[] b = getDecodedBytes(item);
            return MiscUtil.getUnicodeString(b);
        }

        /**
         * Parses the field as signed hex with Integer.parseInt, so 'ff' gives 255. An empty or
         * non-hex field throws NumberFormatException, and so does a value above 7fffffff.
         */
        public int getItemInt32FromHex(int item)
        {
            return Integer.parseInt(getItemString(item), 16);
        }

        /**
         * Unlike getItemInt32FromHex, this reads the decoded bytes and returns a long; the gauge
         * date fields are read this way.
         */
        public long getItemUInt32FromHex(int item)
        {
            byte[]b = getDecodedBytes(item);
            return MiscUtil.byteArrayToUnsignedInt(b);
        }

        /**
         * Decimal parse of the field; empty or non-numeric text throws NumberFormatException.
         */
        public int getItemInt32(int item)
        {
            return Integer.parseInt(getItemString(item));
        }

        /**
         * Reads the decoded bytes as a little-endian IEEE float. Fewer than four bytes leave the
         * remaining bytes zero, while more than four make ByteBuffer.put throw
         * BufferOverflowException. The float is widened to double, and a NaN stays NaN for the
         * isNaN checks in readBatchHeader.
         */
        private double getFloat(int item)
        {
            byte[] b = getDecodedBytes(item);
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.put(b);
            return buffer.getFloat(0);
        }
    }

    /**
     * Single-letter command codes sent as the first packet field; where a batch index or setting
     * number is needed, it follows as a decimal second field.
     */
    private static final String COMMAND_REQUEST_BATCHES = "A";
    private static final String COMMAND_REQUEST_DETAILS = "B";
    private static final String COMMAND_REQUEST_READINGS = "C";
    private static final String COMMAND_REQUEST_SETTING = "U";
    /**
     * Setting numbers passed to readSetting, which sends them with the U command.
     */
    private static final int SETTING_SERIAL_NUMBER = 4;
    private static final int SETTING_SOFTWARE_BUILD = 12;

    // Cal methods
    private static final int CALIBRATION_METHOD_ZERO    = 0;
    /**
     * Codes found in hex field 8 of the details packet and mapped in readBatchHeader; each CAP
     * variant maps to the same CalibrationMethods value as its plain form.
     */
    private static final int CALIBRATION_METHOD_SMOOTH  = 1;
    private static final int CALIBRATION_METHOD_TWOPOINT   = 2;
    private static final int CALIBRATION_METHOD_SSPC    = 3;
    private static final int CALIBRATION_METHOD_ASTM    = 4;
    private static final int CALIBRATION_METHOD_ISO    = 5;
    private static final int CALIBRATION_METHOD_ZEROOFFSET = 6;
    private static final int CALIBRATION_METHOD_SWEDISH   = 7;
    private static final int CALIBRATION_METHOD_SMOOTHAUTOCALIBRATION  = 8;
    private static final int CALIBRATION_METHOD_TWOPOINTAUTOCALIBRATION  = 9;
    private static final int CALIBRATION_METHOD_SMOOTHAUTOCALIBRATIONCAP  = 10;
    private static final int CALIBRATION_METHOD_TWOPOINTAUTOCALIBRATIONCAP  = 11;
    // BatchType
    private static final int BATCHTYPE_IMOPSPC = 0x02;

    /**
     * Parses live reading values. The constructor replaces its symbols so that '.' is read as the
     * decimal point whatever the device locale.
     */
    private DecimalFormat mDf = new DecimalFormat();
    private DecimalFormatSymbols mDfSymbols = new DecimalFormatSymbols();
    private GaugeEndPoint mEndPoint;

    public GaugeInterface456MK4(GaugeEndPoint endPoint)
    {
        // Standard format
        mDfSymbols.setDecimalSeparator('.');
        // With space as the grouping separator, text such as '1 234.5' parses as 1234.5.
        mDfSymbols.setGroupingSeparator(' ');
        mDf.setDecimalFormatSymbols(mDfSymbols);
        mEndPoint = endPoint;
    }

    /**
     * Frames the arguments as SOH, then each argument's ASCII bytes separated by MDLM, then EOP,
     * and writes them in one call before flushing. For example sendPacket("C", "3") sends 01 43 1c
     * 33 17. No reply is read here.
     */
    public void sendPacket(String ... args) throws IOException
    {
        ByteArrayOutputStream dataOutput = new ByteArrayOutputStream();
        dataOutput.write(PacketResponse.SOH);
        for (int i = 0; i < args.length; i++)
        {
            if (i != 0)
                dataOutput.write(PacketResponse.MDLM);
            dataOutput.write(args[i].getBytes("US-ASCII"));
        }
        dataOutput.write(PacketResponse.EOP);
        mEndPoint.write(dataOutput.toByteArray());
        mEndPoint.flush();
    }

    /**
     * Sends a packet and requires a single ACK reply. NAK, NA, EOT or a data packet makes it
     * throw, and no reply at all throws through readPacket's timeout.
     */
    public void sendPacketAndWait(String ... args) throws IOException
    {
        sendPacket(args);
        PacketResponse response = readPacket();
        if (response.getType() != PacketResponse.PacketType.ACKNOWLEDGE)
            throw new GaugeInterfaceException("sendPacketAndWait invalid gauge response");
    }

    /**
     * Collects one reply. Bytes before SOH are dropped, bytes between SOH and EOP form a DATA
     * packet, and a lone EOT, ACK, NAK or NA returns at once. It throws after TIMEOUT_IDLE ms with
     * no new byte (including before the first byte), after TIMEOUT_PACKET ms overall, or when
     * interrupted.
     */
    private PacketResponse readPacket() throws IOException
    {
        long startTime = SystemClock.elapsedRealtime();
        long delayTime = SystemClock.elapsedRealtime();
        ByteArrayOutputStream dataOutput = new ByteArrayOutputStream();
        boolean inPacket = false;

        while (SystemClock.elapsedRealtime() - startTime < TIMEOUT_PACKET)
        {
            // Leaving the loop here falls through to the timeout exception, so a silent gauge
            // fails after one second rather than ten.
            if (SystemClock.elapsedRealtime() - delayTime >= TIMEOUT_IDLE)
                break;

            if (mEndPoint.available() > 0)
            {
                // Each received byte restarts the idle timer, so a steady stream can run on until
                // TIMEOUT_PACKET.
                delayTime = SystemClock.elapsedRealtime();
                byte b = (byte)mEndPoint.read();
                // Control bytes are tested before the in-packet cases. Any of them therefore ends
                // the read even in the middle of a data packet, and the partial data is discarded.
                if (b == PacketResponse.EOT)
                {
                    // End of session
                    dataOutput.reset();
                    return new PacketResponse(dataOutput.toByteArray(), PacketResponse.PacketType.COMPLETE);
                }
                else if (b == PacketResponse.ACK)
                {
                    // Acknowledge
                    dataOutput.reset();
                    return new PacketResponse(dataOutput.toByteArray(), PacketResponse.PacketType.ACKNOWLEDGE);
                }
                else if (b == PacketResponse.NAK)
                {
                    // No Acknowledge
                    dataOutput.reset();
                    return new PacketResponse(dataOutput.toByteArray(), PacketResponse.PacketType.NO_ACKNOWLEDGE);
                }
                else if (b == PacketResponse.NA)
                {
                    dataOutput.reset();
                    return new PacketResponse(dataOutput.toByteArray(), PacketResponse.PacketType.NOT_APPLICABLE);
                }
                else if (!inPacket && b == PacketResponse.SOH)
                {
                    // Start of data packet
                    dataOutput.reset();
                    inPacket = true;
                }
                else if (inPacket && b == PacketResponse.EOP)
                {
                    // End of data packet
                    return new PacketResponse(dataOutput.toByteArray(), PacketResponse.PacketType.DATA);
                }
                else if (inPacket)
                    dataOutput.write(b);
            }
            else
            {
                try
                {
                    // The short sleep keeps the poll loop from spinning while still reacting
                    // within about a millisecond.
                    Thread.sleep(1);
                }
                catch (InterruptedException e)
                {
                    break;
                }
            }
        }
        throw new GaugeInterfaceException("readPacket timeout");
    }

    /**
     * Reads one byte at a time until LF and returns the text before it with every CR dropped:
     * 'abc' followed by CR and LF gives 'abc', and a bare LF gives an empty string. It throws
     * GaugeInterfaceException once timeout ms pass or the thread is interrupted, and any text read
     * so far is lost.
     */
    public String readln(int timeout) throws IOException
    {
        long startTime = SystemClock.elapsedRealtime();
        byte[] buf = new byte[1];
        String ret = "";
        while (SystemClock.elapsedRealtime() - startTime < timeout)
        {
            if (mEndPoint.available() > 0)
            {
                mEndPoint.read(buf);
                if (buf[0] == 0x0a)
                    return ret;
                else if (buf[0] != 0x0d)
                    ret += MiscUtil.asciiBytesToString(buf);
            }
            else
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                    break;
                }
            }
        }
        throw new GaugeInterfaceException("readln timeout");
    }

    /**
     * Polls every 10 ms for up to timeout ms and returns true as soon as at least one byte is
     * waiting, without reading it. It returns false on timeout or interrupt.
     */
    public boolean waitForData(int timeout) throws IOException
    {
        long startTime = SystemClock.elapsedRealtime();
        while (SystemClock.elapsedRealtime() - startTime < timeout)
        {
            if (mEndPoint.available() > 0)
                return true;
            else
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Discards whatever is already buffered, sleeping 1 ms after each byte. It stops when nothing
     * is available, when the stream reports -1, or when the thread is interrupted.
     */
    private void flushInput() throws IOException
    {
        while (mEndPoint.available() > 0)
            if (mEndPoint.read() == -1)
                break;
            else
            {
                try
                {
                    Thread.sleep(1);
                }
                catch (InterruptedException e)
                {
                    break;
                }
            }
    }

    /**
     * Tries up to two rounds. Each round writes the poll byte '*' and waits 500 ms for any reply,
     * repeating for TIMEOUT_POLL ms. On a reply it reads and discards the poll packet, then
     * fetches the serial number and build through readSetting. A round with no reply ends with
     * switchToReadingMode before the next round starts, and two silent rounds throw.
     */
    public GaugeConnectionDetails switchToBatchMode() throws IOException
    {
        GaugeConnectionDetails details = new GaugeConnectionDetails();
        // Without this, stale bytes would make waitForData report a reply that is not an answer to
        // the poll.
        flushInput();

        for (int i = 0; i < 2; i++)
        {
            long startTime = SystemClock.elapsedRealtime();
            while (SystemClock.elapsedRealtime() - startTime < TIMEOUT_POLL)
            {
                // The poll byte is written again after each 500 ms wait, so a silent round sends
                // about six polls.
                mEndPoint.write('*');
                if (waitForData(500))
                {
                    // poll reply
                    readPacket();
                    // Read gauge id
                    byte[] b = MiscUtil.getDecodedBytes(readSetting(SETTING_SERIAL_NUMBER));
                    // The serial setting text is passed through MiscUtil.getDecodedBytes, and the
                    // resulting bytes are read as ASCII to give the gauge id.
                    details.setGaugeId(MiscUtil.getASCIIString(b));
                    // Read additional options
                    BuildTypes456MK4 build = getBuild();
                    // Assume batching if top or standard
                    details.setSupportsBatching(build == BuildTypes456MK4.STANDARD || build == BuildTypes456MK4.TOP);
                    // Assume live readings if basic, standard or IPC
                    details.setSupportsLive(build == BuildTypes456MK4.BASIC || build == BuildTypes456MK4.STANDARD || build == BuildTypes456MK4.BASIC || build == BuildTypes456MK4.IPC);
                    // Exit
                    return details;
                }
            }
            // The two mode bytes are sent before the second round, so a gauge that ignored the
            // first round is polled again after them.
            switchToReadingMode();
        }
        throw new GaugeInterfaceException("switchToBatchMode no response from gauge");
    }

    /**
     * Sends the EOS byte and then the EOC byte, with half-second pauses before, between and after
     * them, then drops any input. An interrupt during a pause returns at once and skips the
     * remaining writes and the input flush.
     */
    public void switchToReadingMode() throws IOException
    {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            return;
        }
        mEndPoint.write(0x10);
        mEndPoint.flush();

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            return;
        }
        mEndPoint.write(0x1b);
        mEndPoint.flush();

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            return;
        }
        // Drops whatever arrived during the pauses, so later reads start with an empty buffer.
        flushInput();
    }

    /**
     * Sends command A and waits for its ACK. Any IOException is rethrown as
     * GaugeInterfaceException, so the method declares no checked exception.
     */
    public void requestBatchList()
    {
        try {
            sendPacketAndWait(COMMAND_REQUEST_BATCHES);
        } catch (IOException e) {
            throw new GaugeInterfaceException("requestBatchList IO error");
        }
    }

    /**
     * Parses one live-reading line into reading and returns true. It returns false without waiting
     * when no byte is buffered, and also when the line times out, the unit is unknown or the value
     * does not parse. Layout used: value in characters 0-7, unit in 9-12, side in 14-15 and a type
     * code at 19; for example, '   12.50' followed by unit 'UM' gives 12.5 in MicronUnit.
     */
    public boolean readReading(int timeout, LiveReading reading) throws IOException
    {
        if (mEndPoint.available() == 0)
            return false;

        String input;
        try
        {
            input = readln(timeout);
        }
        catch (GaugeInterfaceException e)
        {
            return false;
        }

        // The reply byte is sent as soon as a line arrives, before any parsing, so it also goes
        // out for a line rejected below.
        mEndPoint.write(79);

        BaseUnit unit = null;
        // A missing unit gives an empty string, which matches no branch and returns false; MIL and
        // THOU both map to ThouUnit.
        String unitStr = MiscUtil.safeSubString(input, 9, 4).toString().trim().toUpperCase();
        if (unitStr.compareTo("UM") == 0)
            unit = new MicronUnit();
        else if (unitStr.compareTo("MM") == 0)
            unit = new MillimetreUnit();
        else if (unitStr.compareTo("MIL") == 0)
            unit = new ThouUnit();
        else if (unitStr.compareTo("THOU") == 0)
            unit = new ThouUnit();
        else if (unitStr.compareTo("INCH") == 0)
            unit = new InchUnit();
        else
            return false;


        try
        {
            // reading is changed only after the unit has matched, and a value that fails to parse
            // returns false with reading unchanged.
            reading.setValue(mDf.parse(MiscUtil.safeSubString(input, 0, 8).toLowerCase().trim()).doubleValue());
        }
        catch (NumberFormatException e)
        {
            return false;
        } catch (ParseException e) {
            return false;
        }
        reading.setUnit(unit);
        reading.setSide(MiscUtil.safeSubString(input, 14, 2).toString().trim());
        LiveReadingTypes456MK4 readingType = LiveReadingTypes456MK4.Normal;
        // Only lines of at least 20 characters carry a type code; shorter lines stay Normal.
        if (input.length() > 19)
        {
            char readingChar = input.charAt(19);
            if (readingChar == 0x87)
                readingType = LiveReadingTypes456MK4.ScanLive;
            else if (readingChar == 0x84)
                readingType = LiveReadingTypes456MK4.ScanMinimum;
            else if (readingChar == 0xa4)
                readingType = LiveReadingTypes456MK4.ScanMean;
            else if (readingChar == 0x93)
                readingType = LiveReadingTypes456MK4.ScanMaximum;
        }
        reading.setReadingType(readingType);
        return true;
    }

    /**
     * Reads one batch-list packet. Field 0 is the name, decoded and cleaned for use as a file
     * name; field 1 is the slot in hex; field 5 is a hex scanning flag. A DATA packet is
     * acknowledged with ACK after parsing. Any other type, such as the COMPLETE type that EOT
     * produces, is also acknowledged but returns false.
     */
    public boolean readBatchItem(GaugeConnectionBatch batch) throws IOException
    {
        PacketResponse response = readPacket();
        if (response.getType() != PacketResponse.PacketType.DATA)
        {
            mEndPoint.write(PacketResponse.ACK);
            return false;
        }
        batch.setName(FileUtil.cleanFileName(response.getUnicodeString(0)));
        batch.setFileType(new DryFilmThicknessBatchFile(""));
        batch.setSlot(response.getItemInt32FromHex(1));
        // A missing or empty field 5 is checked first, so getItemInt32FromHex never sees empty
        // text; only the value 1 marks a scanning batch.
        batch.setScanningBatch(!response.isItemNull(5) && response.getItemInt32FromHex(5) == 1);
        mEndPoint.write(PacketResponse.ACK);
        return true;
    }

    /**
     * Sends command B with the index and waits for its ACK, then reads the details packet, fills
     * batch from fixed field positions, and sends ACK at the end.
     */
    public void readBatchHeader(int index, DryFilmThicknessCommonBatch batch) throws IOException
    {
        sendPacketAndWait(COMMAND_REQUEST_DETAILS, Integer.toString(index));
        PacketResponse response = readPacket();

        // Process batch details
        batch.setHasDateTime(true);
        // Field 1 is a gauge time in seconds, converted using the MK4 epoch offset.
        batch.setCreatedDate(PacketItemBuilder456MK4.gaugeDateTimeToJavaDateTime(response.getItemUInt32FromHex(1)));

        // Insert a separator into 10 digit probe ids
        String probeId = response.getItemString(2);
        // For example '1234567890' becomes '1234567-890'; ids of any other length are kept as
        // sent.
        if (probeId.length() == 10)
        {
            StringBuffer buf = new StringBuffer(probeId);
            buf.insert(7, "-");
            probeId = buf.toString();
        }
        batch.setProbeId(probeId);

        // Set surface type names
        batch.setProbeType(response.getItemString(3));
        // Fields 4 and 5 name sides 0 and 1. readReadingPacket later uses these names as each
        // reading's side label and in recalibration comments.
        batch.setSideType(0, response.getItemString(4).trim());
        batch.setSideType(1, response.getItemString(5).trim());

        // Are we PSPC ?
        if (response.getItemInt32(6) == BATCHTYPE_IMOPSPC)
            batch.setRuleCheck(SingleColumnBatchRuleChecks.PSPC);
        else
            batch.setRuleCheck(SingleColumnBatchRuleChecks.None);

        // Calibration method
        int calmtd = response.getItemInt32FromHex(8);
        // Unknown codes fall to None, which also keeps the offset block below from running.
        switch (calmtd)
        {
            case CALIBRATION_METHOD_ASTM:
                batch.setCalibrationMethod(CalibrationMethods.ASTM);
                break;
            case CALIBRATION_METHOD_SSPC:
                batch.setCalibrationMethod(CalibrationMethods.SSPC);
                break;
            case CALIBRATION_METHOD_ISO:
                batch.setCalibrationMethod(CalibrationMethods.ISO);
                break;
            case CALIBRATION_METHOD_SMOOTH:
                batch.setCalibrationMethod(CalibrationMethods.Smooth);
                break;
            case CALIBRATION_METHOD_SWEDISH:
                batch.setCalibrationMethod(CalibrationMethods.Swedish);
                break;
            case CALIBRATION_METHOD_TWOPOINT:
                batch.setCalibrationMethod(CalibrationMethods.TwoPoint);
                break;
            case CALIBRATION_METHOD_ZERO:
                batch.setCalibrationMethod(CalibrationMethods.Zero);
                break;
            case CALIBRATION_METHOD_ZEROOFFSET:
                batch.setCalibrationMethod(CalibrationMethods.ZeroOffset);
                break;
            case CALIBRATION_METHOD_SMOOTHAUTOCALIBRATION:
                batch.setCalibrationMethod(CalibrationMethods.SmoothAutoCalibration);
                break;
            case CALIBRATION_METHOD_TWOPOINTAUTOCALIBRATION:
                batch.setCalibrationMethod(CalibrationMethods.TwoPointAutoCalibration);
                break;
            case CALIBRATION_METHOD_SMOOTHAUTOCALIBRATIONCAP:
                batch.setCalibrationMethod(CalibrationMethods.SmoothAutoCalibration);
                break;
            case CALIBRATION_METHOD_TWOPOINTAUTOCALIBRATIONCAP:
                batch.setCalibrationMethod(CalibrationMethods.TwoPointAutoCalibration);
                break;
            default:
                batch.setCalibrationMethod(CalibrationMethods.None);
                break;
        }

        // Set batch column limits
        for (int i = 0; i < batch.getColumnCount(); i++)
        {
            // Bit 0 of decimal field 11 enables the high and low limits together, and each is also
            // disabled when its float is NaN. The nominal limit has no flag and is enabled when
            // field 15 is neither NaN nor zero. Every column receives the same limits, and the
            // values are stored even when disabled.
            batch.setLimitEnabled(i, Batch.BatchLimitTypes.HIGH_LIMIT, (response.getItemInt32(11) & 0x01) == 1 && !Double.isNaN(response.getFloat(9)));
            batch.setLimitEnabled(i, Batch.BatchLimitTypes.LOW_LIMIT, (response.getItemInt32(11) & 0x01) == 1 && !Double.isNaN(response.getFloat(10)));
            batch.setLimitEnabled(i, Batch.BatchLimitTypes.NOMINAL_LIMIT, !Double.isNaN(response.getFloat(15)) && response.getFloat(15) != 0.0);
            batch.setLimitValue(i, Batch.BatchLimitTypes.HIGH_LIMIT, response.getFloat(9));
            batch.setLimitValue(i, Batch.BatchLimitTypes.LOW_LIMIT, response.getFloat(10));
            batch.setLimitValue(i, Batch.BatchLimitTypes.NOMINAL_LIMIT, response.getFloat(15));
        }

        // Calibrations
        if (!response.isItemNull(16) &&
                !response.isItemNull(17) &&
                !response.isItemNull(18) &&
                !response.isItemNull(19) &&
                !response.isItemNull(20) &&
                !response.isItemNull(21))
        {
            // Reached only when all six fields 16-21 are present; otherwise no calibration info is
            // set. Each side gets a date, a thick foil and a thin foil. A date value of 0 marks a
            // factory calibration and is still converted, giving the epoch offset itself as the
            // date.
            CalibrationInfo calibration1 = new CalibrationInfo();
            CalibrationInfo calibration2 = new CalibrationInfo();
            calibration1.setEnabled(true);
            calibration1.setFactory(response.getItemUInt32FromHex(16) == 0);
            calibration1.setDateAsDate(PacketItemBuilder456MK4.gaugeDateTimeToJavaDateTime(response.getItemUInt32FromHex(16)));
            calibration1.setThickFoil(response.getFloat(17));
            calibration1.setThinFoil(response.getFloat(18));
            calibration2.setEnabled(true);
            calibration2.setFactory(response.getItemUInt32FromHex(19) == 0);
            calibration2.setDateAsDate(PacketItemBuilder456MK4.gaugeDateTimeToJavaDateTime(response.getItemUInt32FromHex(19)));
            calibration2.setThickFoil(response.getFloat(20));
            calibration2.setThinFoil(response.getFloat(21));
            batch.setCalibrationInfo(0, calibration1);
            batch.setCalibrationInfo(1, calibration2);
        }
        // Offsets are read only for ZeroOffset, so this relies on the calibration method set
        // above. Field 22 is the offset and field 23 the alternate offset, both stored at index 0.
        if (!response.isItemNull(22) &&
                !response.isItemNull(23) && batch.getCalibrationMethod() == CalibrationMethods.ZeroOffset)
        {
            // Offset
            batch.setHasOffset(true);
            batch.setOffset(0, response.getFloat(22));
            batch.setAltOffset(0, response.getFloat(23));
        }

        // Done
        mEndPoint.write(PacketResponse.ACK);
    }

    /**
     * Sends command C with the batch number and waits only for the ACK; no readings are read here.
     */
    public void requestBatchReadings(int batchNo) throws IOException
    {
        sendPacketAndWait(COMMAND_REQUEST_READINGS, Integer.toString(batchNo));
    }

    /**
     * Sends command U with the setting number, waits for ACK, then requires a DATA reply and
     * returns its field 0 as raw text. Any other reply type throws.
     */
    private String readSetting(int index) throws IOException
    {
        sendPacketAndWait(COMMAND_REQUEST_SETTING, Integer.toString(index));
        PacketResponse response = readPacket();
        if (response.getType() != PacketResponse.PacketType.DATA)
            throw new GaugeInterfaceException("readSetting invalid response");
        return response.getItemString(0);
    }

    public enum BuildTypes456MK4 {
        ECO,
        BASIC,
        STANDARD,
        TOP,
        IPC
    }

    public BuildTypes456MK4 getBuild() throws IOException
    {
        String build = readSetting(SETTING_SOFTWARE_BUILD);
        if (build.compareTo("E") == 0)
            return BuildTypes456MK4.ECO;
        if (build.compareTo("B") == 0)
            return BuildTypes456MK4.BASIC;
        if (build.compareTo("S") == 0)
            return BuildTypes456MK4.STANDARD;
        if (build.compareTo("T") == 0)
            return BuildTypes456MK4.TOP;
        if (build.compareTo("I") == 0)
            return BuildTypes456MK4.IPC;

        throw new GaugeInterfaceException("getBuild Unknown gauge build");
    }

    /**
     * Reads one packet of reading items and feeds each field to builder; whenever the builder
     * reports a finished item, the batch is updated to match. A non-data reply is acknowledged and
     * returns false. builder and counter come from the caller, so pending items, the last added
     * row and the side counts carry over between packets.
     */
    public boolean readReadingPacket(PacketItemBuilder456MK4 builder, DryFilmThicknessCommonBatch batch, CalibrationSideCounter counter) throws IOException
    {
        // Read packet
        PacketResponse response = readPacket();
        // Comment texts come from the library's string resources, reached through ElcoMasterSDK's
        // context.
        Resources res = ElcoMasterSDK.getContext().getResources();

        if (response.getType() != PacketResponse.PacketType.DATA)
        {
            mEndPoint.write(PacketResponse.ACK);
            return false;
        }
        // All fields of the packet are split up front, and the builder decides which of them
        // complete an item.
        ArrayList<String> items = response.getItemStrings();

        // Process packets
        for (String item : items)
            if (builder.add(item))
                switch (builder.getPacketItemType())
                {
                    case CALIBRATION_SIDE_0:
                        // The row stays -1 until a reading has been added, so a calibration marker
                        // that arrives before the first value adds no comment.
                        if (builder.getLastReadingRow() != -1)
                        {
                            // Set calibration comment on last reading
                            NativeReading reading = batch.allocateReading();
                            batch.getReading(builder.getLastReadingRow(), reading);
                            String comment = reading.getComment();
                            // Appends to any existing comment: 'Foo' becomes 'Foo, ' plus the new
                            // text, while a null or empty comment takes the new text alone.
                            if (comment != null && !comment.isEmpty())
                                comment += ", ";
                            else if (comment == null)
                                comment = "";
                            // The side 0 name from the batch header fills the format's
                            // placeholder.
                            reading.setComment(comment + String.format(res.getString(R.string.recalibration_for_s), batch.getSideType(0)));
                            batch.updateReading(builder.getLastReadingRow(), reading);
                        }
                        break;
                    case CALIBRATION_SIDE_1:
                        // Handled the same way as side 0, but names side 1 in the comment.
                        if (builder.getLastReadingRow() != -1)
                        {
                            // Set calibration comment on last reading
                            NativeReading reading = batch.allocateReading();
                            batch.getReading(builder.getLastReadingRow(), reading);
                            String comment = reading.getComment();
                            if (comment != null && !comment.isEmpty())
                                comment += ", ";
                            else if (comment == null)
                                comment = "";
                            reading.setComment(comment + String.format(res.getString(R.string.recalibration_for_s), batch.getSideType(1)));
                            batch.updateReading(builder.getLastReadingRow(), reading);
                        }
                        break;
                    case PROBE_SERIAL:
                        // Puts the serial the builder assembled from its two items into the
                        // comment; the serial is empty when those items did not arrive as an exact
                        // pair.
                        if (builder.getLastReadingRow() != -1)
                        {
                            // Set probe change comment on last reading
                            NativeReading reading = batch.allocateReading();
                            batch.getReading(builder.getLastReadingRow(), reading);
                            String comment = reading.getComment();
                            if (comment != null && !comment.isEmpty())
                                comment += ", ";
                            else if (comment == null)
                                comment = "";
                            reading.setComment(comment + String.format(res.getString(R.string.probe_changed_s_), builder.getProbeSerial()));
                            batch.updateReading(builder.getLastReadingRow(), reading);
                        }
                        break;
                    case SCAN_MODE_MAXIMUM:
                        // The scan maximum goes into column 2 of the last added reading, and only
                        // in batches with more than one column.
                        if (batch.getColumnCount() > 1)
                        {
                            NativeReading reading;
                            // Set maximum value on last reading
                            reading = batch.allocateReading();
                            batch.getReading(builder.getLastReadingRow(), reading);
                            reading.setValue(2, builder.getValue());
                            batch.updateReading(builder.getLastReadingRow(), reading);
                            // Set column values manually
                            double[] readingValues = new double[batch.getColumnCount()];
                            for (int i = 0; i < batch.getColumnCount(); i++)
                                readingValues[i] = Double.NaN;
                            readingValues[2] = builder.getValue();
                            batch.updateColumnsForReading(readingValues);
                        }
                        break;
                    case SCAN_MODE_MINIMUM:
                        // The scan minimum goes into column 1; otherwise it is handled like the
                        // maximum above.
                        if (batch.getColumnCount() > 1)
                        {
                            NativeReading reading;
                            // Set minimum value on last reading
                            reading = batch.allocateReading();
                            batch.getReading(builder.getLastReadingRow(), reading);
                            reading.setValue(1, builder.getValue());
                            batch.updateReading(builder.getLastReadingRow(), reading);
                            // Set column values manually
                            double[] readingValues = new double[batch.getColumnCount()];
                            for (int i = 0; i < batch.getColumnCount(); i++)
                                readingValues[i] = Double.NaN;
                            readingValues[1] = builder.getValue();
                            batch.updateColumnsForReading(readingValues);
                        }
                        break;
                    case VALUE:
                        // Reading value goes into column 0
                        double[] readingValues = new double[batch.getColumnCount()];
                        // Column 0 gets the value and the rest stay NaN, as in the scan cases.
                        for (int i = 0; i < batch.getColumnCount(); i++)
                            readingValues[i] = Double.NaN;
                        readingValues[0] = builder.getValue();
                        // Cancelled readings are marked as gauge excluded
                        int readingFlags = 0;
                        // A cancelled reading is still added, flagged as gauge excluded instead of
                        // included. Side counts go up only for sides 0 and 1. The row that
                        // addReading returns becomes the target for later calibration, probe and
                        // scan items.
                        if (!builder.isCancelled())
                            readingFlags |= NativeReading.READING_MASK_INCLUDED;
                        else
                            readingFlags |= NativeReading.READING_MASK_GAUGE_EXCLUDED;
                        // Count readings per side
                        if (builder.getSide() == 0)
                            counter.setSide0Count(counter.getSide0Count() + 1);
                        else if (builder.getSide() == 1)
                            counter.setSide1Count(counter.getSide1Count() + 1);
                        // Add reading
                        builder.setLastReadingRow(
                                batch.addReading(
                                        builder.getTimeStamp(),
                                        readingValues,
                                        readingFlags,
                                        batch.getSideType(builder.getSide()),
                                        null
                                )
                        );
                        // Dynamic Column updating
                        batch.updateColumnsForReading(readingValues);
                        break;
                }

        // Every data packet is acknowledged once all its fields have been handled.
        mEndPoint.write(PacketResponse.ACK);
        return true;
    }





    /**
     * <p>Builds reading items from packet data</p>
     */

    public static class PacketItemBuilder456MK4
    {
        /**
         * Tells readReadingPacket what a completed item means; the two probe serial parts collapse
         * into PROBE_SERIAL, and time stamps report nothing.
         */
        public enum PacketItemTypes
        {
            VALUE,
            CALIBRATION_SIDE_0,
            CALIBRATION_SIDE_1,
            PROBE_SERIAL,
            SCAN_MODE_MINIMUM,
            SCAN_MODE_MAXIMUM;
        }

        public enum BatchTypes
        {
            NORMAL,
            COUNTED_AVERAGE,
            IMO_PSPC;
        }

        /**
         * Raw classification of an 18-character item by its leading flag byte, made by
         * getReadingType.
         */
        public enum PacketGaugeItemTypes
        {
            VALUE,
            TIME_STAMP,
            CALIBRATION_SIDE_0,
            CALIBRATION_SIDE_1,
            PROBE_SERIAL_PART_0,
            PROBE_SERIAL_PART_1,
            SCAN_MODE_MINIMUM,
            SCAN_MODE_MAXIMUM;
        }

        /**
         * Stays -1 until readReadingPacket stores the row of the first added reading; later
         * calibration, probe and scan markers attach to this row.
         */
        private int mLastReadingRow = -1;
        /**
         * Value of the last VALUE or scan item, kept until the next such item overwrites it.
         */
        private double mValue;
        private Date mTimeStamp;
        private int mSide;
        /**
         * Empty until a serial pair has been assembled, and reset to empty when a pair arrives
         * with the wrong item count.
         */
        private String mProbeSerial = "";
        private PacketItemTypes mPacketItemType;
        private boolean mCancelled;

        /**
         * Returns the batch row of the last added reading
         */

        public int getLastReadingRow()
        {
            return mLastReadingRow;
        }


        /**
         * Set reading row number
         */

        public void setLastReadingRow(int row)
        {
            mLastReadingRow = row;
        }

        /**
         * Gets reading's value
         */

        public double getValue()
        {
            return mValue;
        }

        /**
         * Sets reading's value
         */

        public void setValue(double value)
        {
            mValue = value;
        }

        /**
         * Gets reading's timestamp
         */

        public Date getTimeStamp()
        {
            return mTimeStamp;
        }

        /**
         * Sets reading's timestamp
         */

        public void setTimeStamp(Date value)
        {
            mTimeStamp = value;
        }

        /**
         * Gets reading's side
         */

        public int getSide()
        {
            return mSide;
        }

        /**
         * Sets reading's side
         */

        public void setSide(int value)
        {
            mSide = value;
        }

        /**
         * Gets the probe serial number
         */

        public String getProbeSerial()
        {
            return mProbeSerial;
        }

        /**
         * Sets the probe serial number
         */

        public void setProbeSerial(String value)
        {
            mProbeSerial = value;
        }

        /**
         * Gets the type of the last processed item
         */

        public PacketItemTypes getPacketItemType()
        {
            return mPacketItemType;
        }

        /**
         * Sets the type of the last processed item
         */

        public void setPacketItemType(PacketItemTypes value)
        {
            mPacketItemType = value;
        }

        /**
         * Whether the reading was canceled
         */

        public boolean isCancelled()
        {
            return mCancelled;
        }

        /**
         * Sets whether the reading was canceled
         */

        public void setCanceled(boolean value)
        {
            mCancelled = value;
        }

        /**
         * Seconds between the Unix epoch and the gauge's time zero; a gauge time of 0 maps to
         * 1262304000000 ms after the Unix epoch.
         */
        private static final long MK4DateDelta = 1262304000;

        /**
         * Adds the offset before scaling to milliseconds, so a time of 60 gives (60 + 1262304000)
         * * 1000 ms. The arithmetic is done in long, so it cannot overflow an int.
         */
        public static Date gaugeDateTimeToJavaDateTime(long time)
        {
            return new Date((time + MK4DateDelta) * 1000);
        }

        /**
         * Exact flag-byte values that getReadingType matches before its masked tests.
         */
        private static final int ITEM_FLASH_DATE = 0x80;
        private static final int ITEM_FLAG_CAL_0 = 0x81;
        private static final int ITEM_FLAG_CAL_1 = 0x82;
        private static final int ITEM_FLAG_SNA   = 0x83;
        private static final int ITEM_FLAG_SNB   = 0x84;


        /**
         * Items received since the last completed item. add appends to the list, and processItems
         * clears it after values, calibrations and serials.
         */
        private ArrayList<String> mItems = new ArrayList<String>();

        // Returns the time stamp held in characters 2-9 of an item
        private Date getItemDate(int idx)
        {
            // Hex characters 2-9 are read as a little-endian word; for example '01000000' gives 1
            // second after the gauge's time zero.
            return gaugeDateTimeToJavaDateTime(getLongWord(MiscUtil.safeSubString(mItems.get(idx), 2, 8)));
        }

        // Returns the float reading held in characters 10-17 of an item
        private double getItemReading(int idx)
        {
            // Characters 10-17 are four hex bytes in wire order, read back as a little-endian
            // float; for example '0000803F' gives 1.0.
            byte[] b = new byte[4];
            for (int i = 0; i < 4; i++)
                b[i] = (byte)Integer.parseInt(MiscUtil.safeSubString(mItems.get(idx), 10 + (i * 2), 2), 16);

            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.put(b);
            return buffer.getFloat(0);
        }

        // A reading is canceled when bit 0x40 of its flag byte is clear
        private boolean isItemCanceled(int idx)
        {
            // Only 18-character items can count as cancelled. For example flag 0x20 has bit 0x40
            // clear and is cancelled, while 0x60 is not.
            return mItems.get(idx).length() == 18 && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(idx), 0, 2), 16) & 0x40) == 0x00;
        }

        /**
         * Packs four bytes big-endian into the low 32 bits of a long. Masking each byte with 0xFF
         * stops negative bytes from spreading sign bits, so ff ff ff ff gives 4294967295.
         */
        private long unsignedIntToLong(byte[] b)
        {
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

        // Parses 8 hex characters as a little-endian 32-bit word
        private long getLongWord(String hex)
        {
            // Byte i of the text is stored at b[3 - i], reversing the order so the big-endian
            // packer yields the little-endian value.
            byte[] b = new byte[4];
            for (int i = 0; i < 4; i++)
                b[3 - i] = (byte)Integer.parseInt(MiscUtil.safeSubString(hex, i * 2, 2), 16);
            return unsignedIntToLong(b);
        }

        /**
         * Bit 0x20 clear means side 0 and set means side 1; items that are not 18 characters long
         * are put on side 1.
         */
        private byte getReadingSide(int idx)
        {
            if (mItems.get(idx).length() == 18 && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(idx), 0, 2), 16) & 0x20) == 0x00)
                return 0;
            else
                return 1;
        }

        /**
         * Tests run in order: the five exact flags first, then any flag below 0x80 as a value,
         * then mask 0x85 for minimum and mask 0x86 for maximum. For example 0x86 fails the 0x85
         * test (0x86 & 0x85 is 0x84) and becomes maximum, while 0x85 becomes minimum. Any other
         * item, including one that is not 18 characters long, throws GaugeInterfaceException.
         */
        private PacketGaugeItemTypes getReadingType(int idx)
        {
            if (mItems.get(idx).length() == 18 && Integer.parseInt(MiscUtil.safeSubString(mItems.get(idx), 0, 2), 16) == ITEM_FLAG_CAL_0)
                return PacketGaugeItemTypes.CALIBRATION_SIDE_0;
            if (mItems.get(idx).length() == 18 && Integer.parseInt(MiscUtil.safeSubString(mItems.get(idx), 0, 2), 16) == ITEM_FLAG_CAL_1)
                return PacketGaugeItemTypes.CALIBRATION_SIDE_1;
            if (mItems.get(idx).length() == 18 && Integer.parseInt(MiscUtil.safeSubString(mItems.get(idx), 0, 2), 16) == ITEM_FLAG_SNA)
                return PacketGaugeItemTypes.PROBE_SERIAL_PART_0;
            if (mItems.get(idx).length() == 18 && Integer.parseInt(MiscUtil.safeSubString(mItems.get(idx), 0, 2), 16) == ITEM_FLAG_SNB)
                return PacketGaugeItemTypes.PROBE_SERIAL_PART_1;
            if (mItems.get(idx).length() == 18 && Integer.parseInt(MiscUtil.safeSubString(mItems.get(idx), 0, 2), 16) == ITEM_FLASH_DATE)
                return PacketGaugeItemTypes.TIME_STAMP;
            if (mItems.get(idx).length() == 18 && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(idx), 0, 2), 16) & 0x80) == 0x00)
                return PacketGaugeItemTypes.VALUE;
            if (mItems.get(idx).length() == 18 && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(idx), 0, 2), 16) & 0x85) == 0x85)
                return PacketGaugeItemTypes.SCAN_MODE_MINIMUM;
            if (mItems.get(idx).length() == 18 && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(idx), 0, 2), 16) & 0x86) == 0x86)
                return PacketGaugeItemTypes.SCAN_MODE_MAXIMUM;
            throw new GaugeInterfaceException(String.format("getReadingType Unknown reading type %s", MiscUtil.safeSubString(mItems.get(idx), 0, 2)));
        }

        /**
         * Returns true when the newest item completes something readReadingPacket should act on.
         * Earlier items stay in the list only so they can supply the first serial part.
         */
        private boolean processItems()
        {
            // Must be something in the list
            if (mItems.size() <= 0)
                return false;

            // Only the last item is classified; an unknown flag throws here and stops the whole
            // packet.
            switch (getReadingType(mItems.size() - 1))
            {
                case PROBE_SERIAL_PART_0:
                    // First half of the probe serial, wait for the second half
                    return false;
                case PROBE_SERIAL_PART_1:
                    // The probe serial is sent as two items
                    if (mItems.size() == 2)
                    {
                        // First two characters come from hex bytes of the first item
                        char part1 = (char)Integer.parseInt(MiscUtil.safeSubString(mItems.get(0), 14, 2), 16);
                        // Hex bytes at positions 14-15 and 16-17 of the first item become two
                        // characters (for example '4142' gives 'AB'), followed by five characters
                        // from position 10 of the second item.
                        char part2 = (char)Integer.parseInt(MiscUtil.safeSubString(mItems.get(0), 16, 2), 16);
                        mProbeSerial = Character.toString(part1) + Character.toString(part2) + MiscUtil.safeSubString(mItems.get(1), 10, 5);
                    }
                    else
                    {
                        // Unexpected item count, leave the serial empty
                        mProbeSerial = "";
                    }
                    mPacketItemType = PacketItemTypes.PROBE_SERIAL;
                    mItems.clear();
                    return true;
                case CALIBRATION_SIDE_0:
                    mPacketItemType = PacketItemTypes.CALIBRATION_SIDE_0;
                    mItems.clear();
                    return true;
                case CALIBRATION_SIDE_1:
                    mPacketItemType = PacketItemTypes.CALIBRATION_SIDE_1;
                    mItems.clear();
                    return true;
                case SCAN_MODE_MINIMUM:
                    // Scan items are not cleared from the list, so the next item is counted after
                    // them. A serial pair arriving next then sees more than two items and gets an
                    // empty serial.
                    mValue = getItemReading(mItems.size() - 1);
                    mPacketItemType = PacketItemTypes.SCAN_MODE_MINIMUM;
                    return true;
                case SCAN_MODE_MAXIMUM:
                    mValue = getItemReading(mItems.size() - 1);
                    mPacketItemType = PacketItemTypes.SCAN_MODE_MAXIMUM;
                    return true;
                // The item stays in the list and no date is taken from it; VALUE items carry their
                // own time.
                case TIME_STAMP:
                    // Nothing to report for a time stamp item
                    return false;
                case VALUE:
                    // Value items carry the time stamp, reading, cancel flag and side
                    mTimeStamp = getItemDate(mItems.size() - 1);
                    mValue     = getItemReading(mItems.size() - 1);
                    mCancelled = isItemCanceled(mItems.size() - 1);
                    mSide      = getReadingSide(mItems.size() - 1);
                    mPacketItemType = PacketItemTypes.VALUE;
                    mItems.clear();
                    return true;
            }
            return false;
        }

        /**
         * <p>Add an item to the builder</p>
         */

        public boolean add(String item)
        {
            // readReadingPacket passes every field through here; a true result tells the caller to
            // read getPacketItemType and the matching getters.
            mItems.add(item);
            return processItems();
        }
    }
}
