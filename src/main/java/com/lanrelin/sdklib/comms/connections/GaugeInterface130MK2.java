/*
 * Drives a conductivity or surface cleanliness gauge over one raw connection that carries two
 * protocol links. One link reads and writes named gauge variables, and the other lists stored
 * batches and streams their entries. The constructor opens the connection, links both channels and
 * caches the gauge's variable list, which every later variable lookup searches by name. close
 * tears this down, links first and the raw connection last. Live readings come as either one value
 * or a profile scan of several samples. A batch download may first load a table of floats, which
 * reference-format reading entries then consume in order through a shared index.
 */
package com.lanrelin.sdklib.comms.connections;

import android.os.SystemClock;

import com.lanrelin.sdklib.comms.mablethorpe.BatchCalibrationEntry130MK2;
import com.lanrelin.sdklib.comms.mablethorpe.BatchComms;
import com.lanrelin.sdklib.comms.mablethorpe.BatchDescriptor;
import com.lanrelin.sdklib.comms.mablethorpe.BatchEntry;
import com.lanrelin.sdklib.comms.mablethorpe.BatchLiveReadingEntry130MK2;
import com.lanrelin.sdklib.comms.mablethorpe.BatchReadingEntry130MK2;
import com.lanrelin.sdklib.comms.mablethorpe.RawComms;
import com.lanrelin.sdklib.comms.mablethorpe.RemoteComms;
import com.lanrelin.sdklib.comms.mablethorpe.Variable;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.NativeSurfaceCleanlinessReading;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.SurfaceCleanlinessBatch;
import com.lanrelin.sdklib.data.batch.SurfaceCleanlinessMode;
import com.lanrelin.sdklib.data.batch.SurfaceCleanlinessProfileCorrection;
import com.lanrelin.sdklib.file.ConductivityBatchFile;
import com.lanrelin.sdklib.file.SurfaceCleanlinessBatchFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class GaugeInterface130MK2 {

    private DecimalFormat mDf = new DecimalFormat();
    private DecimalFormatSymbols mDfSymbols = new DecimalFormatSymbols();

    private RawComms mRawComms;
    private RemoteComms mRemoteComms;
    /**
     * Fetched once in the constructor; every getVariable lookup searches this list, so a name the
     * gauge does not report gives null.
     */
    private ArrayList<Variable> mVariables;
    private BatchComms mBatchComms;

    /**
     * Read position in mDataEntries while decoding reference-format readings; stays -1 until
     * requestBatchReadings sets it to 0 before the entry pass.
     */
    private int mDataEntryIndex = -1;
    /**
     * Floats filled by processDataEntry and consumed in order by processEntry; cleared at the
     * start of each batch download.
     */
    private ArrayList<Float> mDataEntries = new ArrayList<>();

    /**
     * Constructor for the Mablethorpe interface. The setup of the gauge is done in a well defined order
     * by this constructor.
     *
     * The steps are:
     *  1 - Connect to the gauge using the Raw data protocol (using the port passed in via endpoint)
     *  2 - Use the raw protocol to create the remote variable interface and establish a link
     *  3 - Obtain the variable list from the gauge and store for later use
     *  4 - Create a batch interface and establish a link
     */
    public GaugeInterface130MK2(
            GaugeEndPoint endPoint) {

        // Fixes the decimal separator to '.' and grouping to a space so the formatter does not
        // follow the device locale; the symbols object is set up first and then handed to the
        // formatter.
        mDfSymbols.setDecimalSeparator('.');
        mDfSymbols.setGroupingSeparator(' ');
        mDf.setDecimalFormatSymbols(mDfSymbols);

        // Both protocol objects below run over this one raw connection, so it must exist before
        // either link is made.
        mRawComms = new RawComms(endPoint);

        mRemoteComms = new RemoteComms(mRawComms, (byte) 1);
        // The link must be up before getVariables, since the variable list is fetched over it.
        mRemoteComms.link();
        // Load the list of variables from the gauge. This is used to look up the variables used later on
        mVariables = mRemoteComms.getVariables();

        // The batch link shares the same raw connection as the remote-variable link.
        mBatchComms = new BatchComms(mRawComms, (byte) 0);
        mBatchComms.link();

    }

    /**
     * Pauses 250 ms, closes both protocol links, pauses again, then disconnects the raw transport
     * the links run over. An interrupt during either pause is ignored so the teardown still
     * completes.
     */
    public void close() {

        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            // Just continue
        }


        mRemoteComms.closeLink();
        mBatchComms.closeLink();

        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            // Just continue
        }

        mRawComms.disconnect();
    }

    /**
     * Reads PC_COMMS and writes 1 only when it differs, so a gauge already in that state gets no
     * write. The cast requires the gauge to return the value as a Byte.
     */
    public void enableBatching()  {
        Variable variable = getVariable(mVariables, "PC_COMMS");
        byte uploadStatus = (Byte)mRemoteComms.getVariable(variable);
        if (uploadStatus != 1) {
            mRemoteComms.setVariable(variable, 1);
        }
    }

    /**
     * Clears PC_COMMS and then LIVE_SCAN_STAT, each written only if not already 0. LIVE_SCAN_STAT
     * is the flag readProfileReading checks before scanning.
     */
    public void disableBatching() {

        Variable variable = getVariable(mVariables, "PC_COMMS");
        byte uploadStatus = (Byte)mRemoteComms.getVariable(variable);
        if (uploadStatus != 0) {
            mRemoteComms.setVariable(variable, 0);
        }

        variable = getVariable(mVariables, "LIVE_SCAN_STAT");
        uploadStatus = (Byte)mRemoteComms.getVariable(variable);
        if (uploadStatus != (byte)0) {
            mRemoteComms.setVariable(variable, 0);
        }
    }

    /**
     * Linear, case-insensitive search that returns the first match, so "pc_comms" finds PC_COMMS;
     * returns null when no name matches.
     */
    private Variable getVariable(ArrayList<Variable> variableList, String variableName){
        for (Variable var: variableList){
            if ( var.getName().compareToIgnoreCase(variableName) == 0){
                return var;
            }
        }
        return null;
    }

    /**
     * Reads the three variables anew on each call; batching and live support are always reported
     * as true.
     */
    public GaugeConnectionDetails getGaugeDetails(){

        GaugeConnectionDetails gaugeConnectionDetails = new GaugeConnectionDetails();

        Variable gaugeSerialVar= getVariable(mVariables, "GAUGE_SERIAL");
        Variable pcbSerialVar = getVariable(mVariables, "PCB_SERIAL");
        Variable gaugeType = getVariable(mVariables, "C_BUILD_TYPE");
        gaugeConnectionDetails.setGaugeCode((Integer)mRemoteComms.getVariable(gaugeType));
        gaugeConnectionDetails.setSupportsBatching(true);
        gaugeConnectionDetails.setSupportsLive(true);
        gaugeConnectionDetails.setGaugeId((String)mRemoteComms.getVariable(gaugeSerialVar));
        gaugeConnectionDetails.setGaugePCBId((String)mRemoteComms.getVariable(pcbSerialVar));

        return gaugeConnectionDetails;
    }

    public class CustomComparator implements Comparator<GaugeConnectionBatch> {
        @Override
        public int compare(GaugeConnectionBatch b1, GaugeConnectionBatch b2) {
            // Orders batches by ascending slot, with equal slots comparing as 0; slots 3, 1, 2
            // sort to 1, 2, 3.
            return (b1.getSlot() > b2.getSlot() ? 1 : (b1.getSlot() < b2.getSlot() ? -1 : 0));
        }
    }

    /**
     * Turns each descriptor from the batch link into a GaugeConnectionBatch that keeps the
     * descriptor as its data, then sorts the result by slot.
     */
    public ArrayList<GaugeConnectionBatch> readBatchList() {
        ArrayList<GaugeConnectionBatch> batchList = new ArrayList<>();

        ArrayList<BatchDescriptor> descriptorList = mBatchComms.getBatchList();
        for (BatchDescriptor descriptor: descriptorList) {

            GaugeConnectionBatch batch = new GaugeConnectionBatch();

            batch.setName(descriptor.getNameAsString());
            batch.setSlot(descriptor.getBatch());

            // Probe type bits of the batch data type select the file type
            switch (descriptor.getBatchDataType() & 0x600) {
                // Only bits 0x200 and 0x400 count. A type of 0x2A3 masks to 0x200 and gets a
                // surface cleanliness file. A type with both bits or neither falls to default and
                // gets no file type.
                case 0x200:
                    batch.setFileType(new SurfaceCleanlinessBatchFile(""));
                    break;
                case 0x400:
                    batch.setFileType(new ConductivityBatchFile(""));
                    break;
                default:
                    break;
            }

            batch.setData(descriptor);
            batchList.add(batch);
        }

        Collections.sort(batchList, new CustomComparator());
        return batchList;
    }

    /**
     * Result holder for the two live read methods: one value for a normal reading or
     * GaugeReadingCount values for a profile reading, plus the modes in force.
     */
    public static class LiveReading {
        private float[] mMeasurements;
        private BatchCalibrationEntry130MK2.MeasurementMode mMeasurementMode;
        private SurfaceCleanlinessMode mCleanlinessMode;
        private SurfaceCleanlinessProfileCorrection mProfileCorrection;

        public float[] getValue() {
            return mMeasurements;
        }

        public void setValue(float[] value) {
            this.mMeasurements = value;
        }

        public BatchCalibrationEntry130MK2.MeasurementMode getMeasurementMode() {
            return mMeasurementMode;
        }

        public void setMeasurementMode(BatchCalibrationEntry130MK2.MeasurementMode measurementMode) {
            this.mMeasurementMode = measurementMode;
        }

        public SurfaceCleanlinessMode getCleanlinessMode() {
            return mCleanlinessMode;
        }

        public void setCleanlinessMode(SurfaceCleanlinessMode cleanlinessMode) {
            this.mCleanlinessMode = cleanlinessMode;
        }

        public SurfaceCleanlinessProfileCorrection getProfileCorrection() {
            return mProfileCorrection;
        }

        public void setProfileCorrection(SurfaceCleanlinessProfileCorrection profileCorrection) {
            this.mProfileCorrection = profileCorrection;
        }
    }

    /**
     * Read-modify-write of GAUGE_SETTINGS. The current bytes are parsed, and only the measurement
     * mode, cleanliness mode and profile correction are replaced. The re-encoded bytes are then
     * written back, so the other settings stay as the gauge had them.
     */
    public void setLiveReading(BatchCalibrationEntry130MK2.MeasurementMode mode,
                               SurfaceCleanlinessMode cleanlinessMode,
                               SurfaceCleanlinessProfileCorrection profileCorrection) {


        Variable variable = getVariable(mVariables, "GAUGE_SETTINGS");

        byte[] settingsBytes = (byte[]) mRemoteComms.getVariable(variable);
        BatchCalibrationEntry130MK2 settings = new BatchCalibrationEntry130MK2();
        // Set before setBytes so the variable's bytes are parsed with batch-header processing off.
        settings.setProcessBatchHeader(false);
        settings.setBytes(settingsBytes);

        settings.setMeasurementMode(mode);
        settings.setBresleMode((short)SurfaceCleanlinessMode.toInteger(cleanlinessMode));
        settings.setProfileCorrection((short)SurfaceCleanlinessProfileCorrection.toInteger(profileCorrection));

        settingsBytes = settings.getBytes();
        mRemoteComms.setVariable(variable, settingsBytes);
    }

    /**
     * Reads the live value and the current mode; the cleanliness mode and profile correction are
     * always reported as Normal and None. Returns false when the gauge gives NaN, though the NaN
     * is still stored as the value.
     */
    public boolean readNormalReading(int timeout, LiveReading liveReading) throws IOException {

        // Cleared first so that a read failing partway leaves null rather than a value from an
        // earlier call.
        liveReading.setValue(null);

        Variable liveReadingVar = getVariable(mVariables, "LIVE_READING");
        Variable liveModeVar = getVariable(mVariables, "CURR_MODE");

        float reading = (float)mRemoteComms.getVariable(liveReadingVar);
        int measurementMode = (int)mRemoteComms.getVariable(liveModeVar);

        liveReading.setMeasurementMode(BatchCalibrationEntry130MK2.MeasurementMode.fromInteger(measurementMode));
        liveReading.setValue(new float[] {reading});

        liveReading.setCleanlinessMode(SurfaceCleanlinessMode.Normal);
        liveReading.setProfileCorrection(SurfaceCleanlinessProfileCorrection.None);

        return (!Float.isNaN(reading));
    }

    /**
     * Fills the modes from GAUGE_SETTINGS before anything else, so they are set even when this
     * returns false. Returns false at once, with a null value, if LIVE_SCAN_STAT is 0. Otherwise
     * it polls LIVE_SCAN until GaugeReadingCount samples are gathered or the timeout runs out.
     */
    public boolean readProfileReading(int timeout, LiveReading liveReading) throws IOException {

        liveReading.setValue(null);

        Variable liveRawVar = getVariable(mVariables, "LIVE_SCAN");
        Variable liveScanStat = getVariable(mVariables, "LIVE_SCAN_STAT");
        Variable gaugeSettings = getVariable(mVariables, "GAUGE_SETTINGS");

        byte[] settingsBytes = (byte[]) mRemoteComms.getVariable(gaugeSettings);
        BatchCalibrationEntry130MK2 settings = new BatchCalibrationEntry130MK2();
        settings.setProcessBatchHeader(false);
        settings.setBytes(settingsBytes);

        liveReading.setMeasurementMode(settings.getMeasurementMode());
        liveReading.setCleanlinessMode(SurfaceCleanlinessMode.fromInteger(settings.getBresleMode()));
        liveReading.setProfileCorrection(SurfaceCleanlinessProfileCorrection.fromInteger(settings.getProfileCorrection()));

        byte liveScanStatus = (byte)mRemoteComms.getVariable(liveScanStat);

        if (liveScanStatus == 0) {
            return false;
        }

        float[] measurements = new float[NativeSurfaceCleanlinessReading.GaugeReadingCount];
        int measurementNumber = 0;

        // The clock restarts on every accepted sample, so timeout bounds the wait between samples
        // rather than the whole scan. With timeout 2000, a scan that keeps delivering samples can
        // run past 2 s.
        long timeoutCheck = SystemClock.elapsedRealtime();
        while ( (measurementNumber < NativeSurfaceCleanlinessReading.GaugeReadingCount) &&
                (SystemClock.elapsedRealtime() - timeoutCheck < timeout)) {

            byte[] dataBytes = (byte[]) mRemoteComms.getVariable(liveRawVar);
            // LIVE_SCAN returns packed 22-byte records; a 66-byte buffer yields three entries at
            // offsets 0, 22 and 44.
            for (int index = 0; index < dataBytes.length; index += 22) {

                byte[] entryBytes = new byte[22];
                System.arraycopy(dataBytes, index, entryBytes, 0, entryBytes.length);
                BatchLiveReadingEntry130MK2 entry = new BatchLiveReadingEntry130MK2();
                entry.setBytes(entryBytes);
                // Records with status 0 are skipped, and the count check drops surplus records
                // once the array is full.
                if ((entry.getStatus() != 0x00) &&
                        (measurementNumber < NativeSurfaceCleanlinessReading.GaugeReadingCount)) {
                    measurements[measurementNumber] = entry.getConductivity();
                    measurementNumber++;
                    timeoutCheck = SystemClock.elapsedRealtime();
                }
            }
        }

        // The array is stored even when short. Unfilled slots stay 0, and the false return tells
        // the caller the scan is incomplete.
        liveReading.setValue(measurements);

        return (measurementNumber == NativeSurfaceCleanlinessReading.GaugeReadingCount);
    }

    /**
     * Downloads one batch into data. It sets the created date and resets offset 0, loads every
     * data entry into mDataEntries for reference-format batches, then walks the batch entries.
     * Each loop runs until its step method reports no more entries.
     */
    public void requestBatchReadings(GaugeConnectionBatch batch, Batch data)
            throws IOException, InterruptedException {

        ReadingProgress readingProgress = new ReadingProgress();
        readingProgress.setFirstDataEntry(true);
        readingProgress.setFirstEntry(true);

        BatchDescriptor descriptor = (BatchDescriptor)batch.getData();
        // The created time is in seconds; multiplying by 1000 gives the milliseconds Date expects,
        // so 1000 becomes 1,000,000 ms.
        data.setCreatedDate(new Date((descriptor.getCreated() & ~0L) * 1000L));
        // Starts at 0; the first calibration entry replaces it with its contamination offset while
        // the batch still has no rows.
        data.setOffset(0, 0.0);

        // Used when decoding entries that have a reference type data format. This is the list of
        // actual data entries in a reference format.
        mDataEntries.clear();

        // Check to see if we have a reference type format.
        boolean skipEntries = (descriptor.getBatchType() & BatchDescriptor.BATCH_TYPE_DATA_REFERENCE) != 0x00;
        if (skipEntries) {
            // All data entries must be loaded before readings are decoded, since each surface
            // cleanliness reading takes its samples from this list.
            while (processDataEntry(batch.getSlot(), readingProgress, data, mBatchComms)) {
                Thread.sleep(0);
            }
        }

        // The data is processed entry by entry
        mDataEntryIndex = 0;
        // The index was reset to 0 just above, so the first reading takes the first loaded data
        // entry.
        while (processEntry(batch.getSlot(), readingProgress, data, mBatchComms)) {
            Thread.sleep(0);
        }
    }

    /**
     * Per-download state shared by both step methods. Two first-call flags decide when to open the
     * slot and fetch the first entries. The latest calibration entry is also kept, and reading
     * entries are skipped until one exists.
     */
    public class ReadingProgress {
        private boolean mFirstEntry;
        private BatchCalibrationEntry130MK2 calibrationEntry;
        private boolean mFirstDataEntry;

        public boolean isFirstEntry() {
            return mFirstEntry;
        }

        public void setFirstEntry(boolean firstEntry) {
            this.mFirstEntry = firstEntry;
        }

        public BatchCalibrationEntry130MK2 getCalibrationEntry() {
            return calibrationEntry;
        }

        public void setCalibrationEntry(BatchCalibrationEntry130MK2 calibrationEntry) {
            this.calibrationEntry = calibrationEntry;
        }

        public boolean isFirstDataEntry() {
            return mFirstDataEntry;
        }

        public void setFirstDataEntry(boolean firstDataEntry) {
            this.mFirstDataEntry = firstDataEntry;
        }
    }

    /**
     * One step of the data-entry pass. The first call opens the slot and fetches the first
     * entries, and later calls fetch the next ones. It returns false on a null or empty list,
     * which ends the loop. Each record's leading four bytes are read as a little-endian float, so
     * 00 00 80 3F gives 1.0.
     */
    public boolean processDataEntry(int batchSlot, ReadingProgress entry,
                               Batch data, BatchComms comms) {

        ArrayList<byte []> dataList;

        if (entry.isFirstDataEntry()) {
            comms.open((short) batchSlot);
            dataList = comms.getFirstDataEntries();
            entry.setFirstDataEntry(false);
        } else {
            dataList = comms.getNextDataEntries();
        }

        if ((dataList == null) ||
            (dataList.size() == 0)) {
            return false;
        }

        for (byte[] data1 : dataList) {
            ByteBuffer bb = ByteBuffer.wrap(data1);
            bb = bb.order(ByteOrder.LITTLE_ENDIAN);

            float value = bb.getFloat();
            mDataEntries.add(value);
        }

        return true;
    }

    /**
     * One step of the entry pass, stepped like processDataEntry, and it opens the slot again on
     * its first call. Records whose first marker byte is neither 0xA5 nor 0x05 are ignored. For
     * the rest, bit 0x02 of the second marker byte selects calibration over reading.
     */
    public boolean processEntry(int batchSlot, ReadingProgress entry,
                                Batch data, BatchComms comms) {

        ArrayList<byte []> dataList;

        if (entry.isFirstEntry()) {
            comms.open((short) batchSlot);
            dataList = comms.getFirstEntries();
            entry.setFirstEntry(false);
        } else {
            dataList = comms.getNextEntries();
        }

        if ((dataList == null) ||
            (dataList.size() == 0)) {
            return false;
        }

        for (byte[] data1 : dataList) {

            BatchEntry genericEntry = new BatchEntry();
            genericEntry.setBytes(data1);

            // 0xA5 marks an included entry, 0x05 an entry excluded by the gauge
            if ((genericEntry.getMarker()[0] == (byte) 0xA5) ||
                (genericEntry.getMarker()[0] == (byte) 0x05)) {
                if ((genericEntry.getMarker()[1] & 0x02) != 0x00) {
                    // Calibration entry
                    BatchCalibrationEntry130MK2 calibrationEntry = new BatchCalibrationEntry130MK2();
                    calibrationEntry.setBytes(data1);
                    // Only a calibration entry seen before any reading sets the offset; later ones
                    // leave it unchanged.
                    if (data.getRowCount() == 0) {
                        data.setOffset(0, calibrationEntry.getContaminationOffset());
                    }
                    if (data instanceof SurfaceCleanlinessBatch) {
                        SurfaceCleanlinessBatch d = (SurfaceCleanlinessBatch)data;
                        d.setSurfaceCleanlinessMode(SurfaceCleanlinessMode.fromInteger(calibrationEntry.getBresleMode()));
                        d.setSurfaceProfileCorrection(SurfaceCleanlinessProfileCorrection.fromInteger(calibrationEntry.getProfileCorrection()));
                    }

                    boolean enabled;
                    // Bit 0x02 enables the low limit and bit 0x01 the high limit: a value of 3
                    // enables both, and 2 enables only the low one. The limit values are copied
                    // whether enabled or not.
                    enabled = (calibrationEntry.getLimitsEnabled() & 0x02) != 0x00;
                    data.setLimitEnabled(0, Batch.BatchLimitTypes.LOW_LIMIT, enabled);
                    enabled = (calibrationEntry.getLimitsEnabled() & 0x01) != 0x00;
                    data.setLimitEnabled(0, Batch.BatchLimitTypes.HIGH_LIMIT, enabled);
                    data.setLimitValue(0, Batch.BatchLimitTypes.LOW_LIMIT, calibrationEntry.getLowLimit());
                    data.setLimitValue(0, Batch.BatchLimitTypes.HIGH_LIMIT, calibrationEntry.getHighLimit());
                    // Stored so that later reading entries are accepted; readings that come before
                    // the first calibration entry fall through and are dropped.
                    entry.setCalibrationEntry(calibrationEntry);
                } else if (entry.getCalibrationEntry() != null) {
                    // Reading entry

                    BatchReadingEntry130MK2 readingEntry = new BatchReadingEntry130MK2();
                    readingEntry.setBytes(data1);

                    // Seconds to milliseconds, as for the created date.
                    Date d = new Date((readingEntry.getTime() & ~0L) * 1000L);

                    // The first marker byte carries over: 0x05 marks the reading as
                    // gauge-excluded, 0xA5 as included.
                    int readingMask = (genericEntry.getMarker()[0] == (byte) 0x05) ?
                            NativeReading.READING_MASK_GAUGE_EXCLUDED :
                            NativeReading.READING_MASK_INCLUDED;

                    // Multi-sample surface cleanliness readings take their samples from
                    // mDataEntries. With the index at 4 and three entries, a reading takes items
                    // 4, 5 and 6 and leaves the index at 7. Anything else is stored as one
                    // conductivity value.
                    if ( (readingEntry.getNumberOfEntries() > 0 ) && (data instanceof SurfaceCleanlinessBatch)) {
                        NativeSurfaceCleanlinessReading reading;
                        reading = (NativeSurfaceCleanlinessReading)data.allocateReading();

                        float[] rawReading = new float[readingEntry.getNumberOfEntries()];
                        for (int index = 0; index < readingEntry.getNumberOfEntries(); index++) {
                            rawReading[index] = mDataEntries.get(mDataEntryIndex++);
                        }

                        reading.initialiseSurfaceCleanliness(rawReading);
                        data.addReading(d, readingMask, reading);

                        // The decoded reading's value for each column is collected and passed to
                        // updateColumnsForReading.
                        double[] values = new double[data.getColumnCount()];
                        for (int column = 0; column < data.getColumnCount(); column++) {
                            values[column] = reading.getValue(column);
                        }

                        data.updateColumnsForReading(values);
                    } else {
                        data.addReading(d, new double[]{readingEntry.getConductivity()}, readingMask, null);
                    }
                }
            }
        }

        return true;
    }

    public double getMapScaling() {

        // Reads GET_MAP_SCALE as a Float; the return widens it to double.
        Variable mapScaleVar = getVariable(mVariables, "GET_MAP_SCALE");
        float mapScale = (Float) mRemoteComms.getVariable(mapScaleVar);
        return mapScale;
    }

}
