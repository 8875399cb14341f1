/*
 * Reads identification, live readings and stored dry film thickness batches from a gauge, using
 * three comms layers over one endpoint. A RawComms connection is shared by a RemoteComms session,
 * which gets and sets named gauge variables, and a BatchComms session, which lists batches and
 * fetches their entries. The constructor links both sessions and caches the variable list, which
 * the other methods search by name. A batch download calls readBatchList to choose a slot, then
 * requestBatchReadings, which calls processEntry repeatedly and keeps its state in a
 * ReadingProgress. close shuts both sessions before the raw connection.
 */
package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.comms.mablethorpe.BatchCalibrationEntry500;
import com.lanrelin.sdklib.comms.mablethorpe.BatchComms;
import com.lanrelin.sdklib.comms.mablethorpe.BatchDescriptor;
import com.lanrelin.sdklib.comms.mablethorpe.BatchEntry;
import com.lanrelin.sdklib.comms.mablethorpe.BatchGridInfoMTG;
import com.lanrelin.sdklib.comms.mablethorpe.BatchReadingEntry500;
import com.lanrelin.sdklib.comms.mablethorpe.BatchReadingLive500;
import com.lanrelin.sdklib.comms.mablethorpe.RawComms;
import com.lanrelin.sdklib.comms.mablethorpe.RemoteComms;
import com.lanrelin.sdklib.comms.mablethorpe.Variable;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.CalibrationInfo;
import com.lanrelin.sdklib.data.batch.CalibrationMethods;
import com.lanrelin.sdklib.data.batch.DryFilmThicknessBatch;
import com.lanrelin.sdklib.data.batch.SingleColumnCalibrationTypes;
import com.lanrelin.sdklib.file.DryFilmThicknessBatchFile;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GaugeInterface500 {
    /**
     * getGaugeDetails reports batching support only when the gauge's C_BUILD_TYPE value equals
     * this code.
     */
    private static final int BuildCode500T = 34405;
    private DecimalFormat mDf = new DecimalFormat();
    private DecimalFormatSymbols mDfSymbols = new DecimalFormatSymbols();
    private BatchComms mBatchComms;
    private RawComms mRawComms;
    private RemoteComms mRemoteComms;
    private ArrayList<Variable> mVariables;

    public GaugeInterface500(GaugeEndPoint gaugeEndPoint) {
        // Fixes '.' as the decimal point and a space as the grouping separator, so the formatter's
        // symbols do not depend on the default locale.
        mDfSymbols.setDecimalSeparator('.');
        mDfSymbols.setGroupingSeparator(' ');
        mDf.setDecimalFormatSymbols(mDfSymbols);

        // Instantiate raw comms layer
        mRawComms = new RawComms(gaugeEndPoint);

        // Instantiate remote comms
        mRemoteComms = new RemoteComms(mRawComms, (byte) 1);
        // The remote link is opened before getVariables is called, and the returned list is kept
        // for every later name lookup.
        mRemoteComms.link();
        mVariables = mRemoteComms.getVariables();

        // Instantiate batch comms
        mBatchComms = new BatchComms(mRawComms, (byte) 0);
        mBatchComms.link();
    }

    public void close() {
        try {
            // Waits 250 ms before closing the two sessions and again before disconnecting; an
            // interrupt just cuts a wait short. Both sessions are closed before the raw connection
            // they use is disconnected.
            Thread.sleep(250);
        } catch (InterruptedException e1) {
        }

        mRemoteComms.closeLink();
        mBatchComms.closeLink();

        try {
            Thread.sleep(250);
        } catch (InterruptedException e1) {
        }

        mRawComms.disconnect();
    }

    public void enableBatching() {
        // Reads PC_COMMS first and writes 1 only when it holds another value, so a gauge already
        // in that state gets no write. The value is cast to Byte, and getVariable returns null if
        // the name is absent.
        Variable v = getVariable(mVariables, "PC_COMMS");
        if (((Byte) mRemoteComms.getVariable(v)).byteValue() != 1) {
            mRemoteComms.setVariable(v, (byte) 1);
        }
    }

    public void disableBatching() {
        Variable v = getVariable(mVariables, "PC_COMMS");
        // Writes 0 only when PC_COMMS is not already 0. LAST_RDG is then always set to 1; it is
        // the variable that readReading polls.
        if (((Byte) mRemoteComms.getVariable(v)).byteValue() != 0) {
            mRemoteComms.setVariable(v, (byte) 0);
        }

        Variable vClear = getVariable(mVariables, "LAST_RDG");
        mRemoteComms.setVariable(vClear, (byte) 1);
    }

    /**
     * Linear search that ignores case and returns the first match, or null when no variable has
     * the name. The parameter hides the field of the same name, but callers pass that field.
     */
    private Variable getVariable(ArrayList<Variable> mVariables, String name) {
        for (int i = 0; i < mVariables.size(); i++) {
            if (mVariables.get(i).getName().compareToIgnoreCase(name) == 0)
                return mVariables.get(i);
        }

        return null;
    }

    public GaugeConnectionDetails getGaugeDetails() {
        GaugeConnectionDetails details = new GaugeConnectionDetails();

        Variable vGaugeSerial = getVariable(mVariables, "GAUGE_SERIAL");
        Variable vGaugePCBSerial = getVariable(mVariables, "PCB_SERIAL");
        Variable vBuildType = getVariable(mVariables, "C_BUILD_TYPE");

        // The build type is read once and used both for the batching test and as the reported
        // gauge code; live support is reported for every gauge.
        int code = (int) mRemoteComms.getVariable(vBuildType);
        details.setSupportsBatching(code == BuildCode500T);
        details.setSupportsLive(true);
        details.setGaugeId((String) mRemoteComms.getVariable(vGaugeSerial));
        details.setGaugePCBId((String) mRemoteComms.getVariable(vGaugePCBSerial));
        details.setGaugeCode(code);

        return details;
    }

    public ArrayList<GaugeConnectionBatch> readBatchList() {
        ArrayList<GaugeConnectionBatch> batches = new ArrayList<>();

        //Request list of batches from gauge
        for (BatchDescriptor i : mBatchComms.getBatchList()) {
            // Builds one entry per descriptor returned by the gauge. The descriptor is kept as the
            // entry's data, because processEntry and requestBatchReadings cast it back to read the
            // batch type and creation time.
            GaugeConnectionBatch batch = new GaugeConnectionBatch();

            batch.setName(i.getNameAsString());
            batch.setSlot(i.getBatch());
            batch.setFileType(new DryFilmThicknessBatchFile(""));
            batch.setData(i);

            batches.add(batch);
        }

        // Sorts ascending by slot number, whatever order the gauge listed the batches in.
        Collections.sort(batches, new CustomComparator());
        return batches;
    }

    public boolean readReading(int mode, BatchReadingLive500 reading) throws IOException {
        boolean result = false;
        Variable vLiveReading = getVariable(mVariables, "LAST_RDG");
        byte[] liveReadingBytes = (byte[]) mRemoteComms.getVariable(vLiveReading);
        // Reading fails when the variable yields null or no bytes. The reading object is filled
        // before the status check, so the caller's object changes even when the result is false; a
        // status byte of 0xFF gives false.
        if ((liveReadingBytes != null) && (liveReadingBytes.length > 0)) {
            reading.setBytes(liveReadingBytes);
            if ((reading.getStatus() & 0xFF) != 255) {
                result = true;
            }
        }
        return result;
    }

    public boolean processEntry(GaugeConnectionBatch gaugeConnectionBatch,
                                int slotNumber,
                                ReadingProgress readingProgress,
                                DryFilmThicknessBatch mBatch,
                                BatchComms entryComms) {
        ArrayList<byte[]> entries;

        // processEntry handles one block of entries per call and returns false once the gauge
        // sends none, which ends the loop in requestBatchReadings. The first call opens the slot
        // and sets up the grid layout; later calls ask for the next block.
        if (readingProgress.isFirstEntry()) {
            //Open batch on device
            entryComms.open((short) slotNumber);
            // Grid batches take their column count, row count and fill direction from the stats
            // block. Other batches get zero rows and columns and the Right direction.
            if ((((BatchDescriptor) gaugeConnectionBatch.getData()).getBatchType() & BatchDescriptor.BATCH_TYPE_GRID) != 0) {
                byte[] batchInfo = entryComms.getStats();
                BatchGridInfoMTG grid = new BatchGridInfoMTG();
                grid.setBytes(batchInfo);
                mBatch.setBatchGridColumns(grid.getNumberOfColumns());
                mBatch.setBatchGridRows(grid.getNumberOfRows());
                mBatch.setBatchGridDirection(Batch.BatchGridDirections.fromInt(grid.getIncrementDirection()));
            } else {
                mBatch.setBatchGridColumns(0);
                mBatch.setBatchGridRows(0);
                mBatch.setBatchGridDirection(Batch.BatchGridDirections.Right);
            }
            entries = entryComms.getFirstEntries();
            // Clearing the flag makes the next call fetch the next block instead of reopening the
            // batch.
            readingProgress.setFirstEntry(false);
            mBatch.setVisibleColumns(new String[]{});
        } else
            entries = entryComms.getNextEntries();

        // A null or empty block marks the end of the batch; the slot is not closed here.
        if ((entries == null) || (entries.size() == 0))
            return false;

        //Process every entry
        for (byte[] entry : entries) {
            BatchEntry e = new BatchEntry();
            e.setBytes(entry);

            // A first marker byte of 0xA5 or 0x05 with bit 0x02 set in the second byte marks a
            // calibration entry. The same first byte without that bit marks a reading entry.
            if (((e.getMarker()[0] == (byte) 0xA5) || (e.getMarker()[0] == 0x05)) && ((e.getMarker()[1] & (byte) 0x02L) != 0)) {
                BatchCalibrationEntry500 calibrationEntry = new BatchCalibrationEntry500();
                calibrationEntry.setBytes(entry);
                // Bits 10 to 12 of the probe type give the substrate and bits 13 to 15 the serial
                // number. For example, 0x2C00 gives (11 & 7) = 3, Plastic, and serial 1, so the
                // probe type becomes "P1".
                GaugeSubstrate substrate = GaugeSubstrate.fromInt((byte) ((calibrationEntry.getProbeType() >> 10) & 7));
                int serialNumber = (calibrationEntry.getProbeType() >> 13) & 7;

                // The switch has no default, so Unused and the Unknown substrates leave the
                // batch's probe type unchanged.
                switch (substrate) {
                    case Concrete:
                        mBatch.setProbeType(String.format("C%d", serialNumber));
                        break;
                    case Wood:
                        mBatch.setProbeType(String.format("W%d", serialNumber));
                        break;
                    case Metal:
                        mBatch.setProbeType(String.format("M%d", serialNumber));
                        break;
                    case Plastic:
                        mBatch.setProbeType(String.format("P%d", serialNumber));
                        break;
                }

                // ANDing with all bits set leaves the seconds value unchanged but makes the
                // arithmetic long, so multiplying by 1000 for milliseconds does not overflow int.
                Date ti0 = new Date(((~0L) & calibrationEntry.getCalibrationTime()) * 1000);
                CalibrationInfo ci0 = new CalibrationInfo();
                ci0.setMaterial("");
                // Unrecognised codes come back from fromInt as ZeroSet and so set the Zero method.
                // Only Material sets a material name, and the others keep the empty one set above.
                switch (GaugeCalibrationMethods.fromInt(calibrationEntry.getCalType())) {
                    case Factory:
                        mBatch.setCalibrationMethod(CalibrationMethods.Factory);
                        ci0.setFactory(true);
                        break;
                    case Material:
                        mBatch.setCalibrationMethod(CalibrationMethods.CoatingMaterial);
                        ci0.setMaterial(calibrationEntry.getMaterial());
                        break;
                    case ZeroSet:
                    case ZeroSetRemote:
                        mBatch.setCalibrationMethod(CalibrationMethods.Zero);
                        break;
                    case Velocity:
                        mBatch.setCalibrationMethod(CalibrationMethods.Velocity);
                        break;
                    case TwoPoint:
                        mBatch.setCalibrationMethod(CalibrationMethods.TwoPoint);
                        ci0.setPoint1(calibrationEntry.getP1Thk());
                        ci0.setPoint2(calibrationEntry.getP2Thk());
                        break;
                    case SinglePoint:
                        mBatch.setCalibrationMethod(CalibrationMethods.OnePoint);
                        ci0.setPoint1(calibrationEntry.getP1Thk());
                        break;
                    case ReferenceThickness:
                        mBatch.setCalibrationMethod(CalibrationMethods.None);
                        break;
                }
                ci0.setEnabled(true);
                ci0.setCalibrationType(SingleColumnCalibrationTypes.Ultrasonic);
                ci0.setDateAsDate(ti0);
                ci0.setVelocity(calibrationEntry.getVelocity());

                mBatch.setCalibrationInfo(0, ci0);
                // Each limit is enabled only when the limits flag is nonzero and the value is not
                // NaN, but the value is stored either way. Values are scaled by 1000, so a low
                // limit of 0.25 is stored as 250.
                mBatch.setLimitEnabled(0, Batch.BatchLimitTypes.LOW_LIMIT, ((calibrationEntry.getLimitsEnabled() != 0) & !Float.isNaN(calibrationEntry.getLowLimit())));
                mBatch.setLimitValue(0, Batch.BatchLimitTypes.LOW_LIMIT, (calibrationEntry.getLowLimit() * 1000.0));

                mBatch.setLimitEnabled(0, Batch.BatchLimitTypes.HIGH_LIMIT, ((calibrationEntry.getLimitsEnabled() != 0) & !Float.isNaN(calibrationEntry.getHighLimit())));
                mBatch.setLimitValue(0, Batch.BatchLimitTypes.HIGH_LIMIT, (calibrationEntry.getHighLimit() * 1000.0));

                mBatch.setLimitEnabled(0, Batch.BatchLimitTypes.NOMINAL_LIMIT, ((calibrationEntry.getLimitsEnabled() != 0) & !Float.isNaN(calibrationEntry.getNominal())));
                mBatch.setLimitValue(0, Batch.BatchLimitTypes.NOMINAL_LIMIT, (calibrationEntry.getNominal() * 1000.0));

                mBatch.setProbeId(calibrationEntry.getSerialNo());
                // Storing the entry lets later reading entries through, in this block and in later
                // ones, because the same ReadingProgress is passed on each call.
                readingProgress.setCalibrationEntry(calibrationEntry);
            } else if (((e.getMarker()[0] == (byte) 0xA5) || (e.getMarker()[0] == 0x05)) && (readingProgress.getCalibrationEntry() != null)) {
                BatchReadingEntry500 readingEntry = new BatchReadingEntry500();
                readingEntry.setBytes(entry);

                Date timestamp = new Date(((~0L) & readingEntry.getTime()) * 1000);
                // A marker of 0xA5 stores the reading as included; 0x05 stores it as excluded by
                // the gauge.
                int mask = e.getMarker()[0] == (byte) 0xA5 ? NativeReading.READING_MASK_INCLUDED : NativeReading.READING_MASK_GAUGE_EXCLUDED;
                // Reading, scan minimum and scan maximum are each scaled by 1000, so a reading of
                // 0.125 becomes 125.
                double[] thicknesses = new double[]{readingEntry.getReading() * 1000, readingEntry.getScanMin() * 1000, readingEntry.getScanMax() * 1000};

                mBatch.addReading(timestamp, thicknesses, mask, "", null);
                mBatch.updateColumnsForReading(thicknesses);
            }
        }

        return true;
    }

    public void requestBatchReadings(GaugeConnectionBatch gaugeConnectionBatch,
                                     DryFilmThicknessBatch mBatch
    ) throws IOException, InterruptedException {

        int batchNumber;
        BatchComms entryComms;
        // Each download uses a new ReadingProgress, so the first processEntry call always opens
        // the slot and no earlier calibration entry carries over.
        ReadingProgress control = new ReadingProgress();

        control.setFirstEntry(true);
        batchNumber = gaugeConnectionBatch.getSlot();
        BatchDescriptor d = (BatchDescriptor) gaugeConnectionBatch.getData();
        // The descriptor's creation time, in seconds, is widened to long and turned into
        // milliseconds, as for the entry timestamps.
        mBatch.setCreatedDate(new Date((~0L & d.getCreated()) * 1000));
        mBatch.setOffset(0, 0);

        entryComms = mBatchComms;

        //Request and process readings from gauge
        while (processEntry(gaugeConnectionBatch, batchNumber, control, mBatch, entryComms)) {
            // Sleeping for zero milliseconds between blocks makes the loop throw
            // InterruptedException if the thread has been interrupted.
            Thread.sleep(0);
        }
    }

    public class CustomComparator implements Comparator<GaugeConnectionBatch> {
        @Override
        public int compare(GaugeConnectionBatch o1, GaugeConnectionBatch o2) {
            // Orders batches by ascending slot and returns 0 for equal slots, using comparisons
            // rather than subtraction.
            return (o1.getSlot() > o2.getSlot()) ? 1 : (o1.getSlot() < o2.getSlot()) ? -1 : 0;
        }
    }

    /**
     * Carries state between processEntry calls for one download: whether the slot still has to be
     * opened, and the most recent calibration entry, which gates reading entries.
     */
    public class ReadingProgress {
        private boolean mFirstEntry;
        private BatchCalibrationEntry500 calibrationEntry;

        public boolean isFirstEntry() {
            return mFirstEntry;
        }

        public void setFirstEntry(boolean mFirstEntry) {
            this.mFirstEntry = mFirstEntry;
        }

        public BatchCalibrationEntry500 getCalibrationEntry() {
            return calibrationEntry;
        }

        public void setCalibrationEntry(BatchCalibrationEntry500 calibrationEntry) {
            this.calibrationEntry = calibrationEntry;
        }
    }

    /**
     * Maps the calibration type code from a calibration entry to a method. The lookup table is
     * built from each constant's code when the class loads.
     */
    public enum GaugeCalibrationMethods {
        ZeroSet(0),
        ZeroSetRemote(1),
        Velocity(2),
        Material(3),
        SinglePoint(4),
        TwoPoint(5),
        ReferenceThickness(6),
        Factory(7);
        private static final Map<Integer, GaugeCalibrationMethods> intToTypeMap = new HashMap<>();

        static {
            for (GaugeCalibrationMethods type : GaugeCalibrationMethods.values()) {
                intToTypeMap.put(type.mValue, type);
            }
        }

        private final int mValue;

        private GaugeCalibrationMethods(int value) {
            this.mValue = value;
        }

        /**
         * The byte is widened to int before the lookup, so a negative byte or any code above 7
         * finds no match and falls back to ZeroSet.
         */
        public static GaugeCalibrationMethods fromInt(byte value) {
            GaugeCalibrationMethods type = intToTypeMap.get((int) value);
            if (type == null) {
                type = GaugeCalibrationMethods.ZeroSet;
            }
            return type;
        }

        public byte getValue() {
            return (byte) mValue;
        }
    }

    /**
     * Maps the 3-bit substrate field of a probe type, so every value from 0 to 7 has a constant.
     * Codes 0 and 5 to 7 set no probe type in processEntry.
     */
    public enum GaugeSubstrate {
        Unused(0),
        Concrete(1),
        Wood(2),
        Plastic(3),
        Metal(4),
        Unknown1(5),
        Unknown2(6),
        Unknown3(7);
        private static final Map<Integer, GaugeSubstrate> intToTypeMap = new HashMap<>();

        static {
            for (GaugeSubstrate type : GaugeSubstrate.values()) {
                intToTypeMap.put(type.mValue, type);
            }
        }

        private final int mValue;

        private GaugeSubstrate(int value) {
            this.mValue = value;
        }

        /**
         * Values outside 0 to 7, which the 3-bit mask in processEntry cannot produce, fall back to
         * Unused.
         */
        public static GaugeSubstrate fromInt(byte value) {
            GaugeSubstrate type = intToTypeMap.get((int) value);
            if (type == null) {
                type = GaugeSubstrate.Unused;
            }
            return type;
        }

        public byte getValue() {
            return (byte) mValue;
        }
    }
}
