package com.lanrelin.sdklib.comms.connections;

import android.os.SystemClock;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bristol gauge interface. 
 * Provides a means for controlling and reading data from Bristol data loggers 
 * using a GaugeEndPoint abstraction
 */
public class GaugeInterfaceBristol {

	
	/**
	 * Acknowledge (ACK) character
	 */
	private static final byte	Ack						= 0x06;			
	
	/**
	 * Nack (Not Acknowledged) character
	 */
	private static final byte	Nak						= 0x15;
	
	/**
	 * Start of text (STX) packet marker
	 */
	private static final byte	Stx						= 0x02;
	
	/**
	 * End of transmission (EOT) packet marker
	 */
	private static final byte	Eot						= 0x04;				
	
	/**
	 * Error marker
	 */
	private static final byte	Error					= 0x04;

	/**
	 * Elcomaster get gauge information command
	 */
	private static final int EElcomasterGaugeInfo		= 0;		
	
	/**
	 * Elcomaster get batch list command
	 */
	private static final int EElcomasterBatchList		= 1;
	
	/**
	 * Elcomaster get batch command
	 */
	private static final int EElcomasterBatch			= 2;
	
	/**
	 * Elcomaster set busy screen on, put gauge into batching mode
	 */
	private static final int EElcoMasterBusyScreenOn	= 10;
	
	/**
	 * Elcomaster set busy screen off, exit gauge from batching mode
	 */
	private static final int EElcoMasterBusyScreenOff	= 11;
	
	/**
	 * Elcomaster get probe calibration data
	 */
	private static final int EElcomasterProbeInfo		= 12;
		
	/**
	 * Elcomaster initiate probe reading
	 */
	private static final int EElcomasterStartReading	= 3;
	
	/**
	 * Elcomaster poll gauge for reading
	 */
	private static final int EElcomasterPollReading		= 4;

	/**
	 * Elcomaster show welcome screen
	 */
	private static final int EElcomasterShowWelcome		= 5;
	
	/**
	 * Elcomaster get batch limit list
	 */
	private static final int EElcomasterLimitList		= 6;
	
	/**
	 * Elcomaster delete batch limit
	 */
	private static final int EElcomasterDeleteLimit		= 7;
	
	/**
	 * Elcomaster add batch limit
	 */
	private static final int EElcomasterAddLimit		= 8;
	
	/**
	 * Elcomaster clear batch limit pin
	 */
	private static final int EElcomasterClearPin		= 9;
	
	/**
	 * Gauge string size
	 */
	private static final int GaugeStringSize			= 128;
	
	/**
	 * File size timeout
	 */
	private static final int FileSizeTimeout			= 30000;	
	
	/**
	 * Generic timeout for data
	 */
	private static final int ReadTimeout				= 10000;
	
	/**
	 * RDP timeout
	 */
	private static final int RDPTimeout					= 20000;
	
	/**
	 * Maximum length for Bristol serial number encoding
	 */
	private static final int MaxSerialLength			= 7;
	
	/**
	 * General packet size
	 */
	private static final int PacketSize					= 1024;

	/**
	 * Collect packet size
	 */
	private static final int CollectPacketSize			= 256;
	
	/**
	 * Get Built-in-Self-Test packet size
	 */
	private static final int BuiltInSelfTestPacketSize	= 32;
	
	/**
	 * Idle timeout
	 */
	private static final int TimeoutIdle				= 5000;	
	
	/**
	 * Year offset 
	 */
	private static final int YearOffset					= 2000;
	
	/**
	 * Used for formatting numbers
	 */
	private DecimalFormat m_df = new DecimalFormat();
	
	/**
	 * Used for formatting symbols
	 */
	private DecimalFormatSymbols m_dfSymbols = new DecimalFormatSymbols();

	/**
	 * The end point to read and write packets to
	 */
	private GaugeEndPoint	mEndPoint;
	
	/**
	 * Creates an instance of the gauge interface
	 * @param endPoint	The end point to read and write packets to
	 */
	public GaugeInterfaceBristol(GaugeEndPoint endPoint)
	{
		m_dfSymbols.setDecimalSeparator('.');
		m_dfSymbols.setGroupingSeparator(' ');
		m_df.setDecimalFormatSymbols(m_dfSymbols);
	      
		mEndPoint = endPoint;
	}
	
	/**
	 * A Bristol batch item. 
	 */
	public class LanrelinBristolGaugeBatchItem
	{
		/**
		 * The calibration information during the collection. 
		 */
		public LanrelinBristolCalibrationItem Calibration = new LanrelinBristolCalibrationItem();
		
		/**
		 * The collect database identifier
		 */
		public long CollectId;
		
		/**
		 * The collect name
		 */
		public String CollectName;
		
		/**
		 * The fixed batch size
		 */
		public int FixedSize;
		
		/**
		 * True for a duplex collect
		 */
		public boolean Duplex;

		
		/**
		 * The CT limit monitored during the collect 
		 */
		public LanrelinBristolGaugeLimitsItem CTLimit = new LanrelinBristolGaugeLimitsItem();

		/**
		 * The ZN limit monitored during the collect 
		 */
		public LanrelinBristolGaugeLimitsItem ZNLimit = new LanrelinBristolGaugeLimitsItem();
		
		/**
		 * The database identifier
		 */
		public long Id;
		
		/**
		 * The batch name
		 */
		public String Name;
		
		/**
		 * The batch data timestamp
		 */
		public String Timestamp;
		
		/**
		 * The actual size of the batch
		 */
		public int	NumberOfReadings;
		
		/**
		 * The readings captured within the batch. 
		 */
		public ArrayList<LanrelinBristolGaugeReadingItem> Readings = new ArrayList<LanrelinBristolGaugeReadingItem>();
		
		/**
		 * Parse the batch item from a JSON object
		 * @param json		The JSON object to parse data from
		 * @throws JSONException
		 */
		public void parseJson(JSONObject json) throws JSONException
		{
			if(json == null)
				return;
			
			Calibration.parseJson(json.optJSONObject("Calibration"));
			CollectId = json.optLong("CollectId");
			CollectName = json.optString("CollectName");
			FixedSize = json.optInt("FixedSize");
			Duplex = json.optBoolean("Duplex");
			CTLimit.parseJson(json.optJSONObject("CTLimit"));
			ZNLimit.parseJson(json.optJSONObject("ZNLimit"));
			Id = json.optLong("Id");
			Name = json.optString("Name");
			NumberOfReadings = json.optInt("NumberOfReadings");
			JSONArray readingsArray = json.optJSONArray("Readings");
			Readings.clear();
			if(readingsArray != null)
			{
				for(int i = 0; i < readingsArray.length();i++)
				{
					JSONObject readingObject = readingsArray.getJSONObject(i);
					LanrelinBristolGaugeReadingItem reading = new LanrelinBristolGaugeReadingItem();
					reading.parseJson(readingObject);
					Readings.add(reading);
				}
			}
			
			Timestamp = json.optString("Timestamp");
		}
	}
	
	/**
	 * A Bristol collect reading item. 
	 */
	public class LanrelinBristolGaugeReadingItem
	{
		/**
		 * The reading index
		 */
		public int Index;		
		
		/**
		 * The reading data
		 */
		public LanrelinBristolGaugeReadingItemData Data = new LanrelinBristolGaugeReadingItemData();

		/**
		 * Parse the reading item from a JSON object
		 * @param json		The JSON object to parse data from
		 * @throws JSONException
		 */
		public void parseJson(JSONObject json) throws JSONException
		{
			if(json == null)
				return;
			
			Data.parseJson(json.optJSONObject("Data"));
			Index = json.optInt("Index");
		}
	}
	
	/**
	 * A Bristol collect reading data item. 
	 */
	public class LanrelinBristolGaugeReadingItemData
	{
		/**
		 * The maximum CT value
		 */
		public Double CTMaximum = null;
		/**
		 * The mean CT value
		 */
		public Double CTMean = null;
		/**
		 * The minimum CT value
		 */
		public Double CTMinimum = null;

		/**
		 * The maximum ZN value
		 */
		public Double ZNMaximum = null;
		/**
		 * The mean ZN value
		 */
		public Double ZNMean = null;
		/**
		 * The minimum ZN value
		 */
		public Double ZNMinimum = null;
		
		/**
		 * True if a tag has been added to the reading
		 */
		public boolean Tag;
		
		/**
		 * The time the reading was created
		 */
		public String Timestamp;		
		
		/**
		 * Parse the reading item data from a JSON object
		 * @param json		The JSON object to parse data from
		 * @throws JSONException
		 */
		public void parseJson(JSONObject json) throws JSONException
		{
			if(json == null)
				return;
			
			CTMaximum = json.isNull("CTMaximum") ? null : json.optDouble("CTMaximum");
			CTMean 	  = json.isNull("CTMean") 	 ? null : json.optDouble("CTMean");
			CTMinimum = json.isNull("CTMinimum") ? null : json.optDouble("CTMinimum");
			ZNMaximum = json.isNull("ZNMaximum") ? null : json.optDouble("ZNMaximum");
			ZNMean 	  = json.isNull("ZNMean") 	 ? null : json.optDouble("ZNMean");
			ZNMinimum = json.isNull("ZNMinimum") ? null : json.optDouble("ZNMinimum");
			
			Tag 		= json.optBoolean("Tag");
			Timestamp 	= json.optString("Timestamp");
		}
	}

	/**
	 * A Bristol batch limit item. 
	 */
	public class LanrelinBristolGaugeLimitsItem
	{
		/**
		 * The database identifier
		 */
		public long Id;
		
		/**
		 * The limit name
		 */
		public String Name;
		
		/**
		 * Limit high element 
		 */
		public LanrelinBristolGaugeLimitItem High = new LanrelinBristolGaugeLimitItem();
		/**
		 * Limit low element
		 */
		public LanrelinBristolGaugeLimitItem Low = new LanrelinBristolGaugeLimitItem();
		/**
		 * Limit nominal element 
		 */
		public LanrelinBristolGaugeLimitItem Nominal = new LanrelinBristolGaugeLimitItem();
		/**
		 * Limit tolerance element 
		 */
		public LanrelinBristolGaugeLimitItem Tolerance = new LanrelinBristolGaugeLimitItem();
		
		/**
		 * The time the limit information was generated
		 */
		public String Timestamp;
		
		/**
		 * Parse the limits item from a JSON object
		 * @param json		The JSON object to parse data from
		 * @throws JSONException
		 */
		public void parseJson(JSONObject json) throws JSONException
		{
			if(json == null)
				return;
			
			High.parseJson(json.optJSONObject("High"));
			Low.parseJson(json.optJSONObject("Low"));
			Nominal.parseJson(json.optJSONObject("Nominal"));
			Tolerance.parseJson(json.optJSONObject("Tolerance"));
			
			Id = json.optLong("Id");
			Name = json.optString("Name");
			Timestamp = json.optString("Timestamp");
		}
	}

	/**
	 * A Bristol single limit item
	 */
	public class LanrelinBristolGaugeLimitItem
	{
		/**
		 * The limit item enabled status
		 */
		public boolean Enabled;
		
		/**
		 * The limit item value
		 */
		public double Value;
		
		/**
		 * Parse the limit item from a JSON object
		 * @param json	The JSON object to parse data from
		 * @throws JSONException
		 */
		public void parseJson(JSONObject json) throws JSONException
		{
			if(json == null)
				return;

			Enabled = json.optBoolean("Enabled");
			Value = json.optDouble("Value");
		}
	}
	
	/**
	 * A Bristol batch list transfer
	 */
	public class LanrelinBristolGaugeBatchTranfer
	{
		/**
		 * An array of batch items.
		 */
		public ArrayList<LanrelinBristolGaugeBatchItem> Batches = new ArrayList<LanrelinBristolGaugeBatchItem>();
		
		/**
		 * Parse the batch list from a JSON object
		 * @param json	The JSON object to parse data from
		 * @throws JSONException
		 */
		public void parseJson(JSONObject json) throws JSONException
		{
			if(json == null)
				return;

			JSONArray batchesArray = json.optJSONArray("Batches");
			Batches.clear();
			if(batchesArray != null)
			{
				for(int i = 0; i < batchesArray.length();i++)
				{
					JSONObject batchObject = batchesArray.getJSONObject(i);
					LanrelinBristolGaugeBatchItem batch = new LanrelinBristolGaugeBatchItem();
					batch.parseJson(batchObject);
					Batches.add(batch);
				}
			}
		}
	}
	
	/**
	 * A Bristol live reading item 
	 */
	public class LanrelinBristolGaugeLiveReadingItem
	{
		public LanrelinBristolGaugeReadingItemData			Reading = new LanrelinBristolGaugeReadingItemData();
		public String										Type;
		
		/**
		 * Parse the live reading item
		 * @param json	The JSON object to parse data from
		 * @throws JSONException
		 */
		public void parseJson(JSONObject json) throws JSONException
		{
			if(json == null)
				return;
			
			Reading.parseJson(json.optJSONObject("Reading"));
			Type = json.optString("Type");			
		}
	}
	
	/**
	 * A Bristol live reading items 
	 */
	public class LanrelinBristolGaugeLiveReadingItems
	{
		/**
		 * An array of live readings.
		 */
		public ArrayList<LanrelinBristolGaugeLiveReadingItem> Readings = new ArrayList<LanrelinBristolGaugeLiveReadingItem>();
		
		/**
		 * Parse the live reading items
		 * @param json	The JSON object to parse data from
		 * @throws JSONException
		 */
		public void parseJson(JSONObject json) throws JSONException
		{
			if(json == null)
				return;

			JSONArray readingsArray = json.optJSONArray("Readings");
			Readings.clear();
			if(readingsArray != null)
			{
				for(int i = 0; i < readingsArray.length();i++)
				{
					JSONObject readingObject = readingsArray.getJSONObject(i);
					LanrelinBristolGaugeLiveReadingItem reading = new LanrelinBristolGaugeLiveReadingItem();
					reading.parseJson(readingObject);
					Readings.add(reading);
				}
			}
		}
	}	
	
	/**
	 * A Bristol gauge information item 
	 */
	public class LanrelinBristolGaugeInfo
	{
		/**
		 * Model name or designation
		 */
		public String Model;
		
		
		/**
		 * The serial number for the PCB
		 */
		public String PCBSerial;
		
		/**
		 * Batch prefix string
		 */
		public String PrefixForBatch;
		
		/**
		 * Limit prefix string
		 */
		public String PrefixForLimit;
		
		/**
		 * The gauge serial number.
		 */
		public String Serial;
		
		/**
		 * Batch unicode string
		 */
		public String UnicodeForBatch;

		/**
		 * Limit unicode string
		 */
		public String UnicodeForLimit;
		
		public void parseJson(JSONObject json) throws JSONException
		{
			if(json == null)
				return;

			Model 			= json.optString("Model");
			PCBSerial 		= json.optString("PCBSerial");
			PrefixForBatch 	= json.optString("PrefixForBatch");
			PrefixForLimit 	= json.optString("PrefixForLimit");
			Serial 			= json.optString("Serial");
			UnicodeForBatch = json.optString("UnicodeForBatch");		
			UnicodeForLimit = json.optString("UnicodeForLimit");
		}
	}
	
	/**
	 * Transfer status results
	 */
	private enum TransferStatus
	{
		/**
		 * The gauge acknowledged
		 */
		Acknowledge,

		/**
		 * The gauge did not acknowledge
		 */
		NotAcknowledge,
		
		/**
		 * The end of transmission has been received
		 */
		EndOfTransmission,
		
		/**
		 * An error occurred during the transfer
		 */
		Error
	}
	
	/**
	 * Instruct the gauge to leave batching mode
	 * @throws IOException An error occurred reading or writing the required data
	 */
	public void leaveBatching() throws IOException
	{
		// Wake the device up
		sendUSBCommand(new byte[] {});
		
		if(waitForAck() != TransferStatus.Acknowledge)
			throw new GaugeInterfaceException("Transfer Error - Failed to Acknowledge");		
		
		// Send the start of transmission
		mEndPoint.write(Stx);
		
		// Wait for acknowledge
		if(waitForAck() != TransferStatus.Acknowledge)
			throw new GaugeInterfaceException("Transfer Error - Failed to Acknowledge");
		
		// Ask for the gauge to leave batching mode
		mEndPoint.write(EElcoMasterBusyScreenOff);
		
		if(waitForAck() != TransferStatus.Acknowledge)
			throw new GaugeInterfaceException("Transfer Error - Failed to Acknowledge");
		
		if(waitForAck() != TransferStatus.EndOfTransmission)
			throw new GaugeInterfaceException("Transfer Error - Failed to received end of transmission");
	}
	
	/**
	 * Instruct the gauge to enter batching mode
	 * @throws IOException An error occurred reading or writing the required data
	 */
	public void enterBatching() throws IOException
	{
		// Wake the device up
		sendUSBCommand(new byte[] {});
		
		if(waitForAck() != TransferStatus.Acknowledge)
			throw new GaugeInterfaceException("Transfer Error - Failed to Acknowledge");		
		
		// Send the start of transmission
		mEndPoint.write(Stx);
		
		// Wait for acknowledge
		if(waitForAck() != TransferStatus.Acknowledge)
			throw new GaugeInterfaceException("Transfer Error - Failed to Acknowledge");
		
		// Ask for the gauge to enter batching mode
		mEndPoint.write(EElcoMasterBusyScreenOn);
		
		if(waitForAck() != TransferStatus.Acknowledge)
			throw new GaugeInterfaceException("Transfer Error - Failed to Acknowledge");
		
		if(waitForAck() != TransferStatus.EndOfTransmission)
			throw new GaugeInterfaceException("Transfer Error - Failed to received end of transmission");
	}	
	
	/**
	 * Get a Bristol batch with a given batch identifier
	 * @param batchId	The batch identifier
	 * @return			The Bristol batch
	 * @throws IOException An error occurred reading or writing the required data
	 */
	public LanrelinBristolGaugeBatchItem getBatch(long batchId) throws IOException
	{
		// Wake the device up
		sendUSBCommand(new byte[] {});
		
		if(waitForAck() != TransferStatus.Acknowledge)
			throw new GaugeInterfaceException("Transfer Error - Failed to Acknowledge");
		
		// Send the start of transmission
		mEndPoint.write(Stx);
		
		// Wait for acknowledge
		if(waitForAck() != TransferStatus.Acknowledge)
			throw new GaugeInterfaceException("Transfer Error - Failed to Acknowledge");
		
		// Ask for the batch
		mEndPoint.write(EElcomasterBatch);
		
		if(waitForAck() != TransferStatus.Acknowledge)
			throw new GaugeInterfaceException("Transfer Error - Failed to Acknowledge");
		
		mEndPoint.write(UInt32ToByteArray(batchId));
		
		if(waitForAck() != TransferStatus.Acknowledge)
			throw new GaugeInterfaceException("Transfer Error - Failed to Acknowledge");
		
		// Read the batch data
		byte[] gaugeData = readUntil(Eot);
		
		String str = new String(gaugeData);

		LanrelinBristolGaugeBatchItem gaugeBatch = new LanrelinBristolGaugeBatchItem();
		
		try 
		{
			gaugeBatch.parseJson(new JSONObject(str));
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}	
		
		return gaugeBatch;
	}

	/**
	 * Get Bristol gauge information from a gauge.
	 * @return			The gauge information
	 * @throws IOException An error occurred reading or writing the required data
	 */
	public LanrelinBristolGaugeInfo getGaugeInfo() throws IOException
	{
		// Wake the device up
		sendUSBCommand(new byte[] {});
		
		if(waitForAck() != TransferStatus.Acknowledge)
			throw new GaugeInterfaceException("Transfer Error - Failed to Acknowledge");
		
		// Send the start of transmission
		mEndPoint.write(Stx);
		
		// Wait for acknowledge
		if(waitForAck() != TransferStatus.Acknowledge)
			throw new GaugeInterfaceException("Transfer Error - Failed to Acknowledge");
		
		// Ask for the gauge information
		mEndPoint.write(EElcomasterGaugeInfo);
		
		if(waitForAck() != TransferStatus.Acknowledge)
			throw new GaugeInterfaceException("Transfer Error - Failed to Acknowledge");
		
		// Read the gauge data
		byte[] gaugeData = readUntil(Eot);
		
		String str = new String(gaugeData);

		LanrelinBristolGaugeInfo gaugeInfo = new LanrelinBristolGaugeInfo();
		
		try 
		{
			gaugeInfo.parseJson(new JSONObject(str));
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}	
		
		return gaugeInfo;
	}	
	
	/**
	 * Converts a date string into a date object
	 * @param dateString	The datestring in 'yyyy-mm-dd hh:nn:ss' format
	 * @return				The date object.
	 */
	public Date stringToDate(String dateString)
    {
		Calendar cal = Calendar.getInstance();
		
		int year = Integer.parseInt(dateString.substring(0, 4));
		int month = Integer.parseInt(dateString.substring(5, 7)) - 1; // Months start at 0 
		int day = Integer.parseInt(dateString.substring(8, 10));
		int hour = Integer.parseInt(dateString.substring(11, 13));
		int min = Integer.parseInt(dateString.substring(14, 16));
		int sec = Integer.parseInt(dateString.substring(17, 19));		
		
		cal.set(year, month, day, hour, min, sec); 
		
		return cal.getTime();
    }
	
	/**
	 * Gets a list of Bristol defined batches from a Bristol logger 
	 * @return		A list of batches
	 * @throws IOException An error occurred reading or writing the required data
	 */
	public ArrayList<LanrelinBristolGaugeBatchItem> getBatchList() throws IOException
	{
		// Wake the device up
		sendUSBCommand(new byte[] {});
		
		if(waitForAck() != TransferStatus.Acknowledge)
			throw new GaugeInterfaceException("Transfer Error - Failed to Acknowledge");
		
		// Send the start of transmission
		mEndPoint.write(Stx);
		
		// Wait for acknowledge
		if(waitForAck() != TransferStatus.Acknowledge)
			throw new GaugeInterfaceException("Transfer Error - Failed to Acknowledge");
		
		// Ask for the batch list
		mEndPoint.write(EElcomasterBatchList);
		
		if(waitForAck() != TransferStatus.Acknowledge)
			throw new GaugeInterfaceException("Transfer Error - Failed to Acknowledge");
		
		// Read the gauge data
		byte[] gaugeData = readUntil(Eot);
		
		String str = new String(gaugeData);

		LanrelinBristolGaugeBatchTranfer gaugeBatches = new LanrelinBristolGaugeBatchTranfer();
		
		try 
		{
			gaugeBatches.parseJson(new JSONObject(str));
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		return gaugeBatches.Batches;		
	}
	
	/**
	 * Gets the live readings from the gauge
	 * @return The live readings from the gauge
	 * @throws IOException An error occurred reading or writing the required data
	 */
	public ArrayList<LanrelinBristolGaugeLiveReadingItem> getLiveReadings() throws IOException
	{
		// Wake the device up
		sendUSBCommand(new byte[] {});
		
		if(waitForAck() != TransferStatus.Acknowledge)
			throw new GaugeInterfaceException("Transfer Error - Failed to Acknowledge");
		
		// Send the start of transmission
		mEndPoint.write(Stx);
		
		// Wait for acknowledge
		if(waitForAck() != TransferStatus.Acknowledge)
			throw new GaugeInterfaceException("Transfer Error - Failed to Acknowledge");
		
		// Poll the gauge for readings
		mEndPoint.write(EElcomasterPollReading);
		
		if(waitForAck() != TransferStatus.Acknowledge)
			throw new GaugeInterfaceException("Transfer Error - Failed to Acknowledge");
		
		// Read the gauge data
		byte[] liveData = readUntil(Eot);
		
		String str = new String(liveData);

		LanrelinBristolGaugeLiveReadingItems liveReadings = new LanrelinBristolGaugeLiveReadingItems();
		
		try 
		{
			liveReadings.parseJson(new JSONObject(str));
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		return liveReadings.Readings;		
	}
	
	public static byte[] toByteArray(List<Byte> in) {
	    final int n = in.size();
	    byte ret[] = new byte[n];
	    for (int i = 0; i < n; i++) {
	        ret[i] = in.get(i);
	    }
	    return ret;
	}	
	
	public static byte[] UInt32ToByteArray(long number)
    {
        if (number > 4294967295L)
            throw new IllegalArgumentException("Must be less than 2^32");

        if (number < 0)
            throw new IllegalArgumentException("Must be greater than 0");
        
        return new byte[] {};
    }
	
	/**
	 * Allows the client to wait for data from the end point. Times out after 10s
	 * @param until		The byte that ends the read
	 * @return			The received bytes
	 * @throws IOException An error occurred reading or writing the required data
	 */
	private byte[] readUntil(byte until) throws IOException
	{
		return readUntil(until, ReadTimeout);
	}
	
	/**
	 * Allows the client to wait for data from the end point
	 * @param until		The byte that ends the read
	 * @param timeout	The time in milliseconds to wait before times out.
	 * @return			The received bytes.
	 * @throws IOException	An error occurred reading or writing the required data  
	 */
	private byte[] readUntil(byte until, int timeout) throws IOException
	{
		TransferStatus status = TransferStatus.Acknowledge;
		
		long timeStamp = SystemClock.elapsedRealtime();
		
		ArrayList<Byte> bytes = new ArrayList<Byte>();
		
		// Read until the terminating byte arrives, give up eventually
		while(SystemClock.elapsedRealtime() - timeStamp < timeout)
		{		
			if( mEndPoint.available() > 0)
			{
				timeStamp = SystemClock.elapsedRealtime();
				byte in = (byte)mEndPoint.read();
				
				if(in == until)
				{
					// We found the byte we wanted
					status = TransferStatus.EndOfTransmission;
					break;
				}
				
				bytes.add(in);
			}
			else
			{
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}
			}
		}
		
		// If we haven't received all of the expected data, in a reasonable time frame. Throw
		if(status != TransferStatus.EndOfTransmission)
			throw new GaugeInterfaceException("Wait for data timed out");
		
		return toByteArray(bytes);
	}
	
	/**
	 * Send a USB command one byte at a time
	 * @param command	The command to send.
	 */
	private void sendUSBCommand(byte[] command)
	{
		for(int i = 0; i < command.length; i++)
		{
			try {
				mEndPoint.write(command,i,1);
			} catch (IOException e1) {
			}
			
			try {
				Thread.sleep(5);	
			} catch (InterruptedException e) {
			}
		}		
	}
	
	/**
	 * Wait for an Acknowledge using the default timeout
	 * @return	The result from waiting for the Acknowledge
	 */
	private TransferStatus waitForAck()
	{
		return waitForAck(ReadTimeout);
	}
	
	/**
	 * Wait for an Acknowledge 
	 * @param timeout	The timeout to wait in milliseconds
	 * @return			The result from waiting for the Acknowledge
	 */
	private TransferStatus waitForAck(int timeout)
	{
		long timeStamp = SystemClock.elapsedRealtime();
		
		// Wait for a response byte, give up eventually
		while(SystemClock.elapsedRealtime() - timeStamp < timeout)
		{		
			try {
				if( mEndPoint.available() > 0)
				{				
					int in = mEndPoint.read();
					
					switch(in)
					{
					case Ack:
						return TransferStatus.Acknowledge;
					case Nak:
						return TransferStatus.NotAcknowledge;
					case Eot:
						return TransferStatus.EndOfTransmission;
					default:
						return TransferStatus.Error;		
					}

				}
				else
				{
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
					}
				}
			}
			catch(IOException ex)
			{
				// Stop waiting on any read error
				break;
			}
		}
		
		// We failed to read in the timeout period
		return TransferStatus.Error;		
	}
}
