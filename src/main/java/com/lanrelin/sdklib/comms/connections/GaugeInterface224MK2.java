/*
 * Drives a gauge over a GaugeEndPoint byte stream, using framed packets for batch transfer and
 * plain text lines for live readings. sendPacket frames ASCII fields between SOH and EOP with MDLM
 * separators. readPacket polls the stream until it meets a lone control byte, or until it has
 * collected the bytes between SOH and EOP into a PacketResponse that splits them back into fields.
 * switchToBatchMode pokes the gauge, reads its serial number and build, and sends
 * switchToReadingMode between its two attempts. Batch data is fetched with requestBatchList then
 * readBatchItem until it returns false, readBatchHeader for one batch, and requestBatchReadings
 * then readReadingPacket until it returns false, each packet answered with an ACK byte.
 * PacketItemBuilder224MK2 keeps state across readReadingPacket calls, turning 18-character hex
 * items into values, calibration markers and probe serials.
 */
package com.lanrelin.sdklib.comms.connections;

import android.os.SystemClock;

import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.CalibrationInfo;
import com.lanrelin.sdklib.data.batch.CalibrationMethods;
import com.lanrelin.sdklib.data.batch.CalibrationSideCounter;
import com.lanrelin.sdklib.data.batch.ProfileBatch;
import com.lanrelin.sdklib.data.batch.SingleColumnBatchRuleChecks;
import com.lanrelin.sdklib.data.units.BaseUnit;
import com.lanrelin.sdklib.data.units.InchUnit;
import com.lanrelin.sdklib.data.units.MicronUnit;
import com.lanrelin.sdklib.data.units.MillimetreUnit;
import com.lanrelin.sdklib.data.units.ThouUnit;
import com.lanrelin.sdklib.file.FileUtil;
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

@SuppressWarnings("unused")
public class GaugeInterface224MK2 {
    /**
     * Setting ids go out through readSetting as decimal text, so 0xC is sent as "12" and 0x4 as
     * "4".
     */
    private static final int SETTING_SERIAL_NUMBER = 0x4;
    private static final int SETTING_SOFTWARE_BUILD = 0xC;

    // Build types
    public enum BuildTypes224MK2 {
        /**
         * getBuild maps "B" to BASIC, "S" to STANDARD and "T" to TOP; switchToBatchMode gives
         * BASIC live readings only, TOP batching only and STANDARD both.
         */
        BASIC,
        STANDARD,
        TOP
    }

    // Assembles reading packet items into values, calibration and probe serial entries
    public static class PacketItemBuilder224MK2 {
        public enum BatchTypes {
            NORMAL,
            COUNTED_AVERAGE,
            IMO_PSPC,
        }

        /**
         * Raw classification of one item from its first byte, made by getReadingType; TIME_STAMP
         * and PROBE_SERIAL_PART_0 never complete an entry by themselves.
         */
        public enum PacketGaugeItemTypes {
            VALUE,
            TIME_STAMP,
            CALIBRATION_SIDE_0,
            CALIBRATION_SIDE_1,
            PROBE_SERIAL_PART_0,
            PROBE_SERIAL_PART_1
        }

        /**
         * Kind of entry reported once add returns true; PROBE_SERIAL is the merge of the two
         * serial parts.
         */
        public enum PacketItemTypes {
            VALUE,
            CALIBRATION_SIDE_0,
            CALIBRATION_SIDE_1,
            PROBE_SERIAL
        }

        /**
         * Marker values for the first byte of an 18-character item; each has bit 0x80 set, which
         * keeps them apart from VALUE items, whose first byte has that bit clear.
         */
        private static final int ITEM_FLAG_CAL_0 = 0x81;
        private static final int ITEM_FLAG_CAL_1 = 0x82;
        private static final int ITEM_FLAG_SNA = 0x83;
        private static final int ITEM_FLAG_SNB = 0x84;
        private static final int ITEM_FLASH_DATE = 0x80;
        private static final long MK4DateDelta = 1262304000L;    // Delta from 1 Jan 1970 to 1 Jan 2010

        /**
         * These fields describe the most recent completed entry; an entry of one type leaves the
         * fields of other types as they were, so getValue still returns the previous value after a
         * calibration entry.
         */
        private boolean mCancelled;
        private PacketItemTypes mPacketItemType;
        private double mValue;
        private int mSide;
        private String mProbeSerial;
        private Date mTimeStamp;
        /**
         * Row index returned by ProfileBatch.addReading for the last stored value; -1 until
         * readReadingPacket first sets it.
         */
        private int mLastReadingRow = -1;

        /**
         * Items waiting to form an entry; cleared whenever processItems completes one, so a held
         * PROBE_SERIAL_PART_0 or TIME_STAMP item is dropped if a VALUE item arrives next.
         */
        private ArrayList<String> mItems;

        /**
         * The serial starts as an empty string, so getProbeSerial returns text rather than null
         * before any serial entry arrives.
         */
        public PacketItemBuilder224MK2() {
            mProbeSerial = "";
            mItems = new ArrayList<>();
        }

        /**
         * Adds the offset to gauge seconds and scales to milliseconds; a gauge value of 86400
         * gives (86400 + MK4DateDelta) * 1000 ms, one day after the gauge epoch.
         */
        public static Date gaugeDateTimeToJavaDateTime(long gaugeValue) {
            return new Date((gaugeValue + MK4DateDelta) * 1000);
        }

        /**
         * Appends one raw item and returns true only when it completes an entry, after which the
         * getters describe that entry; an unknown item makes getReadingType throw
         * GaugeInterfaceException out of this call.
         */
        public boolean add(String item) {
            mItems.add(item);
            return processItems();
        }

        /**
         * Takes the eight hex characters after the first byte and reads them through getLongWord
         * as a little-endian unsigned count of seconds.
         */
        private Date getItemDate(int itemNumber) {
            // Date information is the second field in the reading record, device values start at nibble 2
            return gaugeDateTimeToJavaDateTime(getLongWord(MiscUtil.safeSubString(mItems.get(itemNumber), 2, 8)));
        }

        /**
         * Reads hex characters 10 to 17 as four bytes and decodes them as a little-endian IEEE
         * float; "0000803F" there gives bytes 00 00 80 3F, which is 1.0.
         */
        private double getItemReading(int itemNumber) {
            byte[] byteArray = new byte[4];
            for (int i = 0; i < 4; i++) {
                byteArray[i] = (byte) (Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemNumber), 10 + (i * 2), 2), 16));
            }

            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put(byteArray);
            return bb.getFloat(0);
        }

        /**
         * Combines four bytes with the first as most significant, masking each with 0xFF so
         * negative bytes don't sign-extend; {0x01, 0x02, 0x03, 0x04} gives 0x01020304, and the
         * result lies in 0 to 2^32-1.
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

        /**
         * Each hex pair is stored in reverse position, so the text is read as little-endian:
         * "04030201" fills the array as 01 02 03 04 and yields 0x01020304. Non-hex text makes
         * Integer.parseInt throw NumberFormatException.
         */
        private long getLongWord(String text) {
            byte[] byteArray = new byte[4];
            for (int i = 0; i < 4; i++) {
                byteArray[3 - i] = (byte) (Integer.parseInt(MiscUtil.safeSubString(text, i * 2, 2), 16));
            }
            return unsignedIntToLong(byteArray);
        }

        /**
         * Side comes from bit 0x20 of the first byte: 0x40 gives side 0 and 0x60 gives side 1; an
         * item of any length other than 18 is reported as side 1.
         */
        private byte getReadingSide(int itemNumber) {
            if (mItems.get(itemNumber).length() == 18) {
                if ((Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemNumber), 0, 2), 16) & 0x20) == 0) {
                    return 0;
                } else {
                    return 1;
                }
            } else {
                return 1;
            }
        }

        /**
         * Only an 18-character item is classified: its first byte either equals one of the marker
         * values or has bit 0x80 clear, which makes it a VALUE, such as 0x40. Any other first
         * byte, for example 0x85, or any other length throws GaugeInterfaceException.
         */
        private PacketGaugeItemTypes getReadingType(int itemNumber) {
            // Device list readings always start from the first nibble
            if ((mItems.get(itemNumber).length() == 18) && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemNumber), 0, 2), 16) == ITEM_FLAG_CAL_0)) {
                return PacketGaugeItemTypes.CALIBRATION_SIDE_0;
            } else if ((mItems.get(itemNumber).length() == 18) && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemNumber), 0, 2), 16) == ITEM_FLAG_CAL_1)) {
                return PacketGaugeItemTypes.CALIBRATION_SIDE_1;
            } else if ((mItems.get(itemNumber).length() == 18) && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemNumber), 0, 2), 16) == ITEM_FLAG_SNA)) {
                return PacketGaugeItemTypes.PROBE_SERIAL_PART_0;
            } else if ((mItems.get(itemNumber).length() == 18) && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemNumber), 0, 2), 16) == ITEM_FLAG_SNB)) {
                return PacketGaugeItemTypes.PROBE_SERIAL_PART_1;
            } else if ((mItems.get(itemNumber).length() == 18) && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemNumber), 0, 2), 16) == ITEM_FLASH_DATE)) {
                return PacketGaugeItemTypes.TIME_STAMP;
            } else if ((mItems.get(itemNumber).length() == 18) && ((Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemNumber), 0, 2), 16) & 0x80) == 0)) {
                return PacketGaugeItemTypes.VALUE;
            } else {
                throw new GaugeInterfaceException(String.format("getReadingType Unknown reading type %s", MiscUtil.safeSubString(mItems.get(itemNumber), 0, 2)));
            }
        }

        /**
         * An item counts as cancelled when bit 0x40 of its first byte is clear: 0x40 or 0x60 is
         * kept, while 0x00 or 0x20 is cancelled.
         */
        private boolean isItemCanceled(int itemNumber) {
            return ((mItems.get(itemNumber).length() == 18) && ((Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemNumber), 0, 2), 16) & 0x40) == 0));
        }

        /**
         * Only the newest item is classified. A VALUE or calibration item completes an entry on
         * its own, and PROBE_SERIAL_PART_1 completes a serial using the item before it. TIME_STAMP
         * and PROBE_SERIAL_PART_0 fall out of the switch and stay buffered, returning false.
         */
        private boolean processItems(){
            if (mItems.size() > 0) {
                switch (getReadingType(mItems.size()-1)) {
                    case VALUE:
                        mTimeStamp = getItemDate(mItems.size()-1);
                        mValue = getItemReading(mItems.size()-1);
                        mCancelled = isItemCanceled(mItems.size()-1);
                        mSide = getReadingSide(mItems.size()-1);
                        mPacketItemType = PacketItemTypes.VALUE;
                        mItems.clear();
                        return true;
                    case PROBE_SERIAL_PART_1:
                        // The serial is built only when the buffer holds exactly two items, the
                        // first taken as part 0: two characters from the hex pairs at 14 and 16 of
                        // the first item, followed by five characters of the second item from
                        // offset 10. Any other buffer size gives an empty serial while still
                        // reporting PROBE_SERIAL.
                        if (mItems.size() == 2) {
                            mProbeSerial = ((char) (Integer.parseInt(MiscUtil.safeSubString(mItems.get(0), 14, 2), 16))) +
                                    ((char) (Integer.parseInt(MiscUtil.safeSubString(mItems.get(0), 16, 2), 16))) +
                                    MiscUtil.safeSubString(mItems.get(1), 10, 5);
                        } else {
                            mProbeSerial = "";
                        }
                        mPacketItemType = PacketItemTypes.PROBE_SERIAL;
                        mItems.clear();
                        return true;

                    // Calibration entries carry no payload here; only the type changes, so value,
                    // side and time stamp keep their last VALUE settings.
                    case CALIBRATION_SIDE_0:
                        mPacketItemType = PacketItemTypes.CALIBRATION_SIDE_0;
                        mItems.clear();
                        return true;

                    case CALIBRATION_SIDE_1:
                        mPacketItemType = PacketItemTypes.CALIBRATION_SIDE_1;
                        mItems.clear();
                        return true;
                }

            }

            return false;
        }

        /**
         * These getters and setters expose the state left by processItems; readReadingPacket reads
         * them right after add returns true.
         */
        public double getValue() {
            return mValue;
        }

        public void setValue(double value) {
            mValue = value;
        }

        public Date getTimeStamp() {
            return mTimeStamp;
        }

        public void setTimeStamp(Date timeStamp) {
            mTimeStamp = timeStamp;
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
            mCancelled = canceled;
        }

        public int getLastReadingRow() {
            return mLastReadingRow;
        }

        public void setLastReadingRow(int lastReadingRow) {
            mLastReadingRow = lastReadingRow;
        }
    }

    /**
     * Holds one live reading parsed by readReading: the number, the unit taken from the text line,
     * and the side as the trimmed text found in the line.
     */
    public static class LiveReading {
        private double mValue;
        private BaseUnit mUnit;
        private String mSide;

        public double getValue() {
            return mValue;
        }

        public void setValue(double value) {
            mValue = value;
        }

        public BaseUnit getUnit() {
            return mUnit;
        }

        public void setUnit(BaseUnit unit) {
            mUnit = unit;
        }

        public String getSide() {
            return mSide;
        }

        public void setSide(String side) {
            mSide = side;
        }
    }

    /**
     * First field of each command packet; the details, readings and setting commands add a second
     * field in decimal.
     */
    private static final String COMMAND_REQUEST_BATCHES = "A";
    private static final String COMMAND_REQUEST_DETAILS = "B";
    private static final String COMMAND_REQUEST_READINGS = "C";
    private static final String COMMAND_REQUEST_SETTING = "U";

    /**
     * Compared with item 6 of the batch header to choose the PSPC rule check; any other value
     * gives no rule check.
     */
    private static final int BATCHTYPE_IMOPSPC = 0x2;    // IMO PSPC
    /**
     * Codes found in item 8 of the batch header, mapped one-to-one onto CalibrationMethods in
     * readBatchHeader; unknown codes map to None.
     */
    private static final int CALIBRATION_METHOD_ZERO = 0x0;
    private static final int CALIBRATION_METHOD_SMOOTH = 0x1;
    private static final int CALIBRATION_METHOD_TWOPOINT = 0x2;
    private static final int CALIBRATION_METHOD_SSPC = 0x3;
    private static final int CALIBRATION_METHOD_ASTM = 0x4;
    private static final int CALIBRATION_METHOD_ISO = 0x5;
    private static final int CALIBRATION_METHOD_ZEROOFFSET = 0x6;
    private static final int CALIBRATION_METHOD_SWEDISH = 0x7;
    private static final int CALIBRATION_METHOD_SMOOTHAUTOCALIBRATION = 0x8;
    private static final int CALIBRATION_METHOD_TWOPOINTAUTOCALIBRATION = 0x9;

    /**
     * Millisecond limits measured with SystemClock.elapsedRealtime: TIMEOUT_POLL bounds each
     * wake-up attempt in switchToBatchMode, TIMEOUT_IDLE the gap between bytes, and TIMEOUT_PACKET
     * the whole of one readPacket call.
     */
    private static final int TIMEOUT_POLL = 3000;
    private static final int TIMEOUT_IDLE = 1000;
    private static final int TIMEOUT_PACKET = 10000;

    /**
     * One received frame with the SOH and EOP bytes stripped, or an empty frame for a lone control
     * byte; items are the byte runs between MDLM delimiters, counted from 0.
     */
    private static class PacketResponse {
        public enum PacketType {
            DATA,
            COMPLETE,
            ACKNOWLEDGE,
            NO_ACKNOWLEDGE,
            NOT_APPLICABLE
        }

        /**
         * Single-byte protocol markers. readPacket checks EOT, ACK, NAK and NA before framing, so
         * any of them ends a read at once. The value 6 written back after each packet is ACK.
         */
        public static final byte SOH = (byte) 0x01;
        public static final byte EOT = (byte) 0x14;
        public static final byte EOP = (byte) 0x17;
        public static final byte EOS = (byte) 0x10;
        public static final byte MDLM = (byte) 0x1C;
        public static final byte EOC = (byte) 0x1B;
        public static final byte ACK = (byte) 0x06;
        public static final byte NAK = (byte) 0x15;
        public static final byte NA = (byte) 0x07;

        private byte[] mData;
        private PacketType mType;

        public PacketResponse(byte[] data, PacketType type) {
            mData = data;
            mType = type;
        }

        public PacketType getType() {
            return mType;
        }

        /**
         * Linear scan from startAt for the next MDLM byte; returns -1 when there is none,
         * including when startAt is at or past the end.
         */
        public int getNextDelim(int startAt) {
            int pos = startAt;
            while (pos < mData.length) {
                if (mData[pos] == MDLM) {
                    return pos;
                }
                pos++;
            }

            return -1;
        }

        /**
         * Splits on every delimiter and keeps empty fields: n delimiters give n + 1 strings, so
         * "A<MDLM>" gives "A" and "", and empty data gives one empty string.
         */
        public ArrayList<String> getItemStrings() {
            ArrayList<String> items = new ArrayList<>();
            int startAt = 0;
            int delim = 0;
            while (delim != -1) {
                delim = getNextDelim(startAt);
                int endPos = delim == -1 ? mData.length : delim;
                byte[] sBytes = new byte[endPos - startAt];

                for (int i = 0; i < sBytes.length; i++) {
                    sBytes[i] = mData[startAt + i];
                }
                String item;
                try {
                    item = new String(sBytes, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                    item = "";
                }
                items.add(item);
                startAt = delim + 1;
            }

            return items;
        }

        /**
         * True both for an empty field and for an index beyond the last field, since getItemBytes
         * returns an empty array in both cases.
         */
        public boolean isItemNull(int itemNumber) {
            return getItemBytes(itemNumber).length == 0;
        }

        /**
         * Walks the delimiters, counting fields until itemNumber is reached, and returns a copy of
         * that field; for data "A<MDLM>BC", item 1 is "BC" and item 2 is empty.
         */
        public byte[] getItemBytes(int itemNumber) {
            int startAt = 0;
            int delim;
            int itemCount = 0;
            while (true) {
                delim = getNextDelim(startAt);
                int endPos = delim == -1 ? mData.length : delim;

                // Return the data
                if (itemCount == itemNumber) {
                    byte[] sBytes = new byte[endPos - startAt];
                    for (int i = 0; i < sBytes.length; i++) {
                        sBytes[i] = mData[startAt + i];
                    }

                    return sBytes;
                }

                // Item not found
                if (delim == -1) {
                    return new byte[0];
                }
                startAt = delim + 1;
                itemCount++;
            }
        }

        /**
         * US-ASCII is a charset every Java platform must support, so the empty-string fallback is
         * not reached in practice.
         */
        public String getItemString(int itemNumber) {
            try {
                return new String(getItemBytes(itemNumber), "US-ASCII");
            } catch (UnsupportedEncodingException e) {
                return "";
            }
        }

        /**
         * Converts the field text through MiscUtil.getDecodedBytes; getUnicodeString,
         * getItemUInt32FromHex and getFloat all build on it.
         */
        public byte[] getDecodedBytes(int itemNumber) {
            return MiscUtil.getDecodedBytes(getItemString(itemNumber));
        }

        public String getUnicodeString(int itemNumber) {
            return MiscUtil.getUnicodeString(getDecodedBytes(itemNumber));
        }

        /**
         * Parses the field as hexadecimal text; an empty or non-hex field makes Integer.parseInt
         * throw NumberFormatException.
         */
        public int getItemInt32FromHex(int itemNumber) {
            return Integer.parseInt(getItemString(itemNumber), 16);
        }

        public long getItemUInt32FromHex(int itemNumber) {
            return MiscUtil.byteArrayToUnsignedInt(getDecodedBytes(itemNumber));
        }

        /**
         * Same parse in decimal, used for the batch type, calibration method and limit flags of
         * the batch header.
         */
        public int getItemInt32(int itemNumber) {
            return Integer.parseInt(getItemString(itemNumber));
        }

        /**
         * Decodes the field into bytes and reads them as a little-endian float; fewer than four
         * bytes leave the rest zero, and more than four make ByteBuffer.put throw
         * BufferOverflowException.
         */
        private double getFloat(int itemNumber) {
            byte[] byteArray = getDecodedBytes(itemNumber);
            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put(byteArray);
            return bb.getFloat(0);
        }
    }

    private GaugeEndPoint mEndPoint;
    private DecimalFormat mDf;
    private DecimalFormatSymbols mDfSymbols;

    /**
     * Separators are fixed to '.' for decimals and a space for grouping, overriding the default
     * locale, so readReading parses values like "12.5" the same on every device.
     */
    public GaugeInterface224MK2(GaugeEndPoint endPoint) {
        mDf = new DecimalFormat();
        mDfSymbols = new DecimalFormatSymbols();
        mDfSymbols.setDecimalSeparator('.');
        mDfSymbols.setGroupingSeparator(' ');
        mDf.setDecimalFormatSymbols(mDfSymbols);

        mEndPoint = endPoint;
    }

    //-------------------------------------------------------------------------------------------------
    // packet data transfer and receive
    //-------------------------------------------------------------------------------------------------
    public void sendPacket(String... data) throws IOException {
        // Builds the whole frame in memory and writes it in one call: sendPacket("B", "3") sends
        // SOH, 'B', MDLM, '3', EOP. Field text is written as it is, in US-ASCII.
        ByteArrayOutputStream byteWriter = new ByteArrayOutputStream();
        byteWriter.write(PacketResponse.SOH);

        int count = 0;
        while (count < data.length) {
            if (count != 0) {
                byteWriter.write(PacketResponse.MDLM);
            }
            byteWriter.write(data[count].getBytes("US-ASCII"));
            count++;
        }

        byteWriter.write(PacketResponse.EOP);

        mEndPoint.write(byteWriter.toByteArray());
        mEndPoint.flush();
    }

    // Send a packet and wait for an ACK packet to be sent back
    public void sendPacketAndWait(String... data) throws IOException {
        // Any other reply, NAK included, raises GaugeInterfaceException, and a silent gauge raises
        // the readPacket timeout; any data in the reply is discarded.
        sendPacket(data);
        PacketResponse response = readPacket();
        if (response.getType() != PacketResponse.PacketType.ACKNOWLEDGE) {
            throw new GaugeInterfaceException("sendPacketAndWait invalid gauge response");
        }
    }

    /**
     * Polls available() and sleeps 1 ms when idle. A lone EOT, ACK, NAK or NA returns a typed
     * empty response even in the middle of a frame. Bytes before the first SOH are dropped, and
     * later bytes up to EOP form the DATA payload. More than TIMEOUT_IDLE without a byte, more
     * than TIMEOUT_PACKET overall, or an interrupt each end in GaugeInterfaceException.
     */
    private PacketResponse readPacket() throws IOException {
        long start = SystemClock.elapsedRealtime();
        long lastByte = SystemClock.elapsedRealtime();
        ByteArrayOutputStream byteWriter = new ByteArrayOutputStream();

        boolean soh = false;

        while ((SystemClock.elapsedRealtime() - start < TIMEOUT_PACKET) &&
                (SystemClock.elapsedRealtime() - lastByte < TIMEOUT_IDLE)) {
            if (mEndPoint.available() > 0) {
                lastByte = SystemClock.elapsedRealtime();
                int b = mEndPoint.read();

                // If EOT, ACK, NAK or NA, return immediately
                if ((byte) b == PacketResponse.EOT) {
                    byteWriter.reset();
                    return new PacketResponse(byteWriter.toByteArray(), PacketResponse.PacketType.COMPLETE);
                }
                else if ((byte) b == PacketResponse.ACK) {
                    byteWriter.reset();
                    return new PacketResponse(byteWriter.toByteArray(), PacketResponse.PacketType.ACKNOWLEDGE);
                }
                else if ((byte) b == PacketResponse.NAK) {
                    byteWriter.reset();
                    return new PacketResponse(byteWriter.toByteArray(), PacketResponse.PacketType.NO_ACKNOWLEDGE);
                }
                else if ((byte) b == PacketResponse.NA) {
                    byteWriter.reset();
                    return new PacketResponse(byteWriter.toByteArray(), PacketResponse.PacketType.NOT_APPLICABLE);
                }

                // Reset the byte stream on SOH
                if (!soh && ((byte) b == PacketResponse.SOH)) {
                    soh = true;
                    byteWriter.reset();
                } else if (soh && ((byte) b == PacketResponse.EOP)) {
                    return new PacketResponse(byteWriter.toByteArray(), PacketResponse.PacketType.DATA);
                } else if (soh) {
                    // Once inside a frame, every byte except EOP and the four control bytes is
                    // kept, including a further SOH.
                    byteWriter.write((byte) b);
                }
            } else {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        throw new GaugeInterfaceException("readPacket timeout");
    }

    //-------------------------------------------------------------------------------------------------
    // stream level read write functions
    //-------------------------------------------------------------------------------------------------
    public String readln(int timeOut) throws IOException {
        // Collects bytes until LF and drops CR, so "12.5 UM\r\n" gives "12.5 UM"; each byte is
        // turned into text with the platform default charset. On timeout or interrupt the partial
        // line is discarded and GaugeInterfaceException is thrown.
        String line = "";
        long start = SystemClock.elapsedRealtime();
        boolean lineDone = false;
        byte[] lchar = new byte[1];

        while (!lineDone && (SystemClock.elapsedRealtime() - start < timeOut)) {
            if (mEndPoint.available() > 0) {
                mEndPoint.read(lchar);

                if (lchar[0] == 10) {
                    lineDone = true;
                } else if (lchar[0] != 13) {
                    line = line + new String(lchar);
                }
            }
            else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        if (lineDone) {
            return line;
        } else {
            throw new GaugeInterfaceException("readln timeout");
        }
    }

    /**
     * Only checks whether a byte is waiting, polling every 10 ms, and consumes nothing; returns
     * false after timeOut ms or on interrupt.
     */
    public boolean waitForData(int timeOut) throws IOException {
        long start = SystemClock.elapsedRealtime();
        while (SystemClock.elapsedRealtime() - start < timeOut) {
            if (mEndPoint.available() > 0) {
                return true;
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        return false;
    }

    /**
     * Discards bytes while available() reports any, rechecking after each 1 ms pause so that bytes
     * arriving during the drain go too; stops at end of stream or on interrupt.
     */
    private void flushInput() throws IOException {
        while (mEndPoint.available() > 0) {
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
     * Each attempt writes '*' and waits up to 500 ms for a reply, repeating for up to
     * TIMEOUT_POLL, so roughly six pokes per attempt. The first reply packet is read and ignored,
     * then the serial number and build settings are fetched. After a silent attempt
     * switchToReadingMode is sent before the second try, and two silent attempts throw
     * GaugeInterfaceException.
     */
    public GaugeConnectionDetails switchToBatchMode() throws IOException {
        GaugeConnectionDetails response = new GaugeConnectionDetails();

        // Stale bytes are cleared first so that waitForData only sees a reply to the pokes.
        flushInput();

        for (int attempt = 0; attempt < 2; attempt++) {
            long start = SystemClock.elapsedRealtime();
            while (SystemClock.elapsedRealtime() - start < TIMEOUT_POLL) {
                mEndPoint.write('*');
                if (waitForData(500)) {
                    readPacket();
                    response.setGaugeId(MiscUtil.getASCIIString(MiscUtil.getDecodedBytes(readSetting(SETTING_SERIAL_NUMBER))));
                    BuildTypes224MK2 deviceBuild = getBuild();
                    // STANDARD and TOP support batching, while BASIC and STANDARD support live
                    // readings; an unknown build has already thrown in getBuild.
                    response.setSupportsBatching((deviceBuild == BuildTypes224MK2.STANDARD) | (deviceBuild == BuildTypes224MK2.TOP));
                    response.setSupportsLive((deviceBuild == BuildTypes224MK2.BASIC) | (deviceBuild == BuildTypes224MK2.STANDARD));
                    return response;
                }
            }

            // No response from gauge, so switch to reading mode and try again!
            switchToReadingMode();
        }

        throw new GaugeInterfaceException("switchToBatchMode no response from gauge");
    }

    /**
     * Sends EOS then EOC, each surrounded by 500 ms pauses, and then flushes whatever the gauge
     * sent back, taking about 1.5 s in all; an interrupt returns early and skips the remaining
     * steps.
     */
    public void switchToReadingMode() throws IOException {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            return;
        }

        mEndPoint.write(PacketResponse.EOS);
        mEndPoint.flush();

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            return;
        }

        mEndPoint.write(PacketResponse.EOC);
        mEndPoint.flush();

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            return;
        }

        flushInput();
    }

    /**
     * Turns the IO failure into the unchecked GaugeInterfaceException so that callers need no
     * throws clause; the entries themselves are read afterwards with readBatchItem.
     */
    public void requestBatchList() {
        try {
            sendPacketAndWait(COMMAND_REQUEST_BATCHES);
        } catch (IOException e) {
            throw new GaugeInterfaceException("requestBatchList IO error");
        }
    }

    /**
     * Returns false at once when no byte is waiting, so it can be called in a polling loop. The
     * line has fixed columns: the value in characters 0 to 7, the unit in 9 to 12 and the side in
     * 14 and 15, so "  125.40 UM   1 " gives 125.4 micron on side "1".
     */
    public boolean readReading(int timeOut, LiveReading reading) throws IOException {

        // No data so carry on
        if (mEndPoint.available() == 0) {
            return false;
        }

        String line;
        try {
            line = readln(timeOut);
        } catch (GaugeInterfaceException err) {
            return false;
        }

        // The 'O' reply goes out for every complete line before the unit and value are checked, so
        // a line rejected below has still been answered.
        mEndPoint.write('O');

        BaseUnit unit;

        String unitString = MiscUtil.safeSubString(line, 9, 4).toString().trim().toUpperCase();
        // Both MIL and THOU map to ThouUnit; any other unit text rejects the line.
        if (unitString.compareTo("UM") == 0) {
            unit = new MicronUnit();
        }
        else if (unitString.compareTo("MM") == 0) {
            unit = new MillimetreUnit();
        }
        else if (unitString.compareTo("MIL") == 0) {
            unit = new ThouUnit();
        }
        else if (unitString.compareTo("THOU") == 0) {
            unit = new ThouUnit();
        }
        else if (unitString.compareTo("INCH") == 0) {
            unit = new InchUnit();
        }
        else {
            return false;
        }

        try {
            // The value text is lower-cased, trimmed and parsed with mDf; text without a leading
            // number fails with ParseException and the line is rejected.
            reading.setValue(mDf.parse(MiscUtil.safeSubString(line, 0, 8).toLowerCase().trim()).doubleValue());
        } catch (java.lang.NumberFormatException | ParseException e) {
            return false;
        }

        reading.setUnit(unit);
        reading.setSide(MiscUtil.safeSubString(line, 14, 2).toString().trim());

        return true;
    }

    /**
     * Call after requestBatchList: each DATA packet holds one entry, with item 0 as the encoded
     * name and item 1 as the slot in hex. The ACK byte is written after every packet, and a
     * non-DATA reply, such as the COMPLETE made from EOT, ends the list with false.
     */
    public boolean readBatchItem(GaugeConnectionBatch batchInfo) throws IOException {
        // Reads one batch index entry, returns true if an entry was read, false otherwise
        PacketResponse response = readPacket();
        if (response.getType() == PacketResponse.PacketType.DATA) {
            batchInfo.setName(FileUtil.cleanFileName(response.getUnicodeString(0)));
            batchInfo.setFileType(new ProfileBatchFile(""));
            batchInfo.setSlot(response.getItemInt32FromHex(1));
            mEndPoint.write(6);
            return true;
        } else {
            mEndPoint.write(6);
            return false;
        }
    }

    /**
     * Requests details with items sent as decimal text, then maps the reply fields by position: 1
     * creation time, 2 probe id, 3 probe type, 4 and 5 side types, 6 batch type, 8 calibration
     * method, 9 to 11 and 15 limits, 16 to 21 calibration. Fields 7 and 12 to 14 are not read.
     */
    public void readBatchHeader(int items, ProfileBatch response) throws IOException {
        sendPacketAndWait(COMMAND_REQUEST_DETAILS, Integer.toString(items));

        PacketResponse packet = readPacket();

        response.setHasDateTime(true);
        // Item 1 is decoded as an unsigned 32-bit count of gauge seconds and converted with this
        // file's epoch offset.
        response.setCreatedDate(PacketItemBuilder224MK2.gaugeDateTimeToJavaDateTime(packet.getItemUInt32FromHex(1)));
        String probeId = packet.getItemString(2);
        if (probeId.length() == 10) {
            StringBuffer localId = new StringBuffer(probeId);
            localId.insert(7, "-");
            probeId = localId.toString();
        }
        response.setProbeId(MiscUtil.safeSubString(probeId, 0, 7));
        response.setProbeType(packet.getItemString(3));
        response.setSideType(0, packet.getItemString(4).trim());
        response.setSideType(1, packet.getItemString(5).trim());
        if (packet.getItemInt32(6) == BATCHTYPE_IMOPSPC) {
            response.setRuleCheck(SingleColumnBatchRuleChecks.PSPC);
        }
        else {
            response.setRuleCheck(SingleColumnBatchRuleChecks.None);
        }
        // Only support a single column
        switch (packet.getItemInt32(8)){
            case CALIBRATION_METHOD_ZERO:
                response.setCalibrationMethod(CalibrationMethods.Zero);
                break;

            case CALIBRATION_METHOD_SMOOTH:
                response.setCalibrationMethod(CalibrationMethods.Smooth);
                break;

            case CALIBRATION_METHOD_TWOPOINT:
                response.setCalibrationMethod(CalibrationMethods.TwoPoint);
                break;

            case CALIBRATION_METHOD_SSPC:
                response.setCalibrationMethod(CalibrationMethods.SSPC);
                break;

            case CALIBRATION_METHOD_ASTM:
                response.setCalibrationMethod(CalibrationMethods.ASTM);
                break;

            case CALIBRATION_METHOD_ISO:
                response.setCalibrationMethod(CalibrationMethods.ISO);
                break;

            case CALIBRATION_METHOD_ZEROOFFSET:
                response.setCalibrationMethod(CalibrationMethods.ZeroOffset);
                break;

            case CALIBRATION_METHOD_SWEDISH:
                response.setCalibrationMethod(CalibrationMethods.Swedish);
                break;

            case CALIBRATION_METHOD_SMOOTHAUTOCALIBRATION:
                response.setCalibrationMethod(CalibrationMethods.SmoothAutoCalibration);
                break;

            case CALIBRATION_METHOD_TWOPOINTAUTOCALIBRATION:
                response.setCalibrationMethod(CalibrationMethods.TwoPointAutoCalibration);
                break;

            default:
                response.setCalibrationMethod(CalibrationMethods.None);
                break;
        }

        // Bit 0 of item 11 enables both the high and the low limit, each only when its float is
        // not NaN; with item 11 = 3, a high of 50.0 and a NaN low, only the high limit is on. The
        // nominal limit needs a value that is neither NaN nor zero. Limit values are stored even
        // when disabled.
        response.setLimitEnabled(0, Batch.BatchLimitTypes.HIGH_LIMIT, ((packet.getItemInt32(11)&0x1) == 0x01) && !Double.isNaN(packet.getFloat(9)));
        response.setLimitEnabled(0, Batch.BatchLimitTypes.LOW_LIMIT, ((packet.getItemInt32(11)&0x1) == 0x01) && !Double.isNaN(packet.getFloat(10)));
        response.setLimitEnabled(0, Batch.BatchLimitTypes.NOMINAL_LIMIT, !Double.isNaN(packet.getFloat(15)) && (packet.getFloat(15) != 0));
        response.setLimitValue(0, Batch.BatchLimitTypes.HIGH_LIMIT, packet.getFloat(9));
        response.setLimitValue(0, Batch.BatchLimitTypes.LOW_LIMIT, packet.getFloat(10));
        response.setLimitValue(0, Batch.BatchLimitTypes.NOMINAL_LIMIT, packet.getFloat(15));

        // Got any calibration info
        if (!packet.isItemNull(16) && !packet.isItemNull(17) && !packet.isItemNull(18) && !packet.isItemNull(19) && !packet.isItemNull(20) && !packet.isItemNull(21)) {
            // Calibration is stored only when all six fields 16 to 21 are non-empty: for each side
            // a date in hex seconds, where 0 marks factory calibration, then the thick and thin
            // foil floats. These dates go through the GaugeInterface456MK4 converter.
            CalibrationInfo calSide0 = new CalibrationInfo();
            CalibrationInfo calSide1 = new CalibrationInfo();

            calSide0.setEnabled(true);
            calSide0.setFactory(packet.getItemUInt32FromHex(16) == 0);
            calSide0.setDateAsDate(GaugeInterface456MK4.PacketItemBuilder456MK4.gaugeDateTimeToJavaDateTime(packet.getItemUInt32FromHex(16)));
            calSide0.setThickFoil(packet.getFloat(17));
            calSide0.setThinFoil(packet.getFloat(18));
            calSide1.setEnabled(true);
            calSide1.setFactory(packet.getItemUInt32FromHex(19) == 0);
            calSide1.setDateAsDate(GaugeInterface456MK4.PacketItemBuilder456MK4.gaugeDateTimeToJavaDateTime(packet.getItemUInt32FromHex(19)));
            calSide1.setThickFoil(packet.getFloat(20));
            calSide1.setThinFoil(packet.getFloat(21));
            response.setCalibrationInfo(0, calSide0);
            response.setCalibrationInfo(1, calSide1);
        }

        // Closes the header exchange with the ACK byte.
        mEndPoint.write(6);
    }

    /**
     * After the ACK, the readings arrive as packets fetched one at a time with readReadingPacket
     * until it returns false.
     */
    public void requestBatchReadings(int items) throws IOException {
        sendPacketAndWait(COMMAND_REQUEST_READINGS, Integer.toString(items));
    }

    /**
     * Sends the setting id as decimal text, expects an ACK and then a DATA packet whose item 0 is
     * returned as raw text; any other second reply throws GaugeInterfaceException.
     */
    private String readSetting(int settingId) throws IOException {
        sendPacketAndWait(COMMAND_REQUEST_SETTING, Integer.toString(settingId));

        PacketResponse response = readPacket();
        if (response.getType() == PacketResponse.PacketType.DATA) {
            return response.getItemString(0);
        }
        else {
            throw new GaugeInterfaceException("readSetting invalid response");
        }
    }

    /**
     * Exact, case-sensitive match on the single-letter build setting; any other text throws
     * GaugeInterfaceException.
     */
    public BuildTypes224MK2 getBuild() throws IOException {
        String buildName = readSetting(SETTING_SOFTWARE_BUILD);
        if (buildName.compareTo("B") == 0)
        {
            return BuildTypes224MK2.BASIC;
        }
        else if (buildName.compareTo("S") == 0)
        {
            return BuildTypes224MK2.STANDARD;
        }
        else if (buildName.compareTo("T") == 0)
        {
            return BuildTypes224MK2.TOP;
        }
        else
        {
            throw new GaugeInterfaceException("getBuild Unknown gauge build");
        }
    }

    /**
     * Feeds every item of one DATA packet into packetBuilder, whose buffer carries unfinished
     * entries over to the next call, so the same builder must serve the whole download. Each
     * completed value becomes a batch row. The ACK byte follows every packet, and a non-DATA reply
     * returns false to end the download.
     */
    public boolean readReadingPacket(PacketItemBuilder224MK2 packetBuilder,
                                     ProfileBatch batch,
                                     CalibrationSideCounter calibrationSideCounter)
                                     throws IOException {
        PacketResponse packet = readPacket();
        if (packet.getType() == PacketResponse.PacketType.DATA) {
            for (String itemString : packet.getItemStrings()) {
                if (packetBuilder.add(itemString)) {
                    switch (packetBuilder.getPacketItemType()) {
                        case VALUE: {
                            // Only column 0 is filled from the gauge, so any other columns of the
                            // batch stay 0.0; a cancelled item is stored as gauge-excluded rather
                            // than dropped.
                            double[] columnVal = new double[batch.getColumnCount()];
                            columnVal[0] = packetBuilder.getValue();
                            int readingStatus = 0;
                            if (!packetBuilder.isCancelled()) {
                                readingStatus |= NativeReading.READING_MASK_INCLUDED;
                            }
                            else {
                                readingStatus |= NativeReading.READING_MASK_GAUGE_EXCLUDED;
                            }

                            // Side 0 and side 1 readings are tallied separately in
                            // calibrationSideCounter.
                            if        (packetBuilder.getSide() == 0) {
                                calibrationSideCounter.setSide0Count(calibrationSideCounter.getSide0Count() + 1);
                            } else if (packetBuilder.getSide() == 1) {
                                calibrationSideCounter.setSide1Count(calibrationSideCounter.getSide1Count() + 1);
                            }

                            // The row index returned by addReading is kept on the builder as the
                            // last reading row, and the side number picks the side type recorded
                            // from the header.
                            packetBuilder.setLastReadingRow(batch.addReading(packetBuilder.getTimeStamp(), columnVal, readingStatus, batch.getSideType(packetBuilder.getSide()), null));
                            break;
                        }

                        // Serial and calibration entries only read the last row index and
                        // otherwise leave the batch unchanged.
                        case PROBE_SERIAL: {
                            packetBuilder.getLastReadingRow();
                            break;
                        }

                        case CALIBRATION_SIDE_0: {
                            packetBuilder.getLastReadingRow();
                            break;
                        }

                        case CALIBRATION_SIDE_1: {
                            packetBuilder.getLastReadingRow();
                            break;
                        }
                    }
                }
            }
            mEndPoint.write(6);
            return true;
        } else {
            mEndPoint.write(6);
            return false;
        }
    }
}
