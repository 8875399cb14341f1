/*
 * Wraps an already established endpoint in one RawComms shared by two logical links: RemoteComms
 * on link 1 for named gauge variables, and BatchComms on link 0 for stored batches. The
 * constructor opens both links, so an instance can be used as soon as it is built. close() shuts
 * both links down and then disconnects the raw comms. Live values come from the LIVE_READING and
 * CURR_UNITS variables. Batch data is fetched one page at a time by processEntry, driven by
 * requestBatchReadings. A ReadingProgress object carries the latest calibration from page to page,
 * because reading values can only be computed from the calibration entry that comes before them.
 */
package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.comms.mablethorpe.BatchCalibrationEntry130;
import com.lanrelin.sdklib.comms.mablethorpe.BatchComms;
import com.lanrelin.sdklib.comms.mablethorpe.BatchDescriptor;
import com.lanrelin.sdklib.comms.mablethorpe.BatchEntry;
import com.lanrelin.sdklib.comms.mablethorpe.BatchReadingEntry130;
import com.lanrelin.sdklib.comms.mablethorpe.RawComms;
import com.lanrelin.sdklib.comms.mablethorpe.RemoteComms;
import com.lanrelin.sdklib.comms.mablethorpe.Variable;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.SurfaceCleanlinessBatch;
import com.lanrelin.sdklib.data.units.BaseUnit;
import com.lanrelin.sdklib.data.units.MicroSiemensPerCentimetreUnit;
import com.lanrelin.sdklib.data.units.MicrogramsPerCentimetreSquaredUnit;
import com.lanrelin.sdklib.data.units.MiliSiemensPerCentimetreUnit;
import com.lanrelin.sdklib.data.units.MiligramsPerMetreSquaredUnit;
import com.lanrelin.sdklib.data.units.PartsPerMillionUnit;
import com.lanrelin.sdklib.data.units.PercentSalinityUnit;
import com.lanrelin.sdklib.file.SurfaceCleanlinessBatchFile;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

// -------------------------------------------------------------------------------------------------------------------
// --- CLASS : GaugeInterface130
// --- Real-time gauge interface for the E-130 supported by this app.
// -------------------------------------------------------------------------------------------------------------------
public class GaugeInterface130 {

// -------------------------------------------------------------------------------------------------------------------
// --- CLASS : CustomComparator
// --- Class used to sort the batches by slot so they are added to the UI in correct order.
// -------------------------------------------------------------------------------------------------------------------
   public class CustomComparator implements Comparator<GaugeConnectionBatch> {
        /**
         * Orders batches by ascending slot. Equal slots return 0, and Collections.sort is stable,
         * so batches with the same slot keep the order the gauge listed them in.
         */
        @Override
        public int compare(GaugeConnectionBatch o1, GaugeConnectionBatch o2) {
            if (o1.getSlot() > o2.getSlot()) {
                return 1;
            }
            else if (o1.getSlot() < o2.getSlot()) {
                return -1;
            }

            return 0;
        }
    }

// -------------------------------------------------------------------------------------------------------------------
// --- CLASS : LiveReading
// --- Live reading information from the gauge.
// -------------------------------------------------------------------------------------------------------------------
    public static class LiveReading {
        
        // The live reading value from the sample.
        private double mValue;

        // The unit that is being used for the reading.
        private BaseUnit mUnit;
        
        // String describing the side.
        private String mSide;
        
        public double getValue() { return mValue; }
        public void setValue(double iValue) { mValue = iValue; }
        
        public BaseUnit getUnit() { return mUnit; }
        public void setUnit(BaseUnit iValue) { mUnit = iValue; }
        
        public String getSide() { return mSide; }
        public void setSide(String iValue) { mSide = iValue; }
    }
// -------------------------------------------------------------------------------------------------------------------
// --- CONSTANTS
// -------------------------------------------------------------------------------------------------------------------

    // Micrograms per centimetre squared.
    private static final int Ugpcm2 = 0;
    
    // Milligrams per metre squared.
    private static final int Mgpm2 = 1;
    
    // Microsiemens per centimetre.
    private static final int Uspcm = 2;
    
    // Millisiemens per centimetre.
    private static final int Mspcm = 3;
    
    // Parts per million.
    private static final int Ppm = 4;
    
    // Percent salinity units.
    private static final int Salinity = 5;
    
// -------------------------------------------------------------------------------------------------------------------
// --- VARIABLES
// -------------------------------------------------------------------------------------------------------------------
    
// --- Comms -----------------------------------------------------------------------------------------------------------
    
    // Raw comms instance.
    private RawComms    mRawComms;
    
    // Remote comms
    private RemoteComms mRemoteComms;
    
    // Remote comms variables.
    private ArrayList<Variable>   mVariables;
    
    // Batch comms.
    private BatchComms mBatchComms;

// --- Connection ------------------------------------------------------------------------------------------------------
    
    // Currently connected endpoint.
    private GaugeEndPoint mEndPoint;

// --- Formatting ------------------------------------------------------------------------------------------------------
    
    // Decimal formatting.
    private DecimalFormat         mDf         = new DecimalFormat();
    
    // Decimal format symbols.
    private DecimalFormatSymbols  mDfSymbols  = new DecimalFormatSymbols();
    
// -------------------------------------------------------------------------------------------------------------------
// --- METHODS
// -------------------------------------------------------------------------------------------------------------------
    
/**
 * Constructor.
 * Takes in an established endpoint connection that the interface can use.
 */
    public GaugeInterface130(GaugeEndPoint iEndPoint) {

        // Set up the decimal format.
        mDfSymbols.setDecimalSeparator('.');
        // Fixing '.' as the decimal separator makes mDf parse gauge strings the same way on any
        // device locale. For example, "12.5" parses as 12.5 even where the locale would use a
        // comma.
        mDfSymbols.setGroupingSeparator(' ');
        mDf.setDecimalFormatSymbols(mDfSymbols);
    
        // Set up comms.
        mRawComms = new RawComms(iEndPoint);
        // Both comms objects send over the same mRawComms. mVariables is taken once here, right
        // after linking, so every later lookup by name searches this one list.
        mRemoteComms = new RemoteComms(mRawComms, (byte) 1);
        mRemoteComms.link();
        mVariables = mRemoteComms.getVariables();
        
        mBatchComms = new BatchComms(mRawComms, (byte) 0);
        mBatchComms.link();
    }
    
/**
 * Closes the raw comms communication.
 */
    public void close() {
        
        // Give time for any packets to complete.
        try { Thread.sleep(250); } catch (InterruptedException e) {}

        // Both logical links are closed before the raw connection they run on is disconnected. The
        // sleeps on either side give packets already in flight time to finish.
        mRemoteComms.closeLink();
        
        mBatchComms.closeLink();
        
        // Give time for any packets to complete.
        try { Thread.sleep(250); } catch (InterruptedException e) {}
        
        mRawComms.disconnect();
    }
    
/**
 * Enables batching.
 */
    public void enableBatching() {
        // The current value is read first and written only when it differs, so calling this while
        // batching is already enabled sends no write.
        Variable    pcComms = getVariable(mVariables, "PC_COMMS");
        byte        pcCommsValue = (Byte) mRemoteComms.getVariable(pcComms);
        
        if (pcCommsValue != 1) {
            mRemoteComms.setVariable(pcComms, 1);
        }
    }
    
/**
 * Disables batching.
 */
    public void disableBatching() {
        // Same read-then-write pattern as enableBatching, with 0 as the target value.
        Variable    pcComms = getVariable(mVariables, "PC_COMMS");
        byte        pcCommsValue = (Byte) mRemoteComms.getVariable(pcComms);
        
        if (pcCommsValue != 0) {
            mRemoteComms.setVariable(pcComms, 0);
        }
    }
    
/**
 * Returns a specified variable for a given name.
 */
    private Variable getVariable(ArrayList<Variable> iVariables, final String iVariableName) {
        // Case-insensitive linear search that returns the first variable whose name matches. It
        // returns null when no variable matches.
        for (Variable variable : iVariables) {
            if (variable.getName().compareToIgnoreCase(iVariableName) == 0) {
                return variable;
            }
        }
        return null;
    }
    
/**
 * Returns the gauge details.
 */
    public GaugeConnectionDetails getGaugeDetails() {
        GaugeConnectionDetails  details = new GaugeConnectionDetails();
        Variable                gaugeSerial = getVariable(mVariables, "GAUGE_SERIAL");
        Variable                pcbSerial = getVariable(mVariables, "PCB_SERIAL");
        Variable                cBuildType = getVariable(mVariables, "C_BUILD_TYPE");
        
        // Support for batching?
        int cBuildTypeValue = ((Integer) mRemoteComms.getVariable(cBuildType)).intValue();
        // Batching is reported only when the build type is exactly 22021. Any other value leaves
        // it false.
        details.setSupportsBatching((cBuildTypeValue == 22021));
        
        // All models support live.
        details.setSupportsLive(true);
        
        // Set the gauge ID.
        details.setGaugeId((String)mRemoteComms.getVariable(gaugeSerial));
        
        // Set the gauge PCB ID.
        details.setGaugePCBId((String)mRemoteComms.getVariable(pcbSerial));
        
        return details;
    }
    
/**
 * Reads the full batch list.
 * Tries to order the batches in order of ascending slot.
 */
    public ArrayList<GaugeConnectionBatch> readBatchList() {
        // One GaugeConnectionBatch is made for each descriptor the gauge returns. The descriptor
        // is kept as the item's data so that requestBatchReadings can later read its creation
        // time.
        ArrayList<GaugeConnectionBatch> temp = new ArrayList<GaugeConnectionBatch>();
        ArrayList<BatchDescriptor> tempDesc = mBatchComms.getBatchList();
        
        for (BatchDescriptor descriptor : tempDesc) {
            GaugeConnectionBatch item = new GaugeConnectionBatch();
            item.setName(descriptor.getNameAsString());
            item.setSlot(descriptor.getBatch());
            item.setFileType(new SurfaceCleanlinessBatchFile(""));
            item.setData(descriptor);
            temp.add(item);
        }
        
        // Sorting by slot means the caller gets batches in ascending slot order, whatever order
        // the gauge reported them in.
        Collections.sort(temp, new CustomComparator());

        return temp;
    }

/**
 * Reads a real-time reading from the gauge.
 */
    public boolean readReading(int                   iSlot, 
                               LiveReading iReading) throws IOException
    {
        // Returns false, without touching iReading, when reading the variable throws a
        // RuntimeException, gives null, or gives text that mDf cannot parse. Otherwise the value
        // is stored before the units are checked.
        Variable readingVar = getVariable(mVariables, "LIVE_READING");
        Variable unitsVar = getVariable(mVariables, "CURR_UNITS");
        String   readingStr = "";
        double   readingDbl = 0;
        short    unitsVal = 0;

        try {
            readingStr = (String) mRemoteComms.getVariable(readingVar);
        } catch (RuntimeException e) {
            return false;
        }
        // A read that timed out gives null.
        if (readingStr == null) {
            return false;
        }

        try {
            readingDbl = mDf.parse(readingStr).doubleValue();
        } catch (ParseException e) {
            return false;
        }

        // The gauge reports the current unit as a small integer code, handled by the switch below.
        unitsVal = (Short) mRemoteComms.getVariable(unitsVar);
        
        iReading.setValue(readingDbl);
        iReading.setSide("");
        
        // Codes 0 to 5 select a unit class. For example, code 3 gives
        // MiliSiemensPerCentimetreUnit. Any other code returns false, but iReading already holds
        // the new value and an empty side at that point.
        switch(unitsVal) {
        case Ugpcm2:
            iReading.setUnit(new MicrogramsPerCentimetreSquaredUnit());
            break;
            
        case Mgpm2:
            iReading.setUnit(new MiligramsPerMetreSquaredUnit());
            break;
            
        case Uspcm:
            iReading.setUnit(new MicroSiemensPerCentimetreUnit());
            break;
            
        case Mspcm:
            iReading.setUnit(new MiliSiemensPerCentimetreUnit());
            break;
            
        case Ppm:
            iReading.setUnit(new PartsPerMillionUnit());
            break;
        
        case Salinity:
            iReading.setUnit(new PercentSalinityUnit());
            break;
            
        default:
            return false;
        }

        return true;
    }

/**
 * Progress state while reading the entries of a batch.
 */
    public class ReadingProgress {
        
        /**
         * While this flag is true, the next processEntry call opens the batch and asks for its
         * first page of entries. calibrationEntry holds the latest calibration seen, and reading
         * entries are skipped until one has been stored.
         */
        private boolean                   mFirstEntry;
        public boolean isFirstEntry() { return mFirstEntry; }
        public void setFirstEntry(boolean iValue) { mFirstEntry = iValue; }
        
        private BatchCalibrationEntry130  calibrationEntry;
        public BatchCalibrationEntry130 getCalibrationEntry() { return calibrationEntry; }
        public void setCalibrationEntry(BatchCalibrationEntry130 iValue) { calibrationEntry = iValue; }
    }

/**
 * Processes an entry.
 */
    public boolean processEntry(int                             iSlot,
                                ReadingProgress                 iProgress,
                                SurfaceCleanlinessBatch         iBatch,
                                BatchComms                      iBatchComms)
    {
        ArrayList<byte[]> entries = null;
        
        // The flag is cleared after the first call, so the slot is opened only once for each
        // ReadingProgress. Every later call asks for the next page.
        if (iProgress.isFirstEntry()) 
        {
            iBatchComms.open((short) iSlot);
            entries = iBatchComms.getFirstEntries();
            iProgress.setFirstEntry(false);
        }
        else
        {
            entries = iBatchComms.getNextEntries();
        }

        // A null or empty page ends the batch. Returning false stops the loop in
        // requestBatchReadings.
        if (entries == null || entries.size() == 0) {
            return false;
        }
        
        for (byte[] entryBytes : entries) {

            BatchEntry batchEntry = new BatchEntry();
            
            batchEntry.setBytes(entryBytes);
            
            // An entry whose first marker byte is 0xA5 or 0x05 and whose second marker byte has
            // bit 0x02 set is a calibration entry. An entry with the same first byte but without
            // that bit is a reading. Entries with any other first byte are ignored.
            if ((batchEntry.getMarker()[0] == ((byte)0xA5) || batchEntry.getMarker()[0] == ((byte)0x05)) && (batchEntry.getMarker()[1] & 0x02) != 0) {
                BatchCalibrationEntry130 calibrationEntry = new BatchCalibrationEntry130();
                
                calibrationEntry.setBytes(entryBytes);
                
                // Set the offset if there are no readings yet.
                if (iBatch.getRowCount() == 0) {
                    // The contamination offset is taken only from a calibration that comes before
                    // any reading is added. Later calibrations leave the offset already applied
                    // unchanged.
                    iBatch.setOffset(0, calibrationEntry.getContaminationOffset() / 1.0);
                }
                
                // Set the limits state and values.
                iBatch.setLimitEnabled(0, Batch.BatchLimitTypes.LOW_LIMIT, (calibrationEntry.getLimitsEnabled() & (byte)0x02) != 0);
                // Bit 0x01 of the limits byte enables the high limit and bit 0x02 enables the low
                // limit. Each calibration entry overwrites the limit flags and values set before
                // it.
                iBatch.setLimitEnabled(0, Batch.BatchLimitTypes.HIGH_LIMIT, (calibrationEntry.getLimitsEnabled() & (byte)0x01) != 0);
                iBatch.setLimitValue(0, Batch.BatchLimitTypes.LOW_LIMIT, calibrationEntry.getLowLimit() / 1.0);
                iBatch.setLimitValue(0, Batch.BatchLimitTypes.HIGH_LIMIT, calibrationEntry.getHighLimit() / 1.0);

                // Readings that follow use this entry's peak ADC, offsets, gradients and
                // temperature settings until another calibration replaces it.
                iProgress.setCalibrationEntry(calibrationEntry);
            }
            else if ((batchEntry.getMarker()[0] == ((byte)0xA5) || batchEntry.getMarker()[0] == ((byte)0x05)) && iProgress.getCalibrationEntry() != null) {
                BatchReadingEntry130  readingEntry = new BatchReadingEntry130();

                // Add a new reading.
                readingEntry.setBytes(entryBytes);
                
                int fValue = 0;
                
                // Paper sizes 1, 2 and 3 select calibration index 0, 1 and 2. Any other paper
                // size, such as 0 or 4, falls back to index 2.
                if (readingEntry.getPaperSize() == 1 || readingEntry.getPaperSize() == 2 || readingEntry.getPaperSize() == 3) {
                    fValue = readingEntry.getPaperSize() - 1;
                }
                else {
                    fValue = 2;
                }
                
                // Calculate the reading value and store it in the results list.
                double startVoltage = (iProgress.getCalibrationEntry().getPeakAdc() - readingEntry.getADCReading()) * 0.05035400391 / 33000.0;
                // The constant cancels out, so displacement is adc * 33000 / (peakAdc - adc). For
                // example, peak 3000 and adc 1000 give 1000 * 33000 / 2000 = 16500. When adc
                // equals peak, startVoltage is 0, displacement becomes infinite, and
                // 1/displacement is 0.
                double displacement = (double)(readingEntry.getADCReading()) * 0.05035400391 / startVoltage;
                // The inverse displacement is converted with the selected linear calibration: the
                // offset is subtracted and the result divided by the gradient.
                double     value = ((1.0 / displacement) - iProgress.getCalibrationEntry().getOffsets()[fValue]) / iProgress.getCalibrationEntry().getGradients()[fValue];
            
                // Temperatures are in tenths of a degree and the coefficient is in thousandths.
                // For example, with a temperature of 250, a reference of 200 and a coefficient of
                // 20, diff is 5.0 and the divisor is 1.1, so a value of 11 becomes 10.
                if (iProgress.getCalibrationEntry().getTempCorrection() != 0) {
                    double diff = (double) (readingEntry.getTemperature()) / 10.0 - iProgress.getCalibrationEntry().getReferenceTemperature() / 10.0;
                    value /= ((double)iProgress.getCalibrationEntry().getTemperatureCoefficient() / 1000.0) * diff + 1;
                }
                
                // Subtract the contamination offset.
                value = Math.max(0.0, value - iBatch.getOffsetValue(0));

                // Only the low 32 bits of the time are kept, so a value that reads as negative
                // becomes its unsigned count of seconds. Multiplying by 1000 gives the
                // milliseconds that Date expects.
                long timestamp = readingEntry.getTime();

                timestamp &= 0x0FFFFFFFF;
                
                // Convert to milliseconds
                timestamp *= 1000;

                Date date = new Date(timestamp);
                
                // A reading marked 0x05 is still added, but it is flagged as excluded by the gauge
                // rather than included.
                int mask = NativeReading.READING_MASK_INCLUDED;
                if (batchEntry.getMarker()[0] == ((byte)0x05)) {
                    mask = NativeReading.READING_MASK_GAUGE_EXCLUDED;
                }
                // Add.
                iBatch.addReading(date, new double[] { value }, mask, null);
            }
        }
        
        return true;
    }

/**
 * Requests the batch readings.
 */
    public void requestBatchReadings(GaugeConnectionBatch     iBatch,
                                     SurfaceCleanlinessBatch  oProcessedBatch) throws IOException, InterruptedException 
    {
        // A fresh progress object makes the first processEntry call open the slot and start with
        // no calibration.
        ReadingProgress readingProgress = new ReadingProgress();
        
        // Set to first entry to true.
        readingProgress.setFirstEntry(true);
        
        // Set the created date.
        BatchDescriptor batchDescriptor = (BatchDescriptor) iBatch.getData();
        long timestamp = batchDescriptor.getCreated();
        
        // Same unsigned 32-bit seconds-to-milliseconds conversion as for reading timestamps.
        timestamp &= 0x0FFFFFFFF;
        
        // Convert to milliseconds
        timestamp *= 1000;
        
        oProcessedBatch.setCreatedDate(new Date(timestamp));
        // The offset is reset to 0 so that a batch with no calibration before its first reading
        // subtracts nothing.
        oProcessedBatch.setOffset(0, 0);
        
        // Pages are fetched until processEntry finds none left. Thread.sleep(0) throws
        // InterruptedException if the thread has been interrupted, so an interrupt ends the loop
        // between pages.
        while(processEntry(iBatch.getSlot(), readingProgress, oProcessedBatch, mBatchComms) == true) {
            
            Thread.sleep(0);
        }
    }
}
