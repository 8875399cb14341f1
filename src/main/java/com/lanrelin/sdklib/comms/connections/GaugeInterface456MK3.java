/*
 * Talks to a 456-series coating thickness gauge over a GaugeEndPoint: it frames outgoing commands,
 * reads delimited response packets and turns them into live readings, batch lists, batch headers
 * and batch readings. readPacket is the core reader: it collects bytes between the start and end
 * markers into a PacketResponse, whose accessors split the payload into delimited items and parse
 * them as text, hex, integers or floats. PacketItemBuilder456MK3 keeps items across packets so
 * that a reading whose items arrive in separate packets is still decoded. A batch download is
 * expected to run switchToBatchMode, then requestBatchList with repeated readBatchItem, then
 * readBatchHeader, then requestBatchReadings with repeated readReadingPacket. Every read polls the
 * end point until a timeout, so each call blocks its thread.
 */
package com.lanrelin.sdklib.comms.connections;

import android.os.SystemClock;

import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.DryFilmThicknessCommonBatch;
import com.lanrelin.sdklib.data.units.BaseUnit;
import com.lanrelin.sdklib.data.units.InchUnit;
import com.lanrelin.sdklib.data.units.MicronUnit;
import com.lanrelin.sdklib.data.units.MillimetreUnit;
import com.lanrelin.sdklib.data.units.ThouUnit;
import com.lanrelin.sdklib.file.DryFilmThicknessBatchFile;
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

/*
 * 
 * 		Class contains functions to communicate with Lanrelin 456/IIX.
 * All functions are high-level, byte handling is hidden in this class. Functions are forgiving
 * so they can tolerate some noise. All functions involving reading data from the 
 * gauge are blocking, so they should be put inside tasks.
 * 
 */
public class GaugeInterface456MK3 {	
	
	/// Response packet reader class ///
	
	private static class PacketResponse {
		// Packet control characters
		public static final byte SOH = 0x01;
		/**
		 * Each of these single bytes ends readPacket at once with an empty payload of the matching
		 * type, wherever it appears in the stream.
		 */
		public static final byte ACK = 0x06;
		public static final byte NAK = 0x15;
		public static final byte EOT = 0x14;
		public static final byte EOP = 0x17;
		/**
		 * Separates items inside a packet, both in packets sent by sendPacket and in received
		 * payloads split by getItemStrings and getItemBytes.
		 */
		public static final byte MDLM = 0x1C;
		public static final byte NA = 0x07;
		public static final byte EOS = 0x10;
		public static final byte EOC = 0x1B;
		
		public enum PacketType {
			DATA,
			COMPLETE,
			ACKNOWLEDGE,
			NO_ACKNOWLEDGE,
			NOT_APPLICABLE
		}
		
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
		 * Returns the index of the first delimiter at or after fromPos, or -1 when none remains;
		 * getItemStrings and getItemBytes use -1 to mean the current item runs to the end of the
		 * payload.
		 */
		public int getNextDelim(int fromPos) {
			for (int i=fromPos;i<mData.length;i++) {
				if (mData[i] == (byte)MDLM) {
					return i;
				}
			}
			return -1;
		}
		
		/**
		 * Splits the payload on every delimiter, so n delimiters always give n+1 strings. An empty
		 * payload gives one empty string, and a trailing delimiter gives a trailing empty item.
		 * For example, bytes 'A','B',delimiter,'C' give ["AB","C"].
		 */
		public ArrayList<String> getItemStrings() {
			ArrayList<String> items = new ArrayList<String>();
			
			int pos = 0;
			while (true) {
				String itemString = "";
				int newPos = getNextDelim(pos);
				if (newPos == -1) newPos = mData.length;
				
					byte[] itemByteArray = new byte[newPos - pos];
					for (int i=0;i<itemByteArray.length;i++) {
						itemByteArray[i] = mData[pos+i];
					}
					
					try {
						itemString = new String(itemByteArray, "US-ASCII");
					} catch (UnsupportedEncodingException e) {}
					
					items.add(itemString);
				
				// The loop ends only after the final item, the one with no delimiter after it, has
				// been added.
				if (newPos == mData.length) break;
				
				pos = newPos + 1;
			}
			
			return items;
		}
		
		/**
		 * Walks the items in the same way as getItemStrings and returns a copy of item itemNumber.
		 * If the payload has fewer items it returns an empty array, so the string and number
		 * accessors built on it see an empty string.
		 */
		public byte[] getItemBytes(int itemNumber) {
			int pos = 0;
			int itemCount = 0;
			while (true) {
				int newPos = getNextDelim(pos);
				if (newPos == -1) newPos = mData.length;
				
				if (itemCount == itemNumber) {
					byte[] itemByteArray = new byte[newPos - pos];
					for (int i=0;i<itemByteArray.length;i++) {
						itemByteArray[i] = mData[pos+i];
					}
					return itemByteArray;
				}
				
				if (newPos == mData.length) break;
				
				pos = newPos + 1;
				itemCount++;
			}
			
			return new byte[0];
		}
		
		public String getItemString(int itemNumber) {
			String str;
			
			try {
				str = new String(getItemBytes(itemNumber), "US-ASCII");
			} catch (UnsupportedEncodingException e) {
				return "";
			}

			return str;
		}
		
		public byte[] getDecodedBytes(int itemNumber) {
			return MiscUtil.getDecodedBytes(getItemString(itemNumber));
		}
		
		/**
		 * An empty or missing item makes Integer.parseInt throw NumberFormatException, which is
		 * not caught here.
		 */
		public int getItemInt32FromHex(int itemNumber) {
			return Integer.parseInt(getItemString(itemNumber), 16);
		}
		
		public long getItemUInt32FromHex(int itemNumber) {
			return MiscUtil.byteArrayToUnsignedInt(getDecodedBytes(itemNumber));
		}
		
		public int getItemInt32(int itemNumber) {
			return Integer.parseInt(getItemString(itemNumber));
		}
		
		/**
		 * The decoded bytes fill a 4-byte little-endian buffer from index 0. Fewer than four bytes
		 * leave the high bytes zero, and more than four make ByteBuffer.put throw
		 * BufferOverflowException.
		 */
		private double getFloat(int itemNumber) {
			byte[] bytes = getDecodedBytes(itemNumber);
			ByteBuffer buffer = ByteBuffer.allocate(Float.SIZE / Byte.SIZE);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.put(bytes);
			return buffer.getFloat(0);
		}
		
	}
	
	/// Live reading class ///

	public static class LiveReading {
		/**
		 * Holds one parsed live reading, filled in by readReading from the fixed-column text line
		 * the gauge sends.
		 */
		private double mValue;
		private BaseUnit mUnit;
		private String mSide;
		
		public double getValue() { return mValue; }
		public void setValue(double value) { mValue = value; }
		public BaseUnit getUnit() { return mUnit; }
		public void setUnit(BaseUnit unit) { mUnit = unit; }
		public String getSide() { return mSide; }
		public void setSide(String side) { mSide = side; }
	}
	
	/// 456/MKIII packet item processor class ///
	
	public static class PacketItemBuilder456MK3 {
		// Masks used to decode the hex time info
		private static final long TimeMaskYearTens = -268435456L;
		private static final long TimeMaskYearUnits = 251658240L;
		private static final long TimeMaskMonthTens = 8388608L;
		private static final long TimeMaskMonthUnits = 7864320L;
		private static final long TimeMaskDaysTens = 393216L;
		private static final long TimeMaskDaysUnits = 122880L;
		private static final long TimeMaskHoursTens = 6144L;
		private static final long TimeMaskHoursUnits = 1920L;
		private static final long TimeMaskMinsTens = 112L;
		private static final long TimeMaskMinsUnits = 15L;
		
		// Gauge item flags
		private static final int ITEM_FLASH_DATE = 0x80;
		/**
		 * Values of the first hex byte of a 10-character item, matched exactly by getReadingType
		 * before the general value test.
		 */
		private static final int ITEM_FLAG_CAL_0 = 0x81;
		private static final int ITEM_FLAG_CAL_1 = 0x82;
		private static final int ITEM_FLAG_SNA = 0x83;
		private static final int ITEM_FLAG_SNB = 0x84;
		
		// Gauge packet item types
		public static enum PacketGaugeItemTypes {
			VALUE,
			TIME_STAMP,
			CALIBRATION_SIDE_0,
			CALIBRATION_SIDE_1,
			PROBE_SERIAL_PART_0,
			PROBE_SERIAL_PART_1
		}
		
		public static enum PacketItemTypes {
			VALUE,
			CALIBRATION_SIDE_0,
			CALIBRATION_SIDE_1,
			PROBE_SERIAL
		}
		
		private PacketItemTypes mPacketItemType;
		
		/**
		 * The decoded state is kept between add calls and overwritten only when processItems
		 * completes an item of the matching kind.
		 */
		private boolean mCancelled;
		private double mValue;
		private int mSide;
		/**
		 * -1 means no batch reading has been stored yet; readReadingPacket sets it to the row
		 * returned by addReading.
		 */
		private int mLastReadingRow = -1;
		private String mProbeSerial = "";
		
		/**
		 * Holds items not yet completed. processItems clears it whenever it returns true, so time
		 * stamp and first serial items stay here until a later item completes.
		 */
		private ArrayList<String> mItems = new ArrayList<String>();
		
		// Static converter / helper functions
		
		public static Date decodeHexDate(long rawDate) {
			// Each field is tens*10 + units from the masked digits. For example, year bits 0x2 and
			// 0x4 give 24, which becomes 2024 because values below 50 get 2000 added and others
			// get 1900.
			long mTimeYear = ((rawDate & TimeMaskYearTens) >> 28) * 10 + ((rawDate & TimeMaskYearUnits) >> 24);
			long mTimeMonth = ((rawDate & TimeMaskMonthTens) >> 23) * 10 + ((rawDate & TimeMaskMonthUnits) >> 19);
			long mTimeDays = ((rawDate & TimeMaskDaysTens) >> 17) * 10 + ((rawDate & TimeMaskDaysUnits) >> 13);
			long mTimeHours = ((rawDate & TimeMaskHoursTens) >> 11) * 10 + ((rawDate & TimeMaskHoursUnits) >> 7);
			long mTimeMins = ((rawDate & TimeMaskMinsTens) >> 4) * 10 + (rawDate & TimeMaskMinsUnits);
			
			mTimeYear += (mTimeYear < 50) ? 2000 : 1900;
			
			Date dateTime;
			try {
				// The all-ones raw value returns the current time instead of a decoded date. Other
				// out-of-range fields are passed on to the lenient Date constructor, which rolls
				// them over instead of rejecting them.
				if (rawDate == 0xFFFFFFFFL) throw new IllegalArgumentException();
				
				dateTime = new Date((int)mTimeYear - 1900, (int)mTimeMonth - 1, (int)mTimeDays);
				dateTime.setHours((int)mTimeHours);
				dateTime.setMinutes((int)mTimeMins);
			} catch (IllegalArgumentException e) {
				dateTime = new Date();
			}
			
			return dateTime;
		}
		
		// Class functions
		
		public boolean add(String newItem) {
			// The new item is always appended before processing, and processItems classifies only
			// this newest item.
			mItems.add(newItem);
			
			return processItems();
		}
		
		/**
		 * Reads the four hex byte pairs after the two flag characters as a little-endian float.
		 * For example, item "0000002041" gives bytes 00 00 20 41, which is 0x41200000, or 10.0.
		 */
		private double getItemReading(int itemNumber) {
			byte[] tempBytes = new byte[4];
			
			for (int i=0;i<4;i++) {
				tempBytes[i] = (byte)Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemNumber), i*2+2, 2), 16);
			}
			
			ByteBuffer buffer = ByteBuffer.allocate(Float.SIZE / Byte.SIZE);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.put(tempBytes);
			return buffer.getFloat(0);
		}
		
		// Reading is side 0 if side flag is clear
		private byte getReadingSide(int itemNumber) {
			// Bit 0x20 of the flag byte selects side 1. Items that are not exactly 10 characters
			// always report side 1.
			if (mItems.get(itemNumber).length() == 10) {
				if((Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemNumber), 0, 2), 16) & 0x20) == 0x0) {
					return 0;
				} else {
					return 1;
				}
			}
			
			return 1;
		}
		
		/**
		 * The exact flag values are tested before the value test. Any 10-character item whose flag
		 * byte has bit 0x80 clear is a VALUE. Every other item, including one of any other length,
		 * throws, and that throw passes out through add.
		 */
		private PacketGaugeItemTypes getReadingType(int itemNumber) {
			if (mItems.get(itemNumber).length() == 10) {
				if (Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemNumber), 0, 2), 16) == ITEM_FLAG_CAL_0) {
					return PacketGaugeItemTypes.CALIBRATION_SIDE_0;
				}
			}
			
			if (mItems.get(itemNumber).length() == 10) {
				if (Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemNumber), 0, 2), 16) == ITEM_FLAG_CAL_1) {
					return PacketGaugeItemTypes.CALIBRATION_SIDE_1;
				}
			}
			
			if (mItems.get(itemNumber).length() == 10) {
				if (Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemNumber), 0, 2), 16) == ITEM_FLAG_SNA) {
					return PacketGaugeItemTypes.PROBE_SERIAL_PART_0;
				}
			}
			
			if (mItems.get(itemNumber).length() == 10) {
				if (Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemNumber), 0, 2), 16) == ITEM_FLAG_SNB) {
					return PacketGaugeItemTypes.PROBE_SERIAL_PART_1;
				}
			}
			
			if (mItems.get(itemNumber).length() == 10) {
				if (Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemNumber), 0, 2), 16) == ITEM_FLASH_DATE) {
					return PacketGaugeItemTypes.TIME_STAMP;
				}
			}
			
			if (mItems.get(itemNumber).length() == 10) {
				if ((Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemNumber), 0, 2), 16) & 0x80) == 0x0) {
					return PacketGaugeItemTypes.VALUE;
				}
			}
				
			
			throw new GaugeInterfaceException(String.format("getReadingType Unknown reading type %s", MiscUtil.safeSubString(mItems.get(itemNumber), 0, 2)));
		}
		
		
		// Get canceled state
		private boolean isItemCanceled(int itemNumber) {
			// Only 18-character items can report cancelled, and only when bit 0x40 of their flag
			// byte is clear; any other length gives false.
			if (mItems.get(itemNumber).length() == 18) {
				if ((Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemNumber), 0, 2), 16) & 0x40) == 0x0) {
					return true;
				}
			}
			return false;
		}
		
		// Process items assembled thus far. Return true if new reading available.
		private boolean processItems() {
			// TIME_STAMP and PROBE_SERIAL_PART_0 reach the default branch, so they return false
			// and stay in mItems without being cleared.
			if (mItems.size() <= 0) return false;
			
			switch(getReadingType(mItems.size() - 1)) {
				case VALUE:
					mValue = getItemReading(mItems.size() - 1);
					mCancelled = isItemCanceled(mItems.size() - 1);
					mSide = getReadingSide(mItems.size() - 1);
					mPacketItemType = PacketItemTypes.VALUE;
					mItems.clear();
					return true;
				
				case PROBE_SERIAL_PART_1:
					// The serial is built only when exactly one item, the first serial item,
					// precedes this one and holds the serial characters. Any other count, such
					// as one that includes a leftover time stamp, gives an empty serial.
					if (mItems.size() == 2 && mItems.get(0).length() >= 18) {
						mProbeSerial = "";
						// The serial takes two characters decoded from the hex pairs at offsets 14
						// and 16 of the first item, then the text from offset 10 of the second
						// item.
						mProbeSerial  += (char)Integer.parseInt(MiscUtil.safeSubString(mItems.get(0), 7+7, 2), 16);
						mProbeSerial  += (char)Integer.parseInt(MiscUtil.safeSubString(mItems.get(0), 8+8, 2), 16);
						mProbeSerial  += MiscUtil.safeSubString(mItems.get(1), 10, 5);
					} else {
						mProbeSerial  = "";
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
				default:
					break;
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
		
		public boolean isCancelled() { return mCancelled; }
		public void setCanceled(boolean canceled) { mCancelled = canceled; }
		
		public int getLastReadingRow() { return mLastReadingRow; }
		public void setLastReadingRow(int lastReadingRow) { mLastReadingRow = lastReadingRow; }
	}
	
	/**
	 * 
	 * Gauge build types
	 */
	
	public static enum BuildTypes456MK3 {
		BASIC,
		STANDARD,
		TOP,
	}
	
	// Mode switch characters
	private static final char SWITCH_TO_BATCH_MODE = (char)0x2A;
	private static final char SWITCH_TO_READING_MODE = (char)0x1B;
	
	// Commands
	private static final String COMMAND_REQUEST_BATCHES = "A";
	private static final String COMMAND_REQUEST_DETAILS = "B";
	private static final String COMMAND_REQUEST_READINGS = "C";
	
	/**
	 * All three are in milliseconds. readPacket fails after 10 s in total or after 1 s with no new
	 * byte, and switchToBatchMode polls for up to 3 s per attempt.
	 */
	private static final int TIMEOUT_IDLE = 1000;
	private static final int TIMEOUT_PACKET = 10000;
	private static final int TIMEOUT_POLL = 3000;
	
	/**
	 * Set up in the constructor with '.' as the decimal separator and a space as the grouping
	 * separator, so readReading parses numbers the same way under any device locale.
	 */
	private DecimalFormat mDf = new DecimalFormat();
	private DecimalFormatSymbols mDfSymbols = new DecimalFormatSymbols();
	
	/**
	 * Specifies the connection to be used for communication with the 456.
	 */
	private GaugeEndPoint mEndPoint;
	
	/**
	 * Constructor.
	 */
	public GaugeInterface456MK3(GaugeEndPoint endPoint) {
		mDfSymbols.setDecimalSeparator('.');
		mDfSymbols.setGroupingSeparator(' ');
		mDf.setDecimalFormatSymbols(mDfSymbols);
		
		mEndPoint = endPoint;
	}
	
	/*
	 *  	Low level packet reading and writing functions
	 */
	
	/**
	 * 
	 * Send bytes to Lanrelin 456/IIX. A single message string is constructed from all the 
	 * passed data and sent to the connected gauge. 
	 * 
	 * @throws IOException
	 */
	public void sendPacket(String... data) throws IOException {
		// Builds a frame of start byte, the arguments joined by the item delimiter, then end byte.
		// It is written in one call and flushed, so the gauge receives a whole command.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(PacketResponse.SOH);
		
		for(int i=0;i<data.length;i++) {
			if (i != 0) baos.write((byte)PacketResponse.MDLM);
			baos.write(data[i].getBytes("US-ASCII")); // Throws UnsupportedEncodingException, subclasses IOException
		}
		
		baos.write(PacketResponse.EOP);
		
		mEndPoint.write(baos.toByteArray());
		mEndPoint.flush();
	}
	
	/**
	 * 
	 * Send bytes to the 456. Returns if an acknowledge was received, or throws 
	 * GaugeInterfaceException on any other response.
	 */
	public void sendPacketAndWait(String... data) throws IOException {
		sendPacket(data);
		
		// Any reply other than a single acknowledge byte, including NAK or a data packet, throws.
		// readPacket throws on its own if no reply comes in time.
		if(readPacket().getType() == PacketResponse.PacketType.ACKNOWLEDGE) {
			return;
		}
		
		throw new GaugeInterfaceException("sendPacketAndWait invalid gauge response");
	}
	
	/**
	 * 
	 * Reads a memory packet from the 456. Returns packet, or throws 
	 * GaugeInterfaceException (which subclasses IOException).
	 * Unless timeout error occurs this always returns a new packet.
	 * @throws IOException
	 */
	private PacketResponse readPacket() throws IOException {
		long startTime = SystemClock.elapsedRealtime();
		long idleTime = SystemClock.elapsedRealtime();
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PacketResponse.PacketType type = PacketResponse.PacketType.NOT_APPLICABLE;
		boolean dataStarted = false;
		
		// The loop ends when either 10 s pass in total or 1 s passes since the last byte; each
		// received byte resets the idle clock.
		while(SystemClock.elapsedRealtime() - startTime < TIMEOUT_PACKET && 
			  SystemClock.elapsedRealtime() - idleTime < TIMEOUT_IDLE) {

			int response = -1;
			if (mEndPoint.available() > 0) {
				idleTime = SystemClock.elapsedRealtime();
				
				response = mEndPoint.read();
				
				byte rawByte = (byte)response;
				
				// Packet completion bit flags
				if (rawByte == PacketResponse.EOT) {
					// A control byte returns at once, even in the middle of a data packet, and any
					// bytes already collected are discarded.
					baos.reset();
					type = PacketResponse.PacketType.COMPLETE;
					
					return new PacketResponse(baos.toByteArray(), type);
				}
				if (rawByte == PacketResponse.ACK) {
					baos.reset();
					type = PacketResponse.PacketType.ACKNOWLEDGE;
					
					return new PacketResponse(baos.toByteArray(), type);
				}
				if (rawByte == PacketResponse.NAK) {
					baos.reset();
					type = PacketResponse.PacketType.NO_ACKNOWLEDGE;
					
					return new PacketResponse(baos.toByteArray(), type);
				}
				if (rawByte == PacketResponse.NA) {
					baos.reset();
					type = PacketResponse.PacketType.NOT_APPLICABLE;
					
					return new PacketResponse(baos.toByteArray(), type);
				}
				
				// Bytes before the first start byte are ignored, so noise before a packet is
				// skipped. A later start byte inside a packet is kept as data.
				if ((dataStarted == false) && (rawByte == PacketResponse.SOH)) {
					baos.reset();
					dataStarted = true;
					continue;
				}
				
				if (dataStarted && (rawByte == PacketResponse.EOP)) {
					type = PacketResponse.PacketType.DATA;
					
					return new PacketResponse(baos.toByteArray(), type);
				}
				
				if (dataStarted) {
					baos.write(rawByte);
				}
			} else {
				// The 1 ms sleep stops a busy spin while waiting. An interrupt leaves the loop,
				// and the method then reports it as a timeout.
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		
		throw new GaugeInterfaceException("readPacket timeout");
	}
	
	// Read until line terminator or timeout. Will throw GaugeInterfaceException on timeout.
	// Returns string read up to terminator with all carriage returns/line feeds removed.
	public String readln(int timeout) throws IOException {
		// Returns on the first line feed with carriage returns dropped, so "12.5\r\n" gives
		// "12.5". Each byte becomes text through the platform default charset, and a line with no
		// feed before the timeout throws.
		String packetData = "";
		
		long startTime = SystemClock.elapsedRealtime();
		
		byte[] rxByte = new byte[1];

		while(SystemClock.elapsedRealtime() - startTime < timeout) {
			if (mEndPoint.available() > 0) { // Data available
				mEndPoint.read(rxByte);
				
				char char8 = (char)rxByte[0];
				
				if (char8 == '\n') {
					return packetData;
				}
				
				if (char8 != '\r') {
					packetData += new String(rxByte);
				}
			} else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		
		throw new GaugeInterfaceException("readln timeout");
	}
	
	// Check if data is waiting for us to download until timeout, or return if data is available immediately
	public boolean waitForData(int timeout) throws IOException {
		long startTime = SystemClock.elapsedRealtime();

		while(SystemClock.elapsedRealtime() - startTime < timeout) {
			if (mEndPoint.available() > 0) { // Data available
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
	 * 
	 * Reads and discards any incoming characters
	 * @throws IOException
	 */
	private void flushInput() throws IOException {
		// Drains only bytes the end point reports as available. The 1 ms pause between reads gives
		// bytes still arriving a chance to be drained too.
		while(mEndPoint.available() > 0) {
			if (mEndPoint.read() != -1) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					break;
				}
			} else {
				break;
			}
		}
	}
	
	
	/*
	 * 		Gauge File / Reading Transfer Helpers
	 */

	
	/**
	 * 
	 * Send command to the 456 to ask it to switch to batch mode, and wait for gauge to reply. 
	 * Returns a GaugeConnectionDetails  object, or throws GaugeInterfaceException on error.
	 * @throws IOException 
	 */
	public GaugeConnectionDetails switchToBatchMode() throws IOException {
		// Stale input is cleared first, so the first packet read afterwards is taken as the
		// gauge's reply to the mode switch.
		GaugeConnectionDetails details = new GaugeConnectionDetails();
		
		flushInput();
		
		String gaugeID = "";
		// There are two attempts. Each resends the switch byte every 500 ms for up to 3 s, then
		// runs switchToReadingMode to reset the gauge before trying again or giving up.
		for (int i=0;i<2;i++) {
			long startTime = SystemClock.elapsedRealtime();
			
			while (SystemClock.elapsedRealtime() - startTime < TIMEOUT_POLL) {
				mEndPoint.write((byte)SWITCH_TO_BATCH_MODE);
				
				if (waitForData(500)) {
					// Item 5 of the first reply is taken as the gauge ID. A reply that is not a
					// complete packet makes readPacket throw, and that exception leaves this
					// method.
					gaugeID = readPacket().getItemString(5);
					
					details.setGaugeId(gaugeID);
					details.setSupportsBatching(true);
					details.setSupportsLive(true);
					
					return details;
				}
			}
			
			switchToReadingMode();
		}
		
		throw new GaugeInterfaceException("switchToBatchMode no response from gauge");
	}
	
	/**
	 * 
	 * Disconnect this device from the 456. Sends reading mode commands to the 456 which 
	 * clears out any remaining RS232 mode remaining.
	 * @throws IOException 
	 */
	public void switchToReadingMode() throws IOException {
		// The end byte and then the reading-mode byte are sent with 500 ms pauses around them. An
		// interrupt returns at once and skips the remaining steps, including the final input
		// flush.
		try {Thread.sleep(500);} catch (InterruptedException e) { return; }
		mEndPoint.write(PacketResponse.EOS);
		mEndPoint.flush();
		try {Thread.sleep(500);} catch (InterruptedException e) { return; }
		mEndPoint.write((byte)SWITCH_TO_READING_MODE);
		mEndPoint.flush();
		try {Thread.sleep(500);} catch (InterruptedException e) { return; }
		
		flushInput();
	}
	
	/**
	 * 
	 * Request a list of batch items from the gauge.
	 * 
	 */
	public void requestBatchList() {
		try {
			sendPacketAndWait(COMMAND_REQUEST_BATCHES);
		} catch (IOException e) {
			throw new GaugeInterfaceException("requestBatchList IO error");
		}
	}
	
	/**
	 * 
	 * Read in a live reading.
	 * 
	 */
	public boolean readReading(int timeout, LiveReading reading) throws IOException {
		// Returns false without blocking when nothing is waiting, so a caller can poll this often.
		if (mEndPoint.available() == 0) {return false;}
		
		String fullString;
		
		try {
			fullString = readln(timeout);
		} catch (GaugeInterfaceException e) {
			return false;
		}
		
		// The reply byte is sent after every complete line, even when that line then fails to
		// parse.
		mEndPoint.write('O'); 
		
		BaseUnit units;

		// The line uses fixed columns: value in 0-7, unit in 9-12 and side in 14-15. Units are
		// upper-cased, so "um" is accepted, and both MIL and THOU map to ThouUnit; any other unit
		// returns false.
		String unitString = MiscUtil.safeSubString(fullString, 9, 4).toString().trim().toUpperCase();
		
		if (unitString.compareTo("UM") == 0) {
			units = new MicronUnit();
		} else if (unitString.compareTo("MM") == 0) {
			units = new MillimetreUnit();
		} else if (unitString.compareTo("MIL") == 0) {
			units = new ThouUnit();
		} else if (unitString.compareTo("THOU") == 0) {
			units = new ThouUnit();
		} else if (unitString.compareTo("INCH") == 0) {
			units = new InchUnit();
		} else {
			return false;
		}
		
		double value;
		
		try {
			// Parsing uses mDf, so "   12.50" gives 12.5 under any device locale.
			value = mDf.parse(MiscUtil.safeSubString(fullString, 0, 8).toLowerCase().trim()).doubleValue();
		}
		catch (NumberFormatException e) {
			return false;
		} catch (ParseException e) {
			return false;
		}
		
		reading.setValue(value);
		reading.setUnit(units);
		reading.setSide(MiscUtil.safeSubString(fullString, 14, 2).toString().trim());
		
		return true;
	}
	
	/*
	 * 		Gauge Batch Transfer Functions
	 */


	/**
	 * 
	 * Read an individual item from the batch list
	 * 
	 * @param batch
	 * @return
	 * @throws IOException, GaugeInterfaceException
	 * 
	 */
	public boolean readBatchItem(GaugeConnectionBatch batch) throws IOException {
		// Item 0 of a data packet is the batch name and item 1 is its slot in hex. Any other
		// packet type, such as end of transfer, returns false, and the caller uses that to stop
		// listing. An acknowledge is written either way so the gauge moves on.
		PacketResponse batchItem = readPacket();
		
		if (batchItem.getType() == PacketResponse.PacketType.DATA) {
			batch.setName(batchItem.getItemString(0).trim());
			batch.setFileType(new DryFilmThicknessBatchFile(""));
			batch.setSlot(batchItem.getItemInt32FromHex(1));
			
			mEndPoint.write(PacketResponse.ACK);
			
			return true;
		} else {
			mEndPoint.write(PacketResponse.ACK);
			return false;
		}
	}
	

	/**
	 * 
	 * Read in the header information from the gauge
	 * 
	 * @param slot
	 * @param batch
	 * @throws IOException
	 */
	public void readBatchHeader(int slot, DryFilmThicknessCommonBatch batch) throws IOException {
		
		// The slot is sent as decimal text with the details command, and the gauge must
		// acknowledge before its header packet is read.
		sendPacketAndWait(COMMAND_REQUEST_DETAILS, Integer.toString(slot));
			
		PacketResponse header = readPacket();
		
		batch.setHasDateTime(false);
		// Item 1 holds the packed creation time that decodeHexDate unpacks.
		batch.setCreatedDate(PacketItemBuilder456MK3.decodeHexDate(header.getItemUInt32FromHex(1)));
			
		String parsedBatchSerial;
		String batchSerial = header.getItemString(2);
		// A 10-character serial gets a dash inserted at index 7, but only its first 7 characters
		// are kept. For example, "ABCDEFG123" becomes "ABCDEFG-123", giving probe ID "ABCDEFG".
		if (batchSerial.length() == 10) {
			StringBuffer batchSerialBuffer = new StringBuffer(batchSerial);
			batchSerialBuffer.insert(7, "-");
			parsedBatchSerial = batchSerialBuffer.toString();
		} else {
			parsedBatchSerial = batchSerial;
		}
		batch.setProbeId(MiscUtil.safeSubString(parsedBatchSerial, 0, 7));
		
		batch.setProbeType(header.getItemString(3));
			
		batch.setSideType(0, header.getItemString(4).trim());
		batch.setSideType(1, header.getItemString(5).trim());
			
		// Bit 0 of item 12 turns on both the high and low limits on side 0 together. Items 10 and
		// 11 hold their float values.
		batch.setLimitEnabled(0, Batch.BatchLimitTypes.HIGH_LIMIT, (header.getItemInt32(12) & 0x01) == 1);
		batch.setLimitEnabled(0, Batch.BatchLimitTypes.LOW_LIMIT, (header.getItemInt32(12) & 0x01) == 1);
			
		batch.setLimitValue(0, Batch.BatchLimitTypes.HIGH_LIMIT, header.getFloat(10));
		batch.setLimitValue(0, Batch.BatchLimitTypes.LOW_LIMIT, header.getFloat(11));
		
		mEndPoint.write(PacketResponse.ACK);
	}
	
	/**
	 * 
	 * Readings request
	 * @param slot
	 * @throws IOException 
	 */
	public void requestBatchReadings(int slot) throws IOException {
		
		// Must be followed by repeated readReadingPacket calls until one returns false.
		sendPacketAndWait(COMMAND_REQUEST_READINGS, Integer.toString(slot));

	}
	
	/**
	 * Read in a reading item from the batch. The in byte buffer can be synchronised with the packet
	 * size because we're guaranteed to see a whole packet or nothing
	 * 
	 * @param readingPacket
	 * @param batch
	 * @return
	 * @throws IOException
	 * @throws GaugeInterfaceException
	 * 
	 */
	public boolean readReadingPacket(PacketItemBuilder456MK3 readingPacket, DryFilmThicknessCommonBatch batch) throws IOException {
		// The caller must pass the same builder on every call, because items left over from one
		// packet are completed by items in the next.
		PacketResponse response = readPacket();
		
		if (response.getType() == PacketResponse.PacketType.DATA) {
			for (String item : response.getItemStrings()) {
				if (readingPacket.add(item)) {
					
					switch (readingPacket.getPacketItemType()) {
						case VALUE:
							// Only column 0 is filled with the reading; the other columns stay 0.
							// Cancelled readings are still stored, flagged as excluded by the
							// gauge, and the side index chooses the batch's side type.
							double[] allValues = new double[batch.getColumnCount()];
							allValues[0] = readingPacket.getValue();
							
							int readingFlags = (!readingPacket.isCancelled()) ? NativeReading.READING_MASK_INCLUDED : NativeReading.READING_MASK_GAUGE_EXCLUDED;
							
							int resultRow = batch.addReading(null, allValues, readingFlags, batch.getSideType(readingPacket.getSide()), null);
							
							readingPacket.setLastReadingRow(resultRow);
							
							break;
						// Calibration and serial items are taken from the builder here but change
						// nothing in the batch.
						case CALIBRATION_SIDE_0:
							if (readingPacket.getLastReadingRow() == -1) break;
							
							break;
						case CALIBRATION_SIDE_1:
							if (readingPacket.getLastReadingRow() == -1) break;
							
							break;
						case PROBE_SERIAL:
							break;
						default:
							break;
					}
					
				}
			}
			
			// Every packet is acknowledged, whether it was data or not. Only a data packet returns
			// true, so a caller loop stops at the first non-data packet.
			mEndPoint.write(PacketResponse.ACK);
			
			return true;
		}
			
		mEndPoint.write(PacketResponse.ACK);
		
		return false;
	}
	
}
