/*
 * Talks to a measuring gauge over a GaugeEndPoint, using framed packets for batch transfer and
 * plain text lines for live readings. Commands go out as SOH, then items separated by 0x1C, then
 * 0x17. readPacket gathers reply bytes into a PacketResponse that is either a control reply or a
 * data payload split into items. The usual batch flow is switchToBatchMode, requestBatchList with
 * repeated readBatchItem, readBatchHeader, then requestBatchReadings with repeated
 * readReadingPacket, which feeds items through a PacketItemBuilder224. Every method shares the one
 * endpoint, polling it with short sleeps and timeouts measured by SystemClock.elapsedRealtime.
 */
package com.lanrelin.sdklib.comms.connections;

import android.os.SystemClock;

import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.ProfileBatch;
import com.lanrelin.sdklib.data.units.BaseUnit;
import com.lanrelin.sdklib.data.units.InchUnit;
import com.lanrelin.sdklib.data.units.MicronUnit;
import com.lanrelin.sdklib.data.units.MillimetreUnit;
import com.lanrelin.sdklib.data.units.ThouUnit;
import com.lanrelin.sdklib.file.ProfileBatchFile;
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

public class GaugeInterface224 {

    /**
     * Parses live values; the constructor sets '.' as the decimal separator and space as the
     * grouping separator, so the device locale does not change how the gauge's text is read.
     */
    private DecimalFormat mDf = new DecimalFormat();
    private DecimalFormatSymbols mDfSymbols = new DecimalFormatSymbols();
    private GaugeEndPoint mEndPoint;

    private static final int TIMEOUT_PACKET = 10000;  // ms - Maximum time for a complete command response packet to be received
    private static final int TIMEOUT_IDLE = 1000;     // ms - Maximum time for an incomplete packet to be received
    /**
     * Applied to each of the two probe attempts in switchToBatchMode.
     */
    private static final int TIMEOUT_POLL = 3000;     // ms - Maximum time allowed to check if connected gauge is a 224
    /**
     * Sent as the first packet item; the details and readings commands also take the batch number,
     * as a decimal string, as a second item.
     */
    private static final String COMMAND_REQUEST_BATCHES = "A";
    private static final String COMMAND_REQUEST_DETAILS = "B";
    private static final String COMMAND_REQUEST_READINGS = "C";

    public GaugeInterface224(GaugeEndPoint EndPoint) {
        mDfSymbols.setDecimalSeparator('.');
        mDfSymbols.setGroupingSeparator(' ');
        mDf.setDecimalFormatSymbols(mDfSymbols);
        mEndPoint = EndPoint;
    }

    public enum BuildTypes224 { BASIC, STANDARD, TOP }

    /**
     * Frames the items in a single buffer and writes it in one call; for example
     * sendPacket("B","3") sends 01 42 1C 33 17, and a call with no items sends only 01 17.
     */
    public void sendPacket(String...items) throws IOException {
        // Command packets may have multiple items, concatenate items and append to packet
        ByteArrayOutputStream PacketBuffer = new ByteArrayOutputStream();

        PacketBuffer.write(0x01);  // Packet SOH

        for (int i = 0; i < items.length; i++) {
            if (i != 0) {
                PacketBuffer.write(0x1c);  // Packet MDLM
            }
            PacketBuffer.write(items[i].getBytes("US-ASCII"));
        }

        PacketBuffer.write(0x17); // Packet EOP

        byte[] sendBuffer = PacketBuffer.toByteArray();
        // Flushing straight after the write pushes the whole frame out before any reply is
        // awaited.
        mEndPoint.write(sendBuffer);
        mEndPoint.flush();
    }

    /**
     * Any reply other than a bare ACK, including NAK or a data packet, raises
     * GaugeInterfaceException, and a readPacket timeout propagates unchanged, so callers only
     * continue after the gauge has accepted the command.
     */
    public void sendPacketAndWait(String...items) throws IOException {

        sendPacket(items);


        PacketResponse response = readPacket();
        if (response.getType() != PacketResponse.PacketType.ACKNOWLEDGE)
            throw new GaugeInterfaceException("sendPacketAndWait invalid gauge response");
    }

    /**
     * Polls byte by byte under two limits: TIMEOUT_PACKET counted from the call, and TIMEOUT_IDLE
     * counted from the last time a byte was waiting. Bytes before SOH are dropped. EOT, ACK, NAK
     * and NA end the read at once with empty data, even in the middle of a packet, and EOP after
     * SOH returns the collected payload as DATA.
     */
    private PacketResponse readPacket() throws IOException {
        long waitTime= SystemClock.elapsedRealtime();
        long idleTime = SystemClock.elapsedRealtime();
        ByteArrayOutputStream packetBuffer = new ByteArrayOutputStream();

        boolean startReceived = false;
        PacketResponse.PacketType packetType = PacketResponse.PacketType.NOT_APPLICABLE;

        while (true) {
            // The idle timer starts at call time, so if no byte shows up within one second the
            // call times out; the ten-second limit only comes into play while bytes keep arriving.
            if (SystemClock.elapsedRealtime() - waitTime < TIMEOUT_PACKET &&
                    SystemClock.elapsedRealtime() - idleTime < TIMEOUT_IDLE) {
                if (mEndPoint.available() > 0) {
                    idleTime = SystemClock.elapsedRealtime();
                } else {
                    // An interrupt is reported as the same timeout exception, so callers cannot
                    // tell the two apart.
                    try { Thread.sleep(1); } catch(InterruptedException e) { throw new GaugeInterfaceException("readPacket timeout"); }
                    continue;
                }
            } else {
                throw new GaugeInterfaceException("readPacket timeout");
            }

            byte nextByte = (byte) mEndPoint.read();

            if (nextByte == PacketResponse.EOT) {   // EOT
                packetBuffer.reset();
                packetType = PacketResponse.PacketType.COMPLETE;
                return new PacketResponse(packetBuffer.toByteArray(),packetType);
            } else if (nextByte == PacketResponse.ACK) {   // ACK
                packetBuffer.reset();
                packetType = PacketResponse.PacketType.ACKNOWLEDGE;
                return new PacketResponse(packetBuffer.toByteArray(),packetType);
            } else if (nextByte == PacketResponse.NAK) {   // NAK
                packetBuffer.reset();
                packetType = PacketResponse.PacketType.NO_ACKNOWLEDGE;
                return new PacketResponse(packetBuffer.toByteArray(),packetType);
            } else if (nextByte == PacketResponse.NA) {   // Not applicable
                packetBuffer.reset();
                packetType = PacketResponse.PacketType.NOT_APPLICABLE;
                return new PacketResponse(packetBuffer.toByteArray(),packetType);
            } else if (!startReceived && nextByte == PacketResponse.SOH) {  // SOH
                startReceived = true;
                packetBuffer.reset();
                continue;
            } else if (startReceived && nextByte == PacketResponse.EOP) {  // Packet complete
                packetType = PacketResponse.PacketType.DATA;
                return new PacketResponse(packetBuffer.toByteArray(),packetType);
            }

            // Anything read before SOH that is not a control byte is thrown away.
            if (startReceived) {
                packetBuffer.write(nextByte);
            }
        }
    }

    /**
     * Collects bytes up to LF (10), dropping CR (13). idleTime is never reset, so the whole line
     * must arrive within idleTimeOut ms of the call, not just each byte. An interrupt leaves the
     * loop and ends in the same timeout exception.
     */
    public String readln(int idleTimeOut) throws IOException {
        long idleTime = SystemClock.elapsedRealtime();
        byte[] buffer = new byte[1];

        String line = "";
        while (true) {
            if (SystemClock.elapsedRealtime() - idleTime < idleTimeOut) {
                if (mEndPoint.available() > 0) {
                    mEndPoint.read(buffer);
                } else {
                    try { Thread.sleep(10); } catch(InterruptedException e) { break; }
                    continue;
                }
            } else {
                throw new GaugeInterfaceException("readln timeout");
            }
            if (buffer[0] == 10) return line;
            else if (buffer[0] == 13) continue;
            else
                line += new String(buffer);
        }

        throw new GaugeInterfaceException("readln timeout");
    }

    /**
     * Returns true as soon as any byte is waiting, without reading it, so the next reader still
     * sees that byte; returns false after maxWaitTime ms or on interrupt.
     */
    public boolean waitForData(int maxWaitTime) throws IOException {
        long currentTime = SystemClock.elapsedRealtime();
        while (true) {
            if (SystemClock.elapsedRealtime() - currentTime < maxWaitTime) {
                if (mEndPoint.available() > 0) {
                    return true;
                } else {
                    try { Thread.sleep(10); } catch(InterruptedException e) { return false; }
                    continue;
                }
            } else {
                break;
            }
        }
        return false;
    }

    /**
     * Reads and discards while bytes are reported waiting, sleeping 1 ms per byte, so bytes that
     * arrive during the drain are discarded too; stops early on end of stream (-1) or interrupt.
     */
    private void flushInput() throws IOException {
        int byteIn;

        while (mEndPoint.available() > 0) {
            byteIn = mEndPoint.read();
            if (byteIn == -1) break;
            try { Thread.sleep(1); } catch(InterruptedException e) { break; }
        }
    }

    /**
     * Makes up to two attempts. Each attempt sends '*' and waits up to 500 ms for any reply,
     * repeating for TIMEOUT_POLL, which allows about six probes. The first reply is read as a
     * packet and item 5 becomes the gauge id; for a control reply with no items that id is the
     * empty string. After a silent attempt the gauge is sent back to reading mode before retrying,
     * and after two silent attempts an exception is thrown.
     */
    public GaugeConnectionDetails switchToBatchMode() throws IOException {
        GaugeConnectionDetails connectionDetails = new GaugeConnectionDetails();

        flushInput();

        for (int i = 0; i < 2; i++) {
            long startTime = SystemClock.elapsedRealtime();
            while (true) {
                if (SystemClock.elapsedRealtime() - startTime < TIMEOUT_POLL) {
                    // The probe is written without an explicit flush, unlike the packet and
                    // control writes elsewhere.
                    mEndPoint.write('*');
                    if (waitForData(500)) {

                        // If this is a 224 commands result in an acknowledge
                        PacketResponse response = readPacket();

                        connectionDetails.setGaugeId(response.getItemString(5));
                        connectionDetails.setSupportsBatching(true);
                        connectionDetails.setSupportsLive(true);

                        return connectionDetails;
                    }
                } else
                    break;
            }

            switchToReadingMode();
        }

        throw new GaugeInterfaceException("switchToBatchMode no response from gauge");
    }

    /**
     * Sends DLE then ESC with 500 ms pauses around each, then drains leftover input, so the call
     * takes at least 1.5 s. An interrupt during any pause returns at once, leaving the later bytes
     * unsent.
     */
    public void switchToReadingMode() throws IOException {

        // Sync with gauge software
        try { Thread.sleep(500); } catch(InterruptedException e) { return; }

        // Switch back to reading
        mEndPoint.write(0x10); // DLE
        mEndPoint.flush();

        // Sync with gauge software
        try { Thread.sleep(500); } catch(InterruptedException e) { return; }

        mEndPoint.write(0x1B); // ESC
        mEndPoint.flush();

        // Sync with gauge software
        try { Thread.sleep(500); } catch(InterruptedException e) { return; }

        flushInput();
    }

    /**
     * Asks for the batch list and waits for ACK; the entries then come one per packet through
     * readBatchItem. GaugeInterfaceException must be unchecked, since this method declares no
     * exceptions, so a non-ACK reply escapes unwrapped while only IOException is converted here.
     */
    public void requestBatchList() {
        try {
            sendPacketAndWait(COMMAND_REQUEST_BATCHES);
        } catch(IOException e) {
            throw new GaugeInterfaceException("requestBatchList IO error");
        }
    }

    /**
     * Mutable holder that readReading fills in place, so one instance can be reused across calls.
     */
    public static class LiveReading {
        private double mValue;
        private BaseUnit mUnit;
        private String mSide;

        public double getValue() { return mValue; }

        public void setValue(double value) {
            mValue = value;
        }

        public BaseUnit getUnit() {
            return mUnit;
        }

        public void setUnit(BaseUnit unit) {
            this.mUnit = unit;
        }

        public String getSide() {
            return mSide;
        }

        public void setSide(String side) {
            this.mSide = side;
        }
    }

    /**
     * Returns false at once when nothing is buffered, without waiting. Otherwise reads one text
     * line and always sends 'O' back before parsing, so even a line that later fails to parse has
     * been acknowledged. Fields are fixed columns: value in the 8 characters at 0, unit in the 4
     * at 9, side in the 2 at 14; for example "  12.345 UM   P1" yields 12.345, MicronUnit and side
     * "P1".
     */
    public boolean readReading(int maxIdleTime, LiveReading reading) throws IOException {
        String inLine;

        if (mEndPoint.available() == 0) {
            return false;
        }

        try {
            inLine = readln(maxIdleTime);
        } catch(GaugeInterfaceException e) {
            return false;
        }

        // Send Ack
        mEndPoint.write('O');

        String parameter = MiscUtil.safeSubString(inLine,9,4).toString().trim().toUpperCase();
        BaseUnit inputUnit;
        // Unit names are compared after trimming and upper-casing; both MIL and THOU map to
        // ThouUnit, and any other unit returns false with the reading left untouched.
        if (parameter.compareTo("UM") == 0) {
            inputUnit = new MicronUnit();
        } else if (parameter.compareTo("MM") == 0) {
            inputUnit = new MillimetreUnit();
        } else if (parameter.compareTo("MIL") == 0) {
            inputUnit = new ThouUnit();
        } else if (parameter.compareTo("THOU") == 0) {
            inputUnit = new ThouUnit();
        } else if (parameter.compareTo("INCH") == 0) {
            inputUnit = new InchUnit();
        } else return false;

        try {
            // Values are stored before the unit and side, so a false return after a successful
            // parse never happens; a parse failure returns false and leaves all three fields as
            // they were.
            Number number = mDf.parse(MiscUtil.safeSubString(inLine,0,8).toLowerCase().trim());
            double value = number.doubleValue();
            reading.setValue(value);
        } catch (NumberFormatException | ParseException e) {
            return false;
        }

        reading.setUnit(inputUnit);
        reading.setSide( MiscUtil.safeSubString(inLine,14,2).toString().trim());

        return true;
    }


    /**
     * Reads one list entry: item 0 is the trimmed name and item 1 the slot in hex, so "0A" gives
     * slot 10. ACK (0x06) is sent for a data packet and for anything else, which lets the gauge
     * move on; a non-data reply returns false and ends the caller's loop. A slot that is not valid
     * hex throws NumberFormatException before any ACK is sent.
     */
    public boolean readBatchItem(GaugeConnectionBatch batch) throws IOException {
        PacketResponse response = readPacket();
        if (response.getType() == PacketResponse.PacketType.DATA) {
            batch.setName(response.getItemString(0).trim());
            batch.setFileType(new ProfileBatchFile(""));
            batch.setSlot(response.getItemInt32FromHex(1));
            mEndPoint.write(0x06);
            return true;
        }

        // Send ACK
        mEndPoint.write(0x06);
        return false;
    }

    /**
     * Sends the details command, waits for ACK, then reads the header by item position without
     * checking its type: item 1 is the packed date, item 2 the probe serial, items 10 and 11 the
     * high and low limits as floats, and bit 0 of decimal item 12 enables both limits together.
     */
    public void readBatchHeader(int batchID, ProfileBatch batch) throws IOException {

        sendPacketAndWait(COMMAND_REQUEST_DETAILS, Integer.toString(batchID));

        // Read Header
        final PacketResponse response = readPacket();

        batch.setHasDateTime(false);
        batch.setCreatedDate(PacketItemBuilder224.decodeHexDate( response.getItemUInt32FromHex(1)));

        // Probe Id
        String probeSerial = response.getItemString(2);
        // A 10-character serial gets '-' inserted after its seventh character, but only the first
        // seven characters are stored, so "ABCDEFGHIJ" becomes "ABCDEFG" either way.
        if (probeSerial.length() == 10) {
            StringBuffer sb = new StringBuffer(probeSerial);
            probeSerial = sb.insert(7,"-").toString();
        }
        batch.setProbeId( MiscUtil.safeSubString(probeSerial,0,7));
        batch.setProbeType("P");

        // Sides
        batch.setSideType(0,"P1");
        batch.setSideType(1,"");

        // Limits Side 1
        batch.setLimitEnabled(0, Batch.BatchLimitTypes.HIGH_LIMIT, (response.getItemInt32(12) & 0x01) == 1);
        batch.setLimitEnabled(0, Batch.BatchLimitTypes.LOW_LIMIT, (response.getItemInt32(12) & 0x01) == 1);
        batch.setLimitValue(0, Batch.BatchLimitTypes.HIGH_LIMIT, response.getFloat(10));
        batch.setLimitValue(0, Batch.BatchLimitTypes.LOW_LIMIT, response.getFloat(11));

        // Send ACK
        mEndPoint.write(0x06);
    }

    /**
     * Only starts the transfer; the reading packets must then be drained with readReadingPacket
     * until it returns false.
     */
    public void requestBatchReadings(int batchNumber) throws IOException {
        sendPacketAndWait(COMMAND_REQUEST_READINGS, Integer.toString(batchNumber));
    }

    /**
     * Feeds each item of a data packet to the builder in order, acting only when the builder
     * reports a finished record. The builder keeps half-built records between calls, so the same
     * instance must be passed for the whole transfer. An item of unknown type throws before the
     * ACK, and a non-data reply is acknowledged and returns false to end the transfer.
     */
    public boolean readReadingPacket(PacketItemBuilder224 itemBuilder, ProfileBatch batch) throws IOException {
        PacketResponse response = readPacket();
        if (response.getType() == PacketResponse.PacketType.DATA) {
            ArrayList<String> items = response.getItemStrings();

            for (String item : items) {

                if (itemBuilder.add(item)) {

                    switch (itemBuilder.getPacketItemType()) {
                        case VALUE:
                            // Only column 0 is filled, the rest stay 0.0; the batch must have at
                            // least one column.
                            double[] readings = new double[batch.getColumnCount()];
                            readings[0] = itemBuilder.getValue();
                            int readingFlags = 0;
                            // Cancelled gauge readings are stored with the excluded mask rather
                            // than being dropped.
                            readingFlags |= itemBuilder.isCancelled() ? NativeReading.READING_MASK_GAUGE_EXCLUDED : NativeReading.READING_MASK_INCLUDED;

                            // The row index from addReading is kept so that later records in the
                            // stream can refer back to the last value row.
                            itemBuilder.setLastReadingRow(batch.addReading(null, readings, readingFlags, "", null));

                            break;
                        case CALIBRATION_SIDE_0:
                            itemBuilder.getLastReadingRow();
                            break;

                        case CALIBRATION_SIDE_1:
                            itemBuilder.getLastReadingRow();
                            break;

                        case PROBE_SERIAL:
                            itemBuilder.getLastReadingRow();
                            break;

                    }
                }
            }

            // Send ACK
            mEndPoint.write(0x06);
            return true;
        }

        // Send ACK
        mEndPoint.write(0x06);
        return false;
    }

    /**
     * Buffers hex item strings until the newest one ends a record. Value and calibration items
     * clear the buffer at once, while time-stamp and serial-part-0 items stay buffered and are
     * cleared by the next recognised item. Results stay readable through the getters until the
     * next completed record replaces them.
     */
    public static class PacketItemBuilder224 {
        public enum PacketItemTypes { VALUE, CALIBRATION_SIDE_0, CALIBRATION_SIDE_1, PROBE_SERIAL };
        public enum PacketGaugeItemTypes { VALUE, TIME_STAMP, CALIBRATION_SIDE_0, CALIBRATION_SIDE_1, PROBE_SERIAL_PART_0, PROBE_SERIAL_PART_1 };

        /**
         * Flag values in the first hex byte of an item; any first byte below 0x80 marks a plain
         * value.
         */
        private static final int ITEM_FLASH_DATE = 0x80;
        private static final int ITEM_FLAG_CAL_0 = 0x81;
        private static final int ITEM_FLAG_CAL_1 = 0x82;
        private static final int ITEM_FLAG_SNA = 0x83;
        private static final int ITEM_FLAG_SNB = 0x84;

        private static final long TimeMaskYearUnits   = 0x0f000000L;
        private static final long TimeMaskYearTens    = 0xf0000000;
        private static final long TimeMaskMonthUnits  = 0x00780000L;
        private static final long TimeMaskMonthTens   = 0x00800000L;
        private static final long TimeMaskDaysUnits   = 0x0001e000L;
        private static final long TimeMaskDaysTens    = 0x00060000L;
        private static final long TimeMaskHoursUnits  = 0x00000780L;
        private static final long TimeMaskHoursTens   = 0x00001800L;
        private static final long TimeMaskMinsUnits   = 0x0000000fL;
        private static final long TimeMaskMinsTens    = 0x00000070L;

        /**
         * Each field is packed as decimal tens and units in fixed bit ranges: year tens 28-31 and
         * units 24-27, month tens 23 and units 19-22, day tens 17-18 and units 13-16, hour tens
         * 11-12 and units 7-10, minute tens 4-6 and units 0-3. For example low bits 0x35 give
         * minutes 3*10+5 = 35. Two-digit years below 50 get 2000 added and the rest 1900, so 49
         * gives 2049 and 50 gives 1950. Seconds are always zero.
         */
        public static Date decodeHexDate(long packedDateTime) {
            long dYear = ((packedDateTime & TimeMaskYearTens) >> 28) * 10 + ((packedDateTime & TimeMaskYearUnits) >> 24);
            long dMonth = ((packedDateTime & TimeMaskMonthTens) >> 23) * 10 + ((packedDateTime & TimeMaskMonthUnits) >> 19);
            long dDay = ((packedDateTime & TimeMaskDaysTens) >> 17) * 10 + ((packedDateTime & TimeMaskDaysUnits) >> 13);
            long dHour = ((packedDateTime & TimeMaskHoursTens) >> 11) * 10 + ((packedDateTime & TimeMaskHoursUnits) >> 7);
            long dMin = ((packedDateTime & TimeMaskMinsTens) >> 4) * 10 + (packedDateTime & TimeMaskMinsUnits);

            // Add century
            dYear += ((dYear < 50) ? 2000 : 1900);

            Date packedDate = null;

            try {
                // Date(int, int, int) expects the year minus 1900
                packedDate = new Date((int) dYear - 1900, (int) dMonth - 1, (int) dDay);
                packedDate.setHours((int) dHour);
                packedDate.setMinutes((int) dMin);
            } catch(IllegalArgumentException e) {
                // If construction throws, the current time is used instead of failing the header
                // read.
                packedDate = new Date();
            }

            return packedDate;
        }

        private double mValue;
        private boolean mCancelled;
        private int mSide;
        private PacketItemTypes mPacketItemType;
        /**
         * Stays -1 until the caller records the first value row.
         */
        private int mLastReadingRow = -1;
        private String mProbeSerial = "";

        /**
         * Items received but not yet resolved into a record; may span several packets.
         */
        private ArrayList<String> mItems = new ArrayList<String>();

        /**
         * Appends then classifies only this newest item; true means a record just finished and the
         * getters now describe it.
         */
        public boolean add(String data) {
            mItems.add(data);

            return processItems();
        }

        /**
         * Reads characters 2-9 as four hex byte pairs and assembles them as a little-endian float;
         * for example item "000000803F" gives bytes 00 00 80 3F, that is 0x3F800000, or 1.0.
         */
        private double getItemReading(int idx) {
            final byte[] b = new byte[4];
            for(int i = 0; i < 4; i++) {
                b[i] = (byte)Integer.parseInt(MiscUtil.safeSubString(mItems.get(idx),2 + (i * 2),2),16);
            }

            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put(b);

            return bb.getFloat(0);
        }

        /**
         * Items not 18 characters long count as side 1; otherwise bit 0x20 of the first byte
         * selects side 1.
         */
        private byte getReadingSide(int idx) {
            if (mItems.get(idx).length() != 18) return 1;

            if ((Integer.parseInt(MiscUtil.safeSubString(mItems.get(idx),0,2),16) & 0x20) != 0) {
                return 1;
            }

            return 0;
        }

        /**
         * Every type needs a 10-character item; the first byte is tested against 0x81, 0x82, 0x83,
         * 0x84 and 0x80, and then for a clear top bit. Any other length, or a first byte of 0x85
         * or more, throws GaugeInterfaceException, and a non-hex first byte throws
         * NumberFormatException.
         */
        private PacketGaugeItemTypes getReadingType(int idx) {

            if (mItems.get(idx).length() == 10 && Integer.parseInt(MiscUtil.safeSubString(mItems.get(idx),0,2),16) == ITEM_FLAG_CAL_0  ) {
                return PacketGaugeItemTypes.CALIBRATION_SIDE_0;
            }

            if (mItems.get(idx).length() == 10 && Integer.parseInt(MiscUtil.safeSubString(mItems.get(idx),0,2),16) == ITEM_FLAG_CAL_1  ) {
                return PacketGaugeItemTypes.CALIBRATION_SIDE_1;
            }

            if (mItems.get(idx).length() == 10 && Integer.parseInt(MiscUtil.safeSubString(mItems.get(idx),0,2),16) == ITEM_FLAG_SNA  ) {
                return PacketGaugeItemTypes.PROBE_SERIAL_PART_0;
            }

            if (mItems.get(idx).length() == 10 && Integer.parseInt(MiscUtil.safeSubString(mItems.get(idx),0,2),16) == ITEM_FLAG_SNB  ) {
                return PacketGaugeItemTypes.PROBE_SERIAL_PART_1;
            }

            if (mItems.get(idx).length() == 10 && Integer.parseInt(MiscUtil.safeSubString(mItems.get(idx),0,2),16) == ITEM_FLASH_DATE  ) {
                return PacketGaugeItemTypes.TIME_STAMP;
            }

            if (mItems.get(idx).length() == 10 && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(idx),0,2),16) & 0x80) == 0  ) {
                return PacketGaugeItemTypes.VALUE;
            }

            throw new GaugeInterfaceException(String.format("getReadingType Unknown reading type %s",MiscUtil.safeSubString(mItems.get(idx),0,2)));
        }

        /**
         * Only 18-character items can be cancelled, and they are cancelled when bit 0x40 of the
         * first byte is clear.
         */
        private boolean isItemCanceled(int idx) {
            if (mItems.get(idx).length() != 18) return false;
            if ((Integer.parseInt(MiscUtil.safeSubString(mItems.get(idx),0,2),16) & 0x40) == 0) {
                return true;
            }
            return false;
        }

        /**
         * Returns false for time-stamp and serial-part-0 items, leaving them buffered for a later
         * record.
         */
        private boolean processItems() {

            if (mItems.size() > 0) {
                switch (getReadingType(mItems.size() - 1)) {

                    case VALUE:
                        mValue = getItemReading(mItems.size() - 1);
                        mCancelled = isItemCanceled(mItems.size() - 1);
                        mSide = getReadingSide(mItems.size() - 1);
                        mPacketItemType = PacketItemTypes.VALUE;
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

                    case PROBE_SERIAL_PART_1:
                        // A serial is built only when part 0 was the single item buffered before
                        // part 1 and holds the serial characters. Otherwise it is cleared.
                        if (mItems.size() == 2 && mItems.get(0).length() >= 18) {
                            mProbeSerial = "" + (char)Integer.parseInt(MiscUtil.safeSubString(mItems.get(0),14,2),16) +
                                    (char)Integer.parseInt(MiscUtil.safeSubString(mItems.get(0),16,2),16) +
                                    MiscUtil.safeSubString(mItems.get(1), 10, 5);
                        } else {
                            mProbeSerial = "";
                        }
                        mPacketItemType = PacketItemTypes.PROBE_SERIAL;
                        mItems.clear();
                        return true;
                }
            }

            return false;
        }

        public double getValue() {
            return mValue;
        }

        public void setValue(double value) {
            mValue = value;
        }

        public int getSide() {
            return mSide;
        }

        public void setSide(int side) {
            mSide = side;
        }

        public String getProbeSerial() {
            return mProbeSerial;
        }

        public void setProbeSerial(String probeSerial) {
            mProbeSerial = probeSerial;
        }

        public PacketItemTypes getPacketItemType() {
            return mPacketItemType;
        }

        public void setPacketItemType(PacketItemTypes packetItemType) {
            mPacketItemType = packetItemType;
        }

        public boolean isCancelled() {
            return mCancelled;
        }

        public void setCanceled(boolean canceled) {
            this.mCancelled = canceled;
        }

        public int getLastReadingRow() {
            return mLastReadingRow;
        }

        public void setLastReadingRow(int lastReadingRow) {
            this.mLastReadingRow = lastReadingRow;
        }
    }

    /**
     * Holds a payload with its framing bytes removed; items are the runs of bytes between 0x1C
     * delimiters, indexed from 0.
     */
    private static class PacketResponse {
        /**
         * readPacket checks EOT, ACK, NAK, NA, SOH and EOP, and MDLM splits items.
         */
        public static final byte EOC = 0x1B;    // ESC
        public static final byte EOT = 0x14;
        public static final byte EOP = 0x17;
        public static final byte SOH = 0x01;
        public static final byte MDLM = 0x1C;
        public static final byte NA = 0x07;
        public static final byte ACK = 0x06;
        public static final byte NAK = 0x15;
        public static final byte EOS = 0x10;
        private PacketType mType;
        private byte[] mData;

        public PacketResponse(byte[] data, PacketType type) {
            mData = data;
            mType = type;
        }

        public PacketType getType() {
            return mType;
        }

        /**
         * Returns the index of the first delimiter at or after offset, or -1 if there is none.
         */
        public int getNextDelim(int offset) {

            for (int i = offset; i < mData.length; i++) {
                if (mData[i] == MDLM) {
                    return i;
                }
            }

            return -1;
        }

        /**
         * Splits on every delimiter, keeping empty runs; for example "AB", 1C, 1C, "C" gives
         * ["AB", "", "C"], and empty data gives one empty string.
         */
        public ArrayList<String> getItemStrings() {
            ArrayList<String> strings = new ArrayList<String>();

            int delimPos = -1;
            int startPos = 0;
            int endPos = 0;

            while (true) {

                delimPos = getNextDelim(startPos);

                if (delimPos != -1) {
                    endPos = delimPos;
                } else {
                    endPos = mData.length;
                }

                byte[] copyBytes = new byte[endPos - startPos];

                for(int i = 0; i < copyBytes.length; i++) copyBytes[i] = mData[startPos+i];
                String itemStr = "";
                try {
                    itemStr = new String(copyBytes,"US-ASCII");
                } catch (UnsupportedEncodingException e) { }

                strings.add(itemStr);

                if (delimPos != -1) {
                    startPos = delimPos + 1;
                } else break;
            }

            return strings;
        }

        /**
         * Walks delimiters until it reaches item itemNumber; an index past the last item returns
         * an empty array, which getItemString turns into "".
         */
        public byte[] getItemBytes(int itemNumber) {
            int itemIndex = 0;
            int delimPos = -1;
            int startPos = 0;
            int endPos = 0;

            while (true) {

                delimPos = getNextDelim(startPos);

                if (delimPos != -1) {
                    endPos = delimPos;
                } else {
                    endPos = mData.length;
                }

                if (itemIndex == itemNumber) {
                    byte[] copyBytes = new byte[endPos - startPos];

                    for(int i = 0; i < copyBytes.length; i++) copyBytes[i] = mData[startPos+i];

                    return copyBytes;
                }

                if (delimPos != -1) {
                    startPos = delimPos + 1;
                } else break;

                itemIndex += 1;
            }

            return new byte[0];
        }

        public String getItemString(int itemNumber) {
            String itemStr = "";
            try {
                itemStr = new String(getItemBytes(itemNumber),"US-ASCII");
            } catch (UnsupportedEncodingException e) { }
            return itemStr;
        }

        public byte[] getDecodedBytes(int itemNumber) {
            String itemStr = getItemString(itemNumber);

            return MiscUtil.getDecodedBytes(itemStr);
        }

        /**
         * Parses the whole item as hex; an empty or non-hex item throws NumberFormatException.
         */
        public int getItemInt32FromHex(int itemNumber) {
            return Integer.parseInt(getItemString(itemNumber), 16);
        }

        public long getItemUInt32FromHex(int itemNumber) {
            return MiscUtil.byteArrayToUnsignedInt(getDecodedBytes(itemNumber));
        }

        /**
         * Parses the item as decimal, with the same exception on an empty or malformed item.
         */
        public int getItemInt32(int itemNumber) {
            return Integer.parseInt(getItemString(itemNumber));
        }

        /**
         * Puts the decoded bytes into a zero-filled 4-byte little-endian buffer; fewer than four
         * bytes leave the high bytes zero, and more than four throw BufferOverflowException.
         */
        private double getFloat(int itemNumber) {
            final byte[] b = getDecodedBytes(itemNumber);
            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put(b);

            return bb.getFloat(0);
        }

        /**
         * COMPLETE comes from EOT, ACKNOWLEDGE from ACK, NO_ACKNOWLEDGE from NAK, NOT_APPLICABLE
         * from NA, and DATA from a full SOH to EOP frame.
         */
        public enum PacketType { DATA, COMPLETE, ACKNOWLEDGE, NO_ACKNOWLEDGE, NOT_APPLICABLE };
    }

}
