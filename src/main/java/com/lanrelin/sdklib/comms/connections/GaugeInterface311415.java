/*
 * Talks to a thickness gauge over a GaugeEndPoint byte stream using two protocols: framed packets
 * (SOH, items separated by MDLM, EOP, plus single-byte ACK/NAK/EOT/NA replies) and plain text
 * lines ending in '\n'. All reads poll available() in sleep loops against
 * SystemClock.elapsedRealtime() deadlines and end in an unchecked GaugeInterfaceException on
 * timeout. switchToBatchMode must run first on a connection: it clears stale input, sends '*'
 * until the gauge answers, then requests setting 4 to fill the gauge id. readReading parses live
 * text lines into a caller-supplied LiveReading. PacketItemBuilder311415 separately decodes
 * 18-character hex batch items, accumulating them until a complete record is recognised.
 */
package com.lanrelin.sdklib.comms.connections;

import android.os.SystemClock;

import com.lanrelin.sdklib.data.units.BaseUnit;
import com.lanrelin.sdklib.data.units.InchUnit;
import com.lanrelin.sdklib.data.units.MicronUnit;
import com.lanrelin.sdklib.data.units.MillimetreUnit;
import com.lanrelin.sdklib.data.units.ThouUnit;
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

public class GaugeInterface311415 {
	/**
	 * Timeouts are in milliseconds, matching elapsedRealtime(): POLL bounds each '*' retry round,
	 * IDLE the gap between bytes of a packet, PACKET a whole packet read.
	 */
	private static final int TIMEOUT_POLL = 3000;
	private static final int TIMEOUT_IDLE = 1000;
	private static final int TIMEOUT_PACKET = 10000;
	/**
	 * readSetting sends this command as item 0 and the setting number as item 1; setting 4
	 * supplies the gauge id in switchToBatchMode.
	 */
	private static final String COMMAND_REQUEST_SETTING = "U";
	private static final int SETTING_SERIAL_NUMBER = 4;
	private GaugeEndPoint mEndPoint;
	/**
	 * Shared by every readReading call; its symbols are set in the constructor so the parse does
	 * not depend on the device locale.
	 */
	private DecimalFormat mDf = new DecimalFormat();
	private DecimalFormatSymbols mDfSymbols = new DecimalFormatSymbols();	
	
	/**
	 * Filled in place by readReading, which sets all four fields only when it returns true.
	 */
	public static class LiveReading {
		private double mValue;
		private BaseUnit mUnit;
		private String mSide;
		private LiveReadingTypes311415 mReadingType;
		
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

		public LiveReadingTypes311415 getReadingType() {
			return mReadingType;
		}

		public void setReadingType(LiveReadingTypes311415 readingType) {
			mReadingType = readingType;
		}
	}	
    
	/**
	 * Chosen in readReading from the character at index 19 of a live line; Normal when that
	 * character is absent or unrecognised.
	 */
	public enum LiveReadingTypes311415 {
		Normal,
		ScanLive,
		ScanMaximum,
		ScanMinimum,
		ScanMean,
	}
	
    /**
     * One reply from readPacket: for DATA, the bytes between SOH and EOP with both framing bytes
     * dropped; for every other type, an empty array.
     */
    private static class PacketResponse {
       	public enum PacketType {
    		DATA,
    		COMPLETE,
    		ACKNOWLEDGE,
    		NO_ACKNOWLEDGE,
    		NOT_APPLICABLE,
    	}
    	
    	/**
    	 * SOH and EOP frame a packet and MDLM separates its items; ACK, NAK, EOT and NA arrive as
    	 * lone bytes.
    	 */
    	public final static byte SOH = 0x01;
    	public final static byte EOP = 0x17;
    	public final static byte EOT = 0x14;
    	public final static byte ACK = 0x06;
    	public final static byte NAK = 0x15;
    	public final static byte NA = 0x07;
    	public final static byte EOS = 0x10;
    	public final static byte EOC = 0x1b;
    	public final static byte MDLM = 0x1c;

    	private byte[] mData; 
    	private PacketType mType;    	

		public PacketResponse(byte[] data, PacketType type) {
			this.mData = data;
			this.mType = type;
		}		

		public PacketType getType() {
			return mType;
		}

		// Get the next delimiter
		public int getNextDelim(int index) {
			// Linear scan from index onward; -1 means no further MDLM, so the caller treats the
			// end of the data as the item's end.
			int result = -1;  
			for(int current = index; current < mData.length; current++) {
				if(mData[current] == MDLM) {
					result = current;
					break;
				}
			}

			return result;
		}
		
		// Get bytes for item from packet data
		public byte[] getItemBytes(int index) {
			// Items are numbered from 0 by position between MDLM bytes. For data 'U',MDLM,'4':
			// item 0 is "U", item 1 is "4", and item 2 falls through to the empty array.
			int currentItem = 0;
			int currentPos = 0, nextDelim, itemEnd, currentWriteItem;
									
			// Loop through the data looking for the items
			while(true) {
				// Try and find the next delim in the data
				nextDelim = getNextDelim(currentPos);
				
				// If the next delim is not found then the data length becomes the 
				// next split point.
				itemEnd = nextDelim;
				// Two adjacent MDLM bytes, or a trailing one, produce a zero-length item rather
				// than being skipped.
				if(nextDelim == -1) 
					itemEnd = mData.length; 
				
				// If its the items we are looking for then populate and return
				// a byte array for it.
				if(currentItem == index) {					
					byte[] result = new byte[itemEnd - currentPos];
					
					for(currentWriteItem = 0; currentWriteItem < result.length; currentWriteItem++)
						result[currentWriteItem] = mData[currentPos + currentWriteItem];

					return result;
				}
								
				// Move on to the next item
				if(nextDelim == -1)
					break;
				
				// Skip past the delimiter so the next scan does not find the same MDLM again.
				currentPos = nextDelim + 1;
								
				currentItem++;					
			}

			// If we get here then we didnt find the item
			return new byte[0];
		}

		// Get the data of an item as a string
		public String getItemString(int index) {
			try {
				// US-ASCII is always supported by the JVM, so the empty-string fallback is not
				// expected to be hit in practice.
				return new String(getItemBytes(index), "US-ASCII");
			} catch(UnsupportedEncodingException ueEncoding) {
				return "";
			}
		}
    }   
    
    /**
     * Fed one hex item string at a time through add(); the getters describe the record most
     * recently recognised. Each item is 18 hex characters: a flag byte, a 4-byte little-endian
     * time word, and a 4-byte little-endian float.
     */
    public static class PacketItemBuilder311415 {
    	public enum PacketItemTypes {
    		VALUE,
    		CALIBRATION_SIDE_0,
    		CALIBRATION_SIDE_1,
    		PROBE_SERIAL,
    		SCAN_MODE_MINIMUM,
    		SCAN_MODE_MAXIMUM,    		
    	}
    	
    	public enum BatchTypes {
    		NORMAL,     		
    		COUNTED_AVERAGE, 
    		IMO_PSPC,     		    		
    	}

    	public enum PacketGaugeItemTypes {
    		VALUE,
    		TIME_STAMP,
    		CALIBRATION_SIDE_0,
    		CALIBRATION_SIDE_1,
    		PROBE_SERIAL_PART_0,
    		PROBE_SERIAL_PART_1,
    		SCAN_MODE_MINIMUM,
    		SCAN_MODE_MAXIMUM,    		
    	}
    	
    	/**
    	 * Flag bytes with exact meanings; getReadingType tests these before the bitmask tests,
    	 * which they would otherwise also match.
    	 */
    	private static final int ITEM_FLASH_DATE = 0x80;
    	private static final int ITEM_FLAG_CAL_0 = 0x81;
    	private static final int ITEM_FLAG_CAL_1 = 0x82;
    	private static final int ITEM_FLAG_SNA = 0x83;
    	private static final int ITEM_FLAG_SNB = 0x84;  
    	/**
    	 * Offset in seconds added to a gauge time so the result counts seconds from the Java
    	 * epoch.
    	 */
    	private static final long MK4DateDelta = 1262304000;    	
    	
    	private double mValue;
    	private Date mTimeStamp;
    	private int mSide;
    	private PacketItemTypes mPacketItemType;
    	private String mProbeSerial;
    	private ArrayList<String> mItems;
    	private boolean mCancelled;
    	private int mLastReadingRow;
    	
    	public static Date gaugeDateTimeToJavaDateTime(long gaugeDateTime) {
    		// A gauge time of 0 becomes 1262304000 s, or 1262304000000 ms, after the Java epoch;
    		// the multiply happens in long arithmetic, so it does not overflow int.
    		return new Date((gaugeDateTime + MK4DateDelta) * 1000);
    	}
    	
    	public PacketItemBuilder311415() {
    		// Starts the serial empty, so getProbeSerial never returns null before a serial record
    		// arrives.
    		mLastReadingRow = -1;
    		mProbeSerial = "";
    		mItems = new ArrayList<String>();
    	}    	
    	
    	// Add an item and process the item list
    	public boolean add(String item) {
    		// Returns true when this item completes a record; VALUE, serial and calibration
    		// records clear the list, while scan items stay in it.
    		mItems.add(item);
    		return processItems();
    	}
    	

    	// Gets the item date
		private Date getItemDate(int itemPos) {
    		// Reads the 8 hex characters after the flag byte as a little-endian word of gauge
    		// seconds.
    		return gaugeDateTimeToJavaDateTime(getLongWord(MiscUtil.safeSubString(mItems.get(itemPos), 2, 8)));
    	}    	   	
    	
    	// Get the value of an item
    	private double getItemReading(int itemPos) {
    		byte[] byteData = new byte[4];
    		double result = 0;
    		
    		// Bytes come from hex offsets 10, 12, 14 and 16; values above 7F wrap to negative
    		// bytes, which keeps the bit pattern intact.
    		for(int i = 0; i < 4; i++)
    			byteData[i] = (byte)Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemPos), 10 + (i * 2), 2), 16); 
    		
			ByteBuffer buff = ByteBuffer.allocate(Float.SIZE/8);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(byteData);
			// The buffer is little-endian, so the first hex pair is the lowest byte of the IEEE
			// float. Example: "0000803F" gives bytes 00 00 80 3F and the value 1.0.
			result = buff.getFloat(0);
			    		 		
    		return result;
    	}
    	
    	// Turn an array of bytes into a long
    	private long unsignedIntToLong(byte[] bytes) {
    		long result = 0;

    		for(int i = 0; i < bytes.length; i++) {
    			// Shift then OR each byte masked to 0..255, big-endian; [00,00,00,10] gives 16.
    			// Four bytes never exceed 32 bits, so the long result is never negative.
    			result <<= 8;
    			result |= (bytes[i] & 0xFF);
    		}
    		
    		return result;
    	}
    	
    	// Get a long word
    	private long getLongWord(String item) {	
    		byte[] byteData = new byte[4];

    		for(int i = 0; i < 4; i++) 
    			byteData[3 - i] = (byte)Integer.parseInt(MiscUtil.safeSubString(item, (i * 2), 2), 16);

    		return unsignedIntToLong(byteData);    		
    	}
    	
    	// Test the side bit of an item
    	private byte getReadingSide(int itemIndex) {
    		// Side is 0 only for an 18-character item with flag bit 0x20 clear; any other length
    		// reports side 1.
    		if((mItems.get(itemIndex).length() == 18) && ((Integer.parseInt(MiscUtil.safeSubString(mItems.get(itemIndex), 0, 2), 16) & 0x20) == 0))
    			return (byte)0;
			
    		return (byte)1;
    	}
    	
    	// Get the type of the item
    	private PacketGaugeItemTypes getReadingType(int item) {
    		// Order matters: the exact flags 0x80 to 0x84 all have bit 0x80 set and are caught
    		// here before the mask tests below. Every test requires exactly 18 characters; a
    		// non-hex flag makes parseInt throw NumberFormatException.
    		if((mItems.get(item).length() == 18) && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(item), 0, 2), 16) == ITEM_FLAG_CAL_0))
    			return PacketGaugeItemTypes.CALIBRATION_SIDE_0;
    		
    		if((mItems.get(item).length() == 18) && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(item), 0, 2), 16) == ITEM_FLAG_CAL_1))
    			return PacketGaugeItemTypes.CALIBRATION_SIDE_1;
 
    		if((mItems.get(item).length() == 18) && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(item), 0, 2), 16) == ITEM_FLAG_SNA))
    			return PacketGaugeItemTypes.PROBE_SERIAL_PART_0;

    		if((mItems.get(item).length() == 18) && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(item), 0, 2), 16) == ITEM_FLAG_SNB))
    			return PacketGaugeItemTypes.PROBE_SERIAL_PART_1;   
    		
    		if((mItems.get(item).length() == 18) && (Integer.parseInt(MiscUtil.safeSubString(mItems.get(item), 0, 2), 16) == ITEM_FLASH_DATE))
    			return PacketGaugeItemTypes.TIME_STAMP;   
    		
    		if((mItems.get(item).length() == 18) && ((Integer.parseInt(MiscUtil.safeSubString(mItems.get(item), 0, 2), 16) & 0x80) == 0))
    			return PacketGaugeItemTypes.VALUE;  
    		
    		// A flag with both 0x85 and 0x86 bits set, such as 0x87, satisfies both masks and
    		// resolves to SCAN_MODE_MINIMUM because that test comes first.
    		if((mItems.get(item).length() == 18) && ((Integer.parseInt(MiscUtil.safeSubString(mItems.get(item), 0, 2), 16) & 0x85) == 0x85))
    			return PacketGaugeItemTypes.SCAN_MODE_MINIMUM;    
    		
    		if((mItems.get(item).length() == 18) && ((Integer.parseInt(MiscUtil.safeSubString(mItems.get(item), 0, 2), 16) & 0x86) == 0x86)) 
    			return PacketGaugeItemTypes.SCAN_MODE_MAXIMUM;
    		
        	// Unchecked, so it propagates out of add() and processItems() even though neither
        	// declares it.
        	throw new GaugeInterfaceException(String.format("getReadingType Unknown reading type %s", MiscUtil.safeSubString(mItems.get(item), 0, 2)));
    	}
    	
    	// Test if the reading at the specified item is canceled
    	private boolean isItemCanceled(int item) {
    		// Cancelled means bit 0x40 is clear, so a VALUE flag of 0x40 is a live reading and
    		// 0x00 a cancelled one.
    		if((mItems.get(item).length() == 18) && ((Integer.parseInt(MiscUtil.safeSubString(mItems.get(item), 0, 2), 16) & 0x40) == 0))
    			return true; 
    		
    		return false;
    	}
    	
    	// Process the items in the item array
    	private boolean processItems() {
    		if(mItems.size() > 0) {
    			// Only the newest item is classified; earlier items in the list are consulted only
    			// by the PROBE_SERIAL_PART_1 case.
    			switch(getReadingType(mItems.size() - 1)) {    			
    				// Scan min/max items are not cleared, so they stay in the list and change its
    				// size for a later serial record.
    				case SCAN_MODE_MINIMUM:
    					mValue = getItemReading(mItems.size() - 1);
    					mPacketItemType = PacketItemTypes.SCAN_MODE_MINIMUM;
    					
    					return true;    		    					
    				case SCAN_MODE_MAXIMUM:
    					mValue = getItemReading(mItems.size() - 1);
    					mPacketItemType = PacketItemTypes.SCAN_MODE_MAXIMUM;
    					
    					return true;    	    					
    				case VALUE:
    					mTimeStamp = getItemDate(mItems.size() - 1);
    					mValue = getItemReading(mItems.size() - 1);
    					mCancelled = isItemCanceled(mItems.size() - 1);
    					mSide = getReadingSide(mItems.size() - 1);
    					mPacketItemType = PacketItemTypes.VALUE;
    					// Clearing here starts the next record fresh; the timestamp, value, cancel
    					// flag and side all come from this one item.
    					mItems.clear();
    					
    					return true;
    				case PROBE_SERIAL_PART_1:    	
    					// A serial needs exactly part 0 then part 1. Any other count, such as a
    					// leftover scan item, yields an empty serial.
    					if(mItems.size() == 2) {
    						char firstSerialLetter = (char)Integer.parseInt(MiscUtil.safeSubString(mItems.get(0), 14, 2), 16);
    						char secondSerialLetter = (char)Integer.parseInt(MiscUtil.safeSubString(mItems.get(0), 16, 2), 16);
    						
    		    			// The serial is two characters decoded from hex at offsets 14 and 16
    		    			// of part 0, followed by 5 raw characters of part 1 from offset 10.
    		    			// Example: "41" and "42" with "12345" gives "AB12345".
    		    			mProbeSerial = Character.toString(firstSerialLetter) + Character.toString(secondSerialLetter) + MiscUtil.safeSubString(mItems.get(1), 10, 5);
    					}
    					else {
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
    			}    				
    		}
    		
    		// TIME_STAMP and PROBE_SERIAL_PART_0 have no case, so they land here and stay in the
    		// list awaiting a following item.
    		return false;
    	}

		public double getValue() {
			return mValue;
		}

		public void setValue(double value) {
			this.mValue = value;
		}

		public Date getTimeStamp() {
			return mTimeStamp;
		}

		public void setTimeStamp(Date timeStamp) {
			this.mTimeStamp = timeStamp;
		}

		public int getSide() {
			return mSide;
		}

		public void setSide(int side) {
			this.mSide = side;
		}

		public String getProbeSerial() {
			return mProbeSerial;
		}

		public void setProbeSerial(String probeSerial) {
			this.mProbeSerial = probeSerial;
		}

		public PacketItemTypes getPacketItemType() {
			return mPacketItemType;
		}

		public void setPacketItemType(PacketItemTypes packetItemType) {
			this.mPacketItemType = packetItemType;
		}

		public boolean isCancelled() {
			return mCancelled;
		}

		public void setCanceled(boolean mCancelled) {
			this.mCancelled = mCancelled;
		}

		public int getLastReadingRow() {
			return mLastReadingRow;
		}

		public void setLastReadingRow(int mLastReadingRow) {
			this.mLastReadingRow = mLastReadingRow;
		}
    }  

	public GaugeInterface311415(GaugeEndPoint endPoint) {
		// Fixes '.' as the decimal point and a space as the grouping separator regardless of the
		// default locale these symbols were built from.
		mDfSymbols.setDecimalSeparator('.');
		mDfSymbols.setGroupingSeparator(' ');		
		mDf.setDecimalFormatSymbols(mDfSymbols);		
				
		mEndPoint = endPoint;
	}
	
	public void sendPacket(String...items) throws IOException {
		// Write the start of the header
		ByteArrayOutputStream packetData = new ByteArrayOutputStream();
		// A packet is SOH, the items joined by MDLM, then EOP. With no items it is just SOH EOP;
		// characters outside ASCII are encoded by getBytes as '?'.
		packetData.write(PacketResponse.SOH);
		
		// Write the items
		for(int i = 0; i < items.length; i++) {
			// The separator goes before every item but the first, so there is never a leading or
			// trailing MDLM.
			if(i != 0)
				packetData.write(PacketResponse.MDLM);
			
			packetData.write(items[i].getBytes("US-ASCII"));
		}
		
		// Write the end packet character
		packetData.write(PacketResponse.EOP);
		
		// Finally send the data
		mEndPoint.write(packetData.toByteArray());
		// Flushing pushes out any buffering in the endpoint before the caller starts waiting for a
		// reply.
		mEndPoint.flush();		
	}
	
	
	public void sendPacketAndWait(String...items) throws IOException {
		// Send the packet
		sendPacket(items);
		
		// Wait for an acknowledge
		PacketResponse pr = readPacket();
		
		// Any reply other than a lone ACK, including NAK, EOT or a DATA packet, is a failure; a
		// read timeout throws from readPacket instead.
		if(pr.getType() != PacketResponse.PacketType.ACKNOWLEDGE)
			throw new GaugeInterfaceException("sendPacketAndWait invalid gauge response");		
	}
	
	private PacketResponse readPacket() throws IOException  {
		boolean inPacket = false;
		// Both clocks start now, so the 1 s idle limit also applies before the first byte arrives.
		long packetStartTime = SystemClock.elapsedRealtime();
		long lastByteReceivedTime = SystemClock.elapsedRealtime();
		ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
		
		// Loop until we hit the packet timeout or idle timeout
		while(((SystemClock.elapsedRealtime() - packetStartTime) < TIMEOUT_PACKET) && ((SystemClock.elapsedRealtime() - lastByteReceivedTime) < TIMEOUT_IDLE)) {
			// If data is available attempt to read it
			if(mEndPoint.available() > 0) {
				lastByteReceivedTime = SystemClock.elapsedRealtime();

				byte currentCharacter = (byte)mEndPoint.read();
				
				// The lone-byte replies are tested before packet state, so one of these bytes ends
				// the read even mid-packet and discards the partial data.
				if(currentCharacter == PacketResponse.EOT) {
					dataBuffer.reset();
					
					return new PacketResponse(dataBuffer.toByteArray(), PacketResponse.PacketType.COMPLETE);
				}					
				
				if(currentCharacter == PacketResponse.ACK) {
					dataBuffer.reset();
					
					return new PacketResponse(dataBuffer.toByteArray(), PacketResponse.PacketType.ACKNOWLEDGE);
				}					
				
				if(currentCharacter == PacketResponse.NAK) {
					dataBuffer.reset();
					
					return new PacketResponse(dataBuffer.toByteArray(), PacketResponse.PacketType.NO_ACKNOWLEDGE);
				}

				if(currentCharacter == PacketResponse.NA) {
					dataBuffer.reset();
					
					return new PacketResponse(dataBuffer.toByteArray(), PacketResponse.PacketType.NOT_APPLICABLE);
				}					
								
				// Bytes before SOH are discarded. An SOH arriving inside a packet fails this test
				// and is stored as data.
				if(!inPacket && (currentCharacter == PacketResponse.SOH)) {
					dataBuffer.reset();
					inPacket = true;
				}
				else 
					// If we are in a packet then add the character to the output buffer
					if(inPacket) {
						// EOP ends the packet without being stored, so mData holds only the items
						// and their MDLM separators.
						if(currentCharacter == PacketResponse.EOP) {
							return new PacketResponse(dataBuffer.toByteArray(), PacketResponse.PacketType.DATA);							
						}
						else {
							dataBuffer.write(currentCharacter);						
						}
					}
			}
			else {
				// Sleep for a while if no data is available
				try {
					Thread.sleep(1);
				} catch(InterruptedException iException) {
					// An interrupt leaves the loop early, and the caller sees the same timeout
					// exception as an expired deadline.
					break;
				}
			}			
		}	
		// If we hit here then there was a read timeout
		throw new GaugeInterfaceException("readPacket timeout");
	}
	
	public String readln(int timeout) throws IOException {
		boolean readFinished = false;
		long commandStartTime = SystemClock.elapsedRealtime();
		String readLine = "";
		byte[] currentByte = new byte[1];
				
		// Only the total timeout bounds the read; there is no idle limit. Bytes are appended one
		// at a time, '\r' is dropped, and '\n' ends the line without being included.
		while((SystemClock.elapsedRealtime() - commandStartTime) < timeout) {
			// If data is available attempt to read it
			if(mEndPoint.available() > 0) {
				mEndPoint.read(currentByte);
				
				if(currentByte[0] == '\n')
					readFinished = true;					
				else if(currentByte[0] == '\r') {
					// Carriage returns are ignored
				} else
					readLine += MiscUtil.asciiBytesToString(currentByte);				
			}
			else {
				// Sleep for a while if no data is available
				try {
					Thread.sleep(10);
				} catch(InterruptedException iException) {
					break;
				}
			}

			if(readFinished)
				break;
		}
		
		// If we have a readline then check it
		if(readFinished) {				
			// We have a line so return it
			return readLine;
		} else {
			// Timeout or interrupt both throw, so a partially read line is lost.
			throw new GaugeInterfaceException("readln timeout");
		}
	}
	
	public boolean waitForData(int timeout) throws IOException {
		long commandStartTime = SystemClock.elapsedRealtime();
				
		// Returns as soon as any byte is available without consuming it, leaving it for readPacket
		// or readln.
		while((SystemClock.elapsedRealtime() - commandStartTime) < timeout) {
			// If data is available attempt to read it
			if(mEndPoint.available() > 0) {
				return true;
			}
			else {
				// Sleep for a while if no data is available
				try {
					Thread.sleep(10);
				} catch(InterruptedException iException) {
					break;
				}
			}						
		}
		
		return false;
	}
	
	private void flushInput() throws IOException {
		while(true) {
			// Reads and discards bytes while any are available, ending as soon as the buffer is
			// empty or read() returns -1.
			if((mEndPoint.available() > 0)&&(mEndPoint.read() != -1)) {
				// Sleep for a while						
				try {
					Thread.sleep(1);									
				} catch(InterruptedException iException) {
					break;
				}				
			} else
				break;
		}
	}
	
	public GaugeConnectionDetails switchToBatchMode() throws IOException {
		GaugeConnectionDetails result = new GaugeConnectionDetails();
		long commandStartTime;
		
		// Flush the data buffer
		flushInput();
		
		// Try to switch into the batch mode
		for(int i = 0; i < 2; i++) {			
			// Up to two attempts. Each sends '*' repeatedly for up to TIMEOUT_POLL ms, every send
			// waiting up to 500 ms for a reply, so about six sends per attempt.
			commandStartTime = SystemClock.elapsedRealtime();						
			
			while((SystemClock.elapsedRealtime() - commandStartTime) < TIMEOUT_POLL) {								
				// Send the batch command '*'
				mEndPoint.write(0x2a);   
												
				// The first reply only shows that the gauge responded: readPacket consumes it, its
				// type is not checked, and it throws if no complete reply arrives in time.
				if(waitForData(500)) {
					// Read the response packet
					readPacket();
					
					// The gauge id is setting 4, read by a separate request/response exchange on
					// the same connection.
					result.setGaugeId(MiscUtil.getASCIIString(MiscUtil.getDecodedBytes(readSetting(SETTING_SERIAL_NUMBER))));
					result.setSupportsBatching(false);
					result.setSupportsLive(true);
					
					return result;
				}								
			}			
						
			// We have failed to switch into batch mode so send a ^P and then an esc
			switchToReadingMode();
		}
		
		// Reached only after both attempts and their reading-mode resets fail.
		throw new GaugeInterfaceException("switchToBatchMode no response from gauge");
	}
		
	public void switchToReadingMode() throws IOException {
		try {
			// Waits 500 ms before, between and after the two control bytes; an interrupt returns
			// early and skips the remaining steps, including the final input flush.
			Thread.sleep(500);
		} catch(InterruptedException iException1) {
			return;
		}
		
		// Send a control character ^P
		mEndPoint.write(0x10);
		// 0x10 and the later 0x1b are the same values as EOS and EOC in PacketResponse.
		mEndPoint.flush();
		
		try {
			Thread.sleep(500);
		} catch(InterruptedException iException1) {
			return;
		}
		
		// Send a ESC character
		mEndPoint.write(0x1b);
		mEndPoint.flush();
		
		try {
			Thread.sleep(500);
		} catch(InterruptedException iException1) {
			return;
		}
		
		// Flush the data buffer
		flushInput();
	}
	
	public boolean readReading(int timeout, LiveReading reading) throws IOException {
		double value;
		String rawData, unitString;
		BaseUnit unit;
		
		// Never waits for a line to start: with nothing buffered it returns at once, and the
		// timeout applies only once data is present.
		if(mEndPoint.available() == 0)
			return false;
		
		try {
			// A readln timeout is reported as "no reading" rather than thrown.
			rawData = readln(timeout);
		} catch(GaugeInterfaceException ieException) {
			return false;
		}
		
		// Send an 'O' to the gauge
		mEndPoint.write('O');
		
		// Get the unit
		unitString = MiscUtil.safeSubString(rawData, 9, 4).toString().trim().toUpperCase();
		
		// The 'O' has already been written at this point, so it is sent even for lines whose unit
		// is rejected below. The unit text is up to 4 characters from index 9, trimmed and
		// upper-cased; "MIL" and "THOU" both map to ThouUnit.
		if(unitString.compareTo("UM") == 0)
			unit = new MicronUnit();
		else if(unitString.compareTo("MM") == 0)
			unit = new MillimetreUnit();
		else if(unitString.compareTo("MIL") == 0)
			unit = new ThouUnit();
		else if(unitString.compareTo("THOU") == 0)
			unit = new ThouUnit();
		else if(unitString.compareTo("INCH") == 0)
			unit = new InchUnit();
		else
			return false;
		
		// Now get the reading value
		try {			
			// The value comes from the first 8 characters, trimmed. DecimalFormat.parse reads the
			// longest numeric prefix, so " 12.5 um" gives 12.5; text with no number throws
			// ParseException and the line is rejected.
			value = mDf.parse(MiscUtil.safeSubString(rawData, 0, 8).toLowerCase().trim()).doubleValue();
		} catch (NumberFormatException nfException) {
			return false;
		} catch (ParseException e) {
			return false;
		}
						
		// Fill the value into the reading structure
		reading.setValue(value);
		reading.setUnit(unit);		
		// Side is the trimmed text at index 14, two characters, kept as a string rather than a
		// number.
		reading.setSide(MiscUtil.safeSubString(rawData, 14, 2).toString().trim());

		// Default to normal reading type
		LiveReadingTypes311415 readingType = LiveReadingTypes311415.Normal;
		
		// The type marker is the character at index 19, present only on lines longer than 19
		// characters; unmatched characters leave the type as Normal.
		if(rawData.length() > 19) {
			switch(rawData.charAt(19)) {
				case '\u00a4':
					readingType = LiveReadingTypes311415.ScanMean;
					break;
				case '\u0087':
					readingType = LiveReadingTypes311415.ScanLive;
					break;
				case '\u0084':
					readingType = LiveReadingTypes311415.ScanMinimum;
					break;
				case '\u0093':
					readingType = LiveReadingTypes311415.ScanMaximum;
					break;
			}
		}
		
		reading.setReadingType(readingType);
		
		return true;
	}
	
	private String readSetting(int settingId) throws IOException {
		PacketResponse dataPacket;
		
		// Sends SOH 'U' MDLM '4' EOP for setting 4, then requires an ACK before the data packet.
		sendPacketAndWait(COMMAND_REQUEST_SETTING, Integer.toString(settingId));
		
		dataPacket = readPacket();
				
		// A second packet must follow the ACK; EOT, NAK or NA here is rejected.
		if(dataPacket.getType() != PacketResponse.PacketType.DATA)
			throw new GaugeInterfaceException("readSetting invalid response");		
		
		// Only the first item of the reply is returned; any further items are ignored.
		return dataPacket.getItemString(0);
	}
}
