/*
 * Drives the 510 adhesion gauge through two sessions on one RawComms link: a RemoteComms session
 * for named variables and a BatchComms session for stored batches. The constructor links both and
 * caches the variable list, and every accessor looks its variable up by name in that cache, then
 * reads or writes it with a cast to the variable's value type. readBatchList returns slot-sorted
 * entries carrying their BatchDescriptor. requestBatchReadings then uses that descriptor and calls
 * processEntry repeatedly, which opens the slot once and turns each entry into settings or an
 * adhesion reading. close ends both sessions before the raw link.
 */
package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.comms.mablethorpe.BatchComms;
import com.lanrelin.sdklib.comms.mablethorpe.BatchDescriptor;
import com.lanrelin.sdklib.comms.mablethorpe.BatchEntry;
import com.lanrelin.sdklib.comms.mablethorpe.BatchReadingEntry510;
import com.lanrelin.sdklib.comms.mablethorpe.RawComms;
import com.lanrelin.sdklib.comms.mablethorpe.RemoteComms;
import com.lanrelin.sdklib.comms.mablethorpe.Variable;
import com.lanrelin.sdklib.data.NativeAdhesionReading;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.AdhesionBatch;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.file.AdhesionBatchFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Drives the 510 adhesion gauge over the remote variable and batch protocols that share one raw
 * connection. The pull test is run through these variables:
 * <ul>
 * <li>MEAS_STATE (byte): the MeasurementState; writing Running starts a pull, Stopped stops it;</li>
 * <li>LIVE_READING (float): the current pull pressure in MPa, NaN when there is none;</li>
 * <li>LIVE_POINTS (bytes): the MeasurementState, then the plot points gathered since the last read
 * as float pairs of pressure (MPa) and time (s);</li>
 * <li>SAVE_RDG (byte): the SaveReadingState of the gauge's save question;</li>
 * <li>LIVE_SETTINGS (bytes): the AdhesionSettings block.</li>
 * </ul>
 */
public class GaugeInterface510 {
    private RawComms mRawComms;
    private RemoteComms mRemoteComms;
    private BatchComms mBatchComms;
    /**
     * Filled once in the constructor and searched by getVariable; a name the gauge did not list
     * gives null.
     */
    private ArrayList<Variable> mVariables;

    /**
     * Codes match the MEAS_STATE byte; getValue narrows the stored int back to a byte for writing.
     */
    public enum MeasurementState {
        Stopped(0),
        Running(1),
        Suspended(2),
        Rewinding(3);

        private final int mValue;

        MeasurementState(int value) {
            mValue = value;
        }

        /**
         * Unknown codes read as Stopped.
         */
        public static MeasurementState fromInt(byte value) {
            // Linear search over the constants. For example code 2 gives Suspended, and code 7
            // falls through to the default.
            for (MeasurementState state : values()) {
                if (state.mValue == value) {
                    return state;
                }
            }
            return Stopped;
        }

        public byte getValue() {
            return (byte) mValue;
        }
    }

    /**
     * State of the question whether to save the last pull: none asked, waiting for an answer,
     * accepted or declined.
     */
    public enum SaveReadingState {
        None(0),
        Pending(1),
        Accept(2),
        Decline(3);

        private final int mValue;

        SaveReadingState(int value) {
            mValue = value;
        }

        /**
         * Unknown codes read as None.
         */
        public static SaveReadingState fromInt(byte value) {
            // Linear search; for example code 1 gives Pending, and any code without a constant
            // gives the default.
            for (SaveReadingState state : values()) {
                if (state.mValue == value) {
                    return state;
                }
            }
            return None;
        }

        public byte getValue() {
            return (byte) mValue;
        }
    }

    public static class LiveReading {
        private final float mValue;

        LiveReading(float value) {
            mValue = value;
        }

        /**
         * Pull pressure in MPa, NaN when the gauge has none.
         */
        public float getValue() {
            return mValue;
        }
    }

    /**
     * Plot points fetched in one poll, with the measurement state at that time.
     */
    public static class PullPoints {
        private final float[] mPoints;
        private final MeasurementState mMeasurementState;

        PullPoints(float[] points, MeasurementState measurementState) {
            mPoints = points;
            mMeasurementState = measurementState;
        }

        /**
         * Pairs of pressure (MPa) and time (s); NaN marks a missing pressure.
         */
        public float[] getPoints() {
            return mPoints;
        }

        public MeasurementState getMeasurementState() {
            return mMeasurementState;
        }
    }

    /**
     * Pull test settings. Block layout, little endian: dolly size (1), pull to maximum (1), reading
     * rate (1), limit in MPa (float), target rate in MPa/s (float), hold time in s (float).
     */
    public static class AdhesionSettings {
        /**
         * 3 one-byte fields plus three 4-byte floats: 1+1+1+4+4+4 = 15.
         */
        static final int SIZE = 15;

        private AdhesionBatch.DollySize mDollySize = AdhesionBatch.DollySize.Size10mm;
        private boolean mPullToMax = true;
        private NativeAdhesionReading.ReadingRate mReadingRate = NativeAdhesionReading.ReadingRate.Off;
        /**
         * Held as a double but sent as a float, so toBytes may lose precision.
         */
        private double mLimit;
        private double mTargetRate;
        private double mHoldTime;

        public AdhesionBatch.DollySize getDollySize() {
            return mDollySize;
        }

        public void setDollySize(AdhesionBatch.DollySize dollySize) {
            mDollySize = dollySize;
        }

        public boolean isPullToMax() {
            return mPullToMax;
        }

        public void setPullToMax(boolean pullToMax) {
            mPullToMax = pullToMax;
        }

        public NativeAdhesionReading.ReadingRate getReadingRate() {
            return mReadingRate;
        }

        public void setReadingRate(NativeAdhesionReading.ReadingRate readingRate) {
            mReadingRate = readingRate;
        }

        public double getLimit() {
            return mLimit;
        }

        public void setLimit(double limit) {
            mLimit = limit;
        }

        public double getTargetRate() {
            return mTargetRate;
        }

        public void setTargetRate(double targetRate) {
            mTargetRate = targetRate;
        }

        public double getHoldTime() {
            return mHoldTime;
        }

        public void setHoldTime(double holdTime) {
            mHoldTime = holdTime;
        }

        /**
         * Reads the block at offset; a block cut short leaves the defaults.
         */
        static AdhesionSettings fromBytes(byte[] bytes, int offset) {
            AdhesionSettings settings = new AdhesionSettings();
            // Needs at least SIZE bytes after offset. For example a 20-byte array read at offset 5
            // has 15 bytes left and is parsed, while at offset 6 only 14 are left and the defaults
            // stay.
            if ((bytes != null) && (bytes.length - offset >= SIZE)) {
                ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
                // The reads below are relative, each moving the position on by the size of its
                // field.
                buffer.position(offset);
                settings.mDollySize = AdhesionBatch.DollySize.fromInt(buffer.get());
                // Any nonzero byte counts as true.
                settings.mPullToMax = buffer.get() != 0;
                settings.mReadingRate = NativeAdhesionReading.ReadingRate.fromInt(buffer.get());
                settings.mLimit = buffer.getFloat();
                settings.mTargetRate = buffer.getFloat();
                settings.mHoldTime = buffer.getFloat();
            }
            return settings;
        }

        byte[] toBytes() {
            ByteBuffer buffer = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN);
            buffer.put(mDollySize.getValue());
            buffer.put((byte) (mPullToMax ? 1 : 0));
            buffer.put(mReadingRate.getValue());
            // The doubles are narrowed to float, matching the 4-byte fields that fromBytes reads
            // back.
            buffer.putFloat((float) mLimit);
            buffer.putFloat((float) mTargetRate);
            buffer.putFloat((float) mHoldTime);
            // The buffer was allocated with exactly SIZE bytes and every byte is written, so the
            // array is the whole block.
            return buffer.array();
        }
    }

    public class CustomComparator implements Comparator<GaugeConnectionBatch> {
        @Override
        public int compare(GaugeConnectionBatch o1, GaugeConnectionBatch o2) {
            // Orders by ascending slot. Equal slots compare as 0, and Collections.sort is stable,
            // so such entries keep their listed order.
            return (o1.getSlot() > o2.getSlot()) ? 1 : (o1.getSlot() < o2.getSlot()) ? -1 : 0;
        }
    }

    /**
     * Carries state between processEntry calls: whether the slot still needs opening.
     */
    public class ReadingProgress {
        /**
         * False by default; requestBatchReadings sets it true before the first processEntry call.
         */
        private boolean mFirstEntry;

        public boolean isFirstEntry() {
            return mFirstEntry;
        }

        public void setFirstEntry(boolean firstEntry) {
            mFirstEntry = firstEntry;
        }
    }

    public GaugeInterface510(GaugeEndPoint endPoint) {
        mRawComms = new RawComms(endPoint);

        // The remote link must be up before the variable list is read; later lookups use it.
        mRemoteComms = new RemoteComms(mRawComms, (byte) 1);
        mRemoteComms.link();
        mVariables = mRemoteComms.getVariables();

        // The batch session is linked after the remote session and its variable lookup.
        mBatchComms = new BatchComms(mRawComms, (byte) 0);
        mBatchComms.link();
    }

    /**
     * Both links close before the shared raw connection; interrupts during the pauses are ignored.
     */
    public void close() {
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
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
     * PC_COMMS is written only when it differs from the wanted value.
     */
    public void enableBatching() {
        // Reads first and unboxes the value as a Byte, so PC_COMMS must hold a byte value.
        Variable v = getVariable(mVariables, "PC_COMMS");
        if ((Byte) mRemoteComms.getVariable(v) != 1) {
            mRemoteComms.setVariable(v, 1);
        }
    }

    public void disableBatching() {
        // Same read-then-write as enableBatching, with the value 0.
        Variable v = getVariable(mVariables, "PC_COMMS");
        if ((Byte) mRemoteComms.getVariable(v) != 0) {
            mRemoteComms.setVariable(v, 0);
        }
    }

    /**
     * Names match ignoring case; null when none matches.
     */
    private Variable getVariable(ArrayList<Variable> variables, String name) {
        for (Variable variable : variables) {
            if (variable.getName().compareToIgnoreCase(name) == 0) {
                return variable;
            }
        }
        return null;
    }

    /**
     * Batching and live support are always reported; the ids and the build code each take a
     * separate remote read.
     */
    public GaugeConnectionDetails getGaugeDetails() {
        GaugeConnectionDetails details = new GaugeConnectionDetails();

        details.setSupportsBatching(true);
        details.setSupportsLive(true);
        details.setGaugeId((String) mRemoteComms.getVariable(getVariable(mVariables, "GAUGE_SERIAL")));
        details.setGaugePCBId((String) mRemoteComms.getVariable(getVariable(mVariables, "PCB_SERIAL")));
        // The cast expects C_BUILD_TYPE to hold an Integer.
        details.setGaugeCode((Integer) mRemoteComms.getVariable(getVariable(mVariables, "C_BUILD_TYPE")));

        return details;
    }

    public MeasurementState getCurrentState() {
        // One remote read of MEAS_STATE, decoded by fromInt.
        return MeasurementState.fromInt((Byte) mRemoteComms.getVariable(getVariable(mVariables, "MEAS_STATE")));
    }

    /**
     * Asks the gauge to start a pull; it stays Stopped while a reading waits for confirmation, or
     * Suspended when the motor is.
     */
    public void startMeasurement() {
        // The write does not confirm the change; getCurrentState or getPoints shows whether the
        // pull actually started.
        mRemoteComms.setVariable(getVariable(mVariables, "MEAS_STATE"), MeasurementState.Running.getValue());
    }

    public void stopMeasurement() {
        mRemoteComms.setVariable(getVariable(mVariables, "MEAS_STATE"), MeasurementState.Stopped.getValue());
    }

    /**
     * With no points block the points are empty and the state is read from MEAS_STATE.
     */
    public PullPoints getPoints() {
        // The block is one state byte followed by floats. For example 17 bytes give the state plus
        // 4 floats, which make two pressure-time pairs. With 19 bytes, remaining/4 is still 4 and
        // the 2 trailing bytes are ignored.
        byte[] bytes = (byte[]) mRemoteComms.getVariable(getVariable(mVariables, "LIVE_POINTS"));
        if ((bytes == null) || (bytes.length == 0)) {
            // This path makes a second remote read, of MEAS_STATE, to get the state.
            return new PullPoints(new float[0], getCurrentState());
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        MeasurementState state = MeasurementState.fromInt(buffer.get());
        float[] points = new float[buffer.remaining() / 4];
        for (int i = 0; i < points.length; i++) {
            points[i] = buffer.getFloat();
        }
        return new PullPoints(points, state);
    }

    public LiveReading getLiveReading() {
        Object value = mRemoteComms.getVariable(getVariable(mVariables, "LIVE_READING"));
        // Any value that is not a Float, null included, becomes NaN, so callers test with isNaN
        // instead of checking for null.
        return new LiveReading((value instanceof Float) ? (Float) value : Float.NaN);
    }

    public SaveReadingState getLiveReadingQuestionState() {
        // Unboxed as a Byte, so SAVE_RDG must hold a byte; unknown codes map to None.
        return SaveReadingState.fromInt((Byte) mRemoteComms.getVariable(getVariable(mVariables, "SAVE_RDG")));
    }

    public void setLiveReadingQuestionState(SaveReadingState state) {
        // Used to answer the gauge's save question, for example with Accept or Decline.
        mRemoteComms.setVariable(getVariable(mVariables, "SAVE_RDG"), state.getValue());
    }

    public AdhesionSettings getLiveSettings() {
        // A null or short block yields the default settings, through the checks in fromBytes.
        return AdhesionSettings.fromBytes((byte[]) mRemoteComms.getVariable(getVariable(mVariables, "LIVE_SETTINGS")), 0);
    }

    public void setLiveSettings(AdhesionSettings settings) {
        // Always sends the full 15-byte block.
        mRemoteComms.setVariable(getVariable(mVariables, "LIVE_SETTINGS"), settings.toBytes());
    }

    /**
     * Returned in ascending slot order; each entry keeps its descriptor as data.
     */
    public ArrayList<GaugeConnectionBatch> readBatchList() {
        // Builds a new list on each call from the gauge's descriptors; an empty gauge gives an
        // empty list.
        ArrayList<GaugeConnectionBatch> batches = new ArrayList<>();

        for (BatchDescriptor descriptor : mBatchComms.getBatchList()) {
            GaugeConnectionBatch batch = new GaugeConnectionBatch();
            batch.setName(descriptor.getNameAsString());
            batch.setSlot(descriptor.getBatch());
            // Every entry is marked as an adhesion batch file.
            batch.setFileType(new AdhesionBatchFile(""));
            // Kept so that requestBatchReadings can read the created time without another round
            // trip.
            batch.setData(descriptor);
            batches.add(batch);
        }

        // The gauge's order is not relied on; slots are sorted ascending.
        Collections.sort(batches, new CustomComparator());
        return batches;
    }

    /**
     * Opens the slot on the first call. A calibration entry carries the settings block of the
     * pulls that follow it; a reading entry becomes an adhesion reading. Returns false once the
     * gauge returns no entries.
     */
    public boolean processEntry(int slot, ReadingProgress progress, AdhesionBatch batch, BatchComms batchComms) {
        ArrayList<byte[]> entries;

        if (progress.isFirstEntry()) {
            // The slot is narrowed to a short for open.
            batchComms.open((short) slot);
            entries = batchComms.getFirstEntries();
            progress.setFirstEntry(false);
        } else {
            entries = batchComms.getNextEntries();
        }

        // A null or empty reply ends the requestBatchReadings loop.
        if ((entries == null) || (entries.size() == 0)) {
            return false;
        }

        for (byte[] bytes : entries) {
            BatchEntry entry = new BatchEntry();
            entry.setBytes(bytes);

            // Only entries whose first marker byte is one of these two values are used. The same
            // byte decides below whether a reading is marked included or gauge-excluded.
            if ((entry.getMarker()[0] != (byte) 0xA5) && (entry.getMarker()[0] != 0x05)) {
                continue;
            }

            // Bit 0x02 of the second marker byte marks a settings entry. For example 0x03 is
            // settings and 0x01 is a reading.
            if ((entry.getMarker()[1] & 0x02) != 0) {
                // The settings block starts right after the entry header.
                AdhesionSettings settings = AdhesionSettings.fromBytes(bytes, BatchEntry.HEADER_SIZE);
                batch.setDollySize(settings.getDollySize());
                batch.setPullToMax(settings.isPullToMax());
                // The limit is the pull target when the gauge does not pull to maximum.
                batch.setLimitEnabled(0, Batch.BatchLimitTypes.LOW_LIMIT, !settings.isPullToMax());
                // The limit value is stored even when the limit is disabled, so it is kept if the
                // limit is enabled later.
                batch.setLimitValue(0, Batch.BatchLimitTypes.LOW_LIMIT, settings.getLimit());
                batch.setTargetRate(settings.getTargetRate());
                batch.setHoldTime(settings.getHoldTime());
            } else {
                BatchReadingEntry510 readingEntry = new BatchReadingEntry510();
                readingEntry.setBytes(bytes);

                // Seconds converted to milliseconds; for example a time of 1000 becomes 1,000,000
                // ms after the epoch.
                Date date = new Date((~0L & readingEntry.getTime()) * 1000);
                int mask = (entry.getMarker()[0] == (byte) 0xA5) ? NativeReading.READING_MASK_INCLUDED : NativeReading.READING_MASK_GAUGE_EXCLUDED;

                // The cast assumes an adhesion batch allocates NativeAdhesionReading objects.
                NativeAdhesionReading reading = (NativeAdhesionReading) batch.allocateReading();
                reading.setValue(0, readingEntry.getPressure());
                reading.initialiseAdhesion(
                        NativeAdhesionReading.ReadingRate.fromInt(readingEntry.getReadingRate()),
                        NativeAdhesionReading.AdhesiveLayer.fromInt(readingEntry.getAdhesiveLayer()),
                        NativeAdhesionReading.CohesiveLayer.fromInt(readingEntry.getCohesiveLayer()),
                        readingEntry.getFailurePercent(),
                        readingEntry.getReadingResult(),
                        readingEntry.getPressure(),
                        readingEntry.getDuration(),
                        readingEntry.getPlotData(),
                        readingEntry.getImageData());
                batch.addReading(date, mask, reading);
                // Only the pressure updates the column statistics, as a one-value row.
                batch.updateColumnsForReading(new double[]{readingEntry.getPressure()});
            }
        }

        // True even when every entry was skipped, so the caller asks for the next entries.
        return true;
    }

    /**
     * gaugeBatch must come from readBatchList, because its data is cast to BatchDescriptor; the
     * progress starts as first entry so the slot is opened on the first call.
     */
    public void requestBatchReadings(GaugeConnectionBatch gaugeBatch, AdhesionBatch batch) throws IOException, InterruptedException {
        ReadingProgress progress = new ReadingProgress();
        progress.setFirstEntry(true);

        BatchDescriptor descriptor = (BatchDescriptor) gaugeBatch.getData();
        // Seconds from the gauge, milliseconds for Date.
        batch.setCreatedDate(new Date((~0L & descriptor.getCreated()) * 1000));
        batch.setOffset(0, 0);

        // Each pass fetches and converts one group of entries until processEntry reports that none
        // are left.
        while (processEntry(gaugeBatch.getSlot(), progress, batch, mBatchComms)) {
            Thread.sleep(0);
        }
    }
}
