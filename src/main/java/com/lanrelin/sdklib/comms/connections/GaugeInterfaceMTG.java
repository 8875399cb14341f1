/*
 * Connects to a gauge over one RawComms link shared by a RemoteComms session, which reads and
 * writes named gauge variables, and a BatchComms session, which lists and downloads stored
 * batches. The constructor links both sessions and caches the variable list once; every variable
 * accessor then looks up an entry by name in that cache and calls RemoteComms. A batch download
 * starts with readBatchList, whose GaugeConnectionBatch objects carry their BatchDescriptor, and
 * then requestBatchReadings, which calls processEntry repeatedly with a ReadingProgress object
 * holding state between calls. close ends both sessions before disconnecting the shared link.
 */
package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.comms.mablethorpe.BatchCalibrationEntryMTG;
import com.lanrelin.sdklib.comms.mablethorpe.BatchComms;
import com.lanrelin.sdklib.comms.mablethorpe.BatchDescriptor;
import com.lanrelin.sdklib.comms.mablethorpe.BatchEntry;
import com.lanrelin.sdklib.comms.mablethorpe.BatchGridInfoMTG;
import com.lanrelin.sdklib.comms.mablethorpe.BatchReadingEntryMTG;
import com.lanrelin.sdklib.comms.mablethorpe.BatchReadingLiveMTG;
import com.lanrelin.sdklib.comms.mablethorpe.RawComms;
import com.lanrelin.sdklib.comms.mablethorpe.RemoteComms;
import com.lanrelin.sdklib.comms.mablethorpe.Variable;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.UltrasonicBatch;
import com.lanrelin.sdklib.data.batch.UltrasonicCalibrationInfo;
import com.lanrelin.sdklib.file.MaterialThicknessBatchFile;
import com.lanrelin.sdklib.file.MaterialVelocityBatchFile;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class GaugeInterfaceMTG {
    private RawComms mRawComms;
    private RemoteComms mRemoteComms;
    private BatchComms mBatchComms;
    private ArrayList<Variable> mVariables;

    private DecimalFormat mDf = new DecimalFormat();
    private DecimalFormatSymbols mDfSymbols = new DecimalFormatSymbols();

    /**
     * Orders batches by ascending slot. For example, slots 3 and 1 give compare(3, 1) = 1, so slot
     * 1 sorts first. Equal slots return 0, and Collections.sort is stable, so they keep their list
     * order.
     */
    public class CustomComparator implements Comparator<GaugeConnectionBatch> {
        @Override
        public int compare(GaugeConnectionBatch o1, GaugeConnectionBatch o2) {
            if (o1.getSlot() > o2.getSlot()) {
                return 1;
            }

            if (o1.getSlot() < o2.getSlot()) {
                return -1;
            }

            return 0;
        }
    }

    /**
     * Holds download state across processEntry calls. The first-entry flag must start true so that
     * the first call opens the batch. The calibration entry stays null until a calibration record
     * arrives, and reading records are dropped until then.
     */
    public class ReadingProgress {
        /**
         * Gets or sets if this is the first entry within the batch.
         */
        private boolean mFirstEntry;

        /**
         * The last calibration entry for this batch.
         */
        private BatchCalibrationEntryMTG calibrationEntry;

        public boolean isFirstEntry() {
            return mFirstEntry;
        }

        public void setFirstEntry(boolean mFirstEntry) {
            this.mFirstEntry = mFirstEntry;
        }

        public BatchCalibrationEntryMTG getCalibrationEntry() {
            return calibrationEntry;
        }

        public void setCalibrationEntry(BatchCalibrationEntryMTG calibrationEntry) {
            this.calibrationEntry = calibrationEntry;
        }
    }

    /**
     * Setup order matters: RawComms must exist before both sessions that share it, and RemoteComms
     * must be linked before getVariables fills the cache used by every accessor. The two sessions
     * get different byte arguments on the same link.
     */
    public GaugeInterfaceMTG(GaugeEndPoint gaugeEndPoint) {
        mDfSymbols.setDecimalSeparator('.');
        mDfSymbols.setGroupingSeparator(' ');
        mDf.setDecimalFormatSymbols(mDfSymbols);

        mRawComms = new RawComms(gaugeEndPoint);

        mRemoteComms = new RemoteComms(mRawComms, (byte) 1);
        mRemoteComms.link();
        mVariables = mRemoteComms.getVariables();

        mBatchComms = new BatchComms(mRawComms, (byte) 0);
        mBatchComms.link();
    }

    /**
     * Both sessions are closed before the shared RawComms is disconnected. Each 250 ms pause
     * ignores interruption and does not restore the interrupt flag.
     */
    public void close() {
        try {
            Thread.sleep(250);
        } catch (InterruptedException e1) {
        }

        mRemoteComms.closeLink();

        mBatchComms.closeLink();

        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
        }

        mRawComms.disconnect();
    }

    /**
     * Writes the string "1" to the TAKE_RDG variable, then blocks for 250 ms before returning. An
     * interruption during the pause is ignored.
     */
    public void takeReading() {
        Variable rdgVar = getVariable(mVariables, "TAKE_RDG");
        mRemoteComms.setVariable(rdgVar, "1");

        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
        }
    }

    public String getProbeSerial() {
        Variable var = getVariable(mVariables, "PROBE_SERIAL");

        return (String)mRemoteComms.getVariable(var);
    }

    public String getProbeModel() {
        Variable var = getVariable(mVariables, "PROBE_MODEL");

        return (String)mRemoteComms.getVariable(var);
    }

    /**
     * Reads PC_COMMS first and writes 1 only when the value differs, so a repeated call sends no
     * write.
     */
    public void enableBatching() {
        Variable batchEnableVar = getVariable(mVariables, "PC_COMMS");
        byte batchEnable = (byte)mRemoteComms.getVariable(batchEnableVar);

        if (batchEnable != 1) {
            mRemoteComms.setVariable(batchEnableVar, 1);
        }
    }

    /**
     * Clears PC_COMMS the same way, then always writes 1 to LAST_RDG, whatever the earlier value
     * was.
     */
    public void disableBatching() {
        Variable batchEnableVar = getVariable(mVariables, "PC_COMMS");
        byte batchEnable = (byte)mRemoteComms.getVariable(batchEnableVar);

        if (batchEnable != 0) {
            mRemoteComms.setVariable(batchEnableVar, 0);
        }

        Variable lastReadingVar = getVariable(mVariables, "LAST_RDG");
        mRemoteComms.setVariable(lastReadingVar, 1);
    }

    /**
     * Linear search that ignores case, so "take_rdg" matches "TAKE_RDG". The first match wins. If
     * no name matches, it returns null, and the callers here pass the result straight on to
     * RemoteComms.
     */
    private Variable getVariable(ArrayList<Variable> variables, String name) {
        Variable result = null;

        for (Variable x : variables) {
            if (x.getName().compareToIgnoreCase(name) == 0) {
                result = x;

                break;
            }
        }

        return result;
    }

    /**
     * Batching and live support are always reported as true. The three identifiers come from
     * separate variable reads, and each cast fails with ClassCastException if the gauge returns
     * another type.
     */
    public GaugeConnectionDetails getGaugeDetails() {
        GaugeConnectionDetails result = new GaugeConnectionDetails();

        Variable gaugeSerialVar = getVariable(mVariables, "GAUGE_SERIAL");
        Variable gaugePCBVar = getVariable(mVariables, "PCB_SERIAL");
        Variable gaugeCodeVar = getVariable(mVariables, "C_BUILD_TYPE");

        result.setSupportsBatching(true);
        result.setSupportsLive(true);
        result.setGaugeId((String)mRemoteComms.getVariable(gaugeSerialVar));
        result.setGaugePCBId((String)mRemoteComms.getVariable(gaugePCBVar));
        result.setGaugeCode((Integer)mRemoteComms.getVariable(gaugeCodeVar));

        return result;
    }

    /**
     * Builds one entry per descriptor, with its name, slot, a file type chosen by data type, and
     * the descriptor itself. processEntry and requestBatchReadings later cast that descriptor
     * back. An empty descriptor list gives an empty result.
     */
    public ArrayList<GaugeConnectionBatch> readBatchList() {
        ArrayList<GaugeConnectionBatch> batchList = new ArrayList<GaugeConnectionBatch>();

        ArrayList<BatchDescriptor> batchDescriptors = mBatchComms.getBatchList();

        for (BatchDescriptor batchDesc : batchDescriptors) {
            GaugeConnectionBatch batch = new GaugeConnectionBatch();

            batch.setName(batchDesc.getNameAsString());
            batch.setSlot(batchDesc.getBatch());

            // 1073 is a thickness batch, 1329 a velocity batch.
            switch (batchDesc.getBatchDataType()) {
                case 1073:
                    batch.setFileType(new MaterialThicknessBatchFile(""));
                    break;

                case 1329:
                    batch.setFileType(new MaterialVelocityBatchFile(""));
                    break;

                default:
                    // An unrecognised data type aborts the whole list, so no batches are returned
                    // even if other descriptors are valid.
                    throw new RuntimeException("Batch Type is invalid.");
            }

            batch.setData(batchDesc);

            batchList.add(batch);
        }

        // Sort the list by slot number.
        Collections.sort(batchList, new CustomComparator());

        return batchList;
    }

    /**
     * Returns false when LAST_RDG yields null or no bytes. Otherwise the bytes are loaded into the
     * caller's reading object, even when the method then returns false because the status is 255.
     * Masking keeps the low eight bits, so a signed byte of -1 compares as 255. readingPosition is
     * not used.
     */
    public boolean readReading(final int readingPosition, BatchReadingLiveMTG reading) throws IOException {
        Variable lastReadingVar = getVariable(mVariables, "LAST_RDG");

        byte[] readingBytes = (byte[])mRemoteComms.getVariable(lastReadingVar);

        if (readingBytes == null || readingBytes.length <= 0) {
            return false;
        } else {
            reading.setBytes(readingBytes);

            if ((reading.getStatus() & 0xff) == 255) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Called in a loop. The first call opens the batch and sets up its grid and columns, and later
     * calls fetch the next group of records. It returns false when no records come back, which
     * ends the caller's loop. Records are classified by their two marker bytes. Calibration
     * records replace the batch's calibration info and limits, so the latest one wins. Reading
     * records are added only after a calibration record has been seen, and any other marker is
     * skipped.
     */
    public boolean processEntry(GaugeConnectionBatch batch, final int index, ReadingProgress progress, UltrasonicBatch ultrasonicBatch, BatchComms batchComms) {
        ArrayList<byte[]> results = null;

        if (progress.isFirstEntry()) {
            // The index is narrowed to short, so a slot above 32767 would wrap to a negative
            // value.
            batchComms.open((short) index);

            // If the batch is a grid batch lets work out what the grid should look like.
            if ((((BatchDescriptor)batch.getData()).getBatchType() & BatchDescriptor.BATCH_TYPE_GRID) != 0) {
                byte[] data = batchComms.getStats();

                BatchGridInfoMTG gridInfo = new BatchGridInfoMTG();
                gridInfo.setBytes(data);

                // Set the grid information.
                ultrasonicBatch.setBatchGridColumns(gridInfo.getNumberOfColumns());
                ultrasonicBatch.setBatchGridRows(gridInfo.getNumberOfRows());
                ultrasonicBatch.setBatchGridDirection(Batch.BatchGridDirections.fromInt(gridInfo.getIncrementDirection()));
            } else {
                // A batch without the grid flag gets a 0 by 0 grid with the Right direction, so no
                // values are left over from an earlier batch.
                ultrasonicBatch.setBatchGridColumns(0);
                ultrasonicBatch.setBatchGridRows(0);
                ultrasonicBatch.setBatchGridDirection(Batch.BatchGridDirections.Right);
            }

            // Get the first entries.
            results = batchComms.getFirstEntries();

            // Clearing the flag makes every later call take the getNextEntries branch.
            progress.setFirstEntry(false);

            // Reset the visible columns.
            ultrasonicBatch.setVisibleColumns(new String[0]);
        } else {
            // Get the next entry and keep returning until there isn't anything else to return.
            results = batchComms.getNextEntries();
        }

        if (results == null || results.size() == 0) {
            return false;
        } else {
            for (byte[] x : results) {
                BatchEntry entry = new BatchEntry();
                entry.setBytes(x);

                // Process the calibration entries.
                if ((entry.getMarker()[0] == (byte) 0xa5 || entry.getMarker()[0] == (byte) 0x05) && (entry.getMarker()[1] & 0x02) != 0) {
                    // Along with the normal readings the batches also contain the calibration records of the MTG.
                    BatchCalibrationEntryMTG calEntry = new BatchCalibrationEntryMTG();
                    calEntry.setBytes(x);

                    // Get the unix time stamp, this lacks milliseconds.
                    long calStamp = calEntry.getCalibrationTime() & 0xFFFFFFFFFFFFFFFFL;
                    // The stamp is in seconds and Date needs milliseconds. For example, 1,000,000
                    // s becomes 1,000,000,000 ms.
                    Date calEntryDate = new Date(calStamp * 1000);

                    UltrasonicCalibrationInfo calInfo = new UltrasonicCalibrationInfo();
                    calInfo.setDate(calEntryDate);
                    // Point thicknesses are divided by 1000.0, so a raw 5000 is stored as 5.0.
                    calInfo.setPoint1Thickness(calEntry.getP1Thk() / 1000.0);
                    calInfo.setPoint1Time(calEntry.getP1Time());
                    calInfo.setPoint2Thickness(calEntry.getP2Thk() / 1000.0);
                    calInfo.setPoint2Time(calEntry.getP2Time());
                    calInfo.setVelocity(calEntry.getVelocity());
                    calInfo.setUltrasonicCalibrationMethod(UltrasonicCalibrationInfo.UltrasonicCalibrationMethods.fromInteger(calEntry.getCalType()));
                    calInfo.setUltrasonicMaterial(UltrasonicCalibrationInfo.UltrasonicMaterials.fromInteger(calEntry.getMatUIndex()));

                    calInfo.setTransducerSerial(calEntry.getSerialNo());
                    calInfo.setTransducerFrequency(calEntry.getTransducerFrequency());
                    calInfo.setTransducerSize(calEntry.getTransducerSize());
                    calInfo.setTransducerDelayLineCode(calEntry.getTransducerDelayLine());

                    // The probe type packs five fields: bits 0-1 accessory, 2-4 element, 5-6
                    // damping, 7 resolution and 8 temperature. For example, 0x1A5 has bits 0, 2,
                    // 5, 7 and 8 set, so each field decodes as 1.
                    calInfo.setTransducerTypeAccessory(UltrasonicCalibrationInfo.TransducerTypeAccessory.fromInteger(calEntry.getProbeType() & 0x03));
                    calInfo.setTransducerTypeElement(UltrasonicCalibrationInfo.TransducerTypeElement.fromInteger((calEntry.getProbeType() >> 2) & 0x07));
                    calInfo.setTransducerTypeDamping(UltrasonicCalibrationInfo.TransducerTypeDamping.fromInteger((calEntry.getProbeType() >> 5) & 0x03));
                    calInfo.setTransducerTypeResolution(UltrasonicCalibrationInfo.TransducerTypeResolution.fromInteger((calEntry.getProbeType() >> 7) & 0x01));
                    calInfo.setTransducerTypeTemperature(UltrasonicCalibrationInfo.TransducerTypeTemperature.fromInteger((calEntry.getProbeType() >> 8) & 0x01));

                    ultrasonicBatch.setUltrasonicCalibrationInfo(calInfo);

                    // Import the limits from the calibration record.
                    boolean limitsEnabled = calEntry.getLimitsEnabled() != 0 & !Float.isNaN(calEntry.getLowLimit());
                    ultrasonicBatch.setLimitEnabled(0, Batch.BatchLimitTypes.LOW_LIMIT, limitsEnabled);
                    ultrasonicBatch.setLimitValue(0, Batch.BatchLimitTypes.LOW_LIMIT, calEntry.getLowLimit());

                    limitsEnabled = calEntry.getLimitsEnabled() != 0 & !Float.isNaN(calEntry.getHighLimit());
                    ultrasonicBatch.setLimitEnabled(0, Batch.BatchLimitTypes.HIGH_LIMIT, limitsEnabled);
                    ultrasonicBatch.setLimitValue(0, Batch.BatchLimitTypes.HIGH_LIMIT, calEntry.getHighLimit());

                    limitsEnabled = calEntry.getLimitsEnabled() != 0 & !Float.isNaN(calEntry.getNominal());
                    ultrasonicBatch.setLimitEnabled(0, Batch.BatchLimitTypes.NOMINAL_LIMIT, limitsEnabled);
                    ultrasonicBatch.setLimitValue(0, Batch.BatchLimitTypes.NOMINAL_LIMIT, calEntry.getNominal());

                    // Storing this entry lets later reading records in this and following calls be
                    // accepted.
                    progress.setCalibrationEntry(calEntry);
                } else if ((entry.getMarker()[0] == (byte) 0xa5 || entry.getMarker()[0] == (byte) 0x05) && progress.getCalibrationEntry() != null) {
                    BatchReadingEntryMTG readingEntry = new BatchReadingEntryMTG();
                    readingEntry.setBytes(x);

                    long readingStamp = readingEntry.getTime() & 0xFFFFFFFFFFFFFFFFL;

                    Date rdgTime = new Date(readingStamp * 1000);

                    // Marker 0x05 marks the reading as excluded by the gauge, and 0xa5 marks it as
                    // included.
                    final int RdgStatus = (entry.getMarker()[0] == (byte) 0x05) ? NativeReading.READING_MASK_GAUGE_EXCLUDED : NativeReading.READING_MASK_INCLUDED;

                    // The value order is reading, scan minimum, scan maximum.
                    // updateColumnsForReading receives the same array.
                    final double[] readings = new double[]{readingEntry.getReading(), readingEntry.getScanMin(), readingEntry.getScanMax()};

                    String modeValue = "";
                    // Mode values with no case, such as 2, leave the mode as an empty string.
                    switch (readingEntry.getMeasurementMode()) {
                        case 0:
                            modeValue = "PE";
                            break;

                        case 1:
                            modeValue = "EE";
                            break;

                        case 3:
                            modeValue = "IE";
                            break;

                        case 4:
                            modeValue = "PLAS";
                            break;
                    }

                    ultrasonicBatch.addReading(rdgTime, readings, RdgStatus, modeValue, null);
                    ultrasonicBatch.updateColumnsForReading(readings);
                }
            }

            return true;
        }
    }

    /**
     * Fills the batch's created date from the descriptor's seconds stamp and sets offset index 0
     * to 0.0. It then calls processEntry, with the batch slot as the index, until processEntry
     * reports no more records. A fresh ReadingProgress is used each time, so every call reopens
     * the batch from its first entries.
     */
    public void requestBatchReadings(GaugeConnectionBatch batch, UltrasonicBatch ultrasonicBatch) throws IOException, InterruptedException {
        ReadingProgress progress = new ReadingProgress();
        progress.setFirstEntry(true);

        BatchDescriptor descriptor = (BatchDescriptor)batch.getData();

        // Set the created date and the default offset.
        long calStamp = descriptor.getCreated() & 0xFFFFFFFFFFFFFFFFL;
        Date calEntryDate = new Date(calStamp * 1000);

        ultrasonicBatch.setCreatedDate(calEntryDate);
        ultrasonicBatch.setOffset(0, 0.0);

        while (processEntry(batch, batch.getSlot(), progress, ultrasonicBatch, mBatchComms)) {
            Thread.sleep(0);
        }
    }
}
