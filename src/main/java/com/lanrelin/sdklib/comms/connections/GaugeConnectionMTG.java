/*
 * Drives ultrasonic thickness and velocity gauges through the GaugeInterfaceMTG that threadStart
 * creates, and the overrides and commands here all use it. While idle with a thickness or velocity
 * live batch, it polls the gauge into the reused mLiveReading buffer. When a reading of a suitable
 * mode arrives, it writes the reading into a grid slot or as a new row and saves the batch.
 * startCommsMode enables batching and caches gauge details, which requestBatchDownload uses to set
 * a gauge type chosen by build code. startIdle and threadStop disable batching.
 */
package com.lanrelin.sdklib.comms.connections;

import android.os.Handler;

import com.lanrelin.sdklib.comms.mablethorpe.BatchDescriptor;
import com.lanrelin.sdklib.comms.mablethorpe.BatchReadingLiveMTG;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.MaterialThicknessBatch;
import com.lanrelin.sdklib.data.batch.MaterialVelocityBatch;
import com.lanrelin.sdklib.data.batch.UltrasonicBatch;
import com.lanrelin.sdklib.file.MaterialThicknessBatchFile;
import com.lanrelin.sdklib.file.MaterialVelocityBatchFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class GaugeConnectionMTG extends GaugeConnection {
    /**
     * Build codes compared with the gauge code in requestBatchDownload to choose a gauge type
     * name; a code that matches none of them leaves the type unset.
     */
    private static final int BuildCodePTG6 = 0x8624;
    private static final int BuildCodePTG8 = 0x8625;
    private static final int BuildCodeMTG2 = 0x8602;
    private static final int BuildCodeMTG4 = 0x8603;
    private static final int BuildCodeMTG6 = 0x8604;
    private static final int BuildCodeMTG8 = 0x8605;
    private static final int BuildCode204 = 0x8635;
    private static final int BuildCode304 = 0x8645;
    private static final int BuildCode307 = 0x8655;

    /**
     * Timeout passed to readReading on each idle poll; the interface decides its unit.
     */
    private final static int READ_READING_TIMEOUT = 1000;

    private GaugeInterfaceMTG mInterface;

    /**
     * Cached by startCommsMode and null until then; while it is null, downloads leave gauge type,
     * id and PCB id unset.
     */
    private GaugeConnectionDetails mGaugeDetails = null;

    /**
     * One reading buffer reused on every poll; a status whose low byte is 0xFF marks it as empty
     * and waiting for readReading to fill it.
     */
    private BatchReadingLiveMTG mLiveReading = new BatchReadingLiveMTG();


//////////////////////////////////////////////////////////////////////////////////////////////////////////
//
// Constructor
//
//////////////////////////////////////////////////////////////////////////////////////////////////////////

    public GaugeConnectionMTG(GaugeEndPoint endPoint) {
        super(endPoint);
    }

//////////////////////////////////////////////////////////////////////////////////////////////////////////
//
// State management methods
//
//////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Start the instrument collect thread
     */
    @Override
    protected void threadStart() {
        mInterface = new GaugeInterfaceMTG(mEndPoint);

        // (short)-1 has low byte 0xFF, so the first idle pass treats the buffer as empty and reads
        // from the gauge.
        mLiveReading.setStatus((short)-1);
    }

    /**
     * Idle state in collection thread
     */
    @Override
    protected void idleReading() throws IOException {
        super.idleReading();

        // Only thickness and velocity live batches take readings; any other batch type skips all
        // of this.
        if (getLiveBatch() != null &&
           (getLiveBatch() instanceof MaterialThicknessBatch ||
            getLiveBatch() instanceof MaterialVelocityBatch)){

            // Polls only when the buffer is empty: after a 150 ms pause, readReading fills it, and
            // the new status decides whether the block below records anything.
            if ((mLiveReading.getStatus() & 0xFF) == 0xff){
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e){
                    // An interrupt during the pause surfaces as an IOException with an empty
                    // message.
                    throw new IOException("");
                }

                mInterface.readReading(READ_READING_TIMEOUT, mLiveReading);
            }

            // mAskedContinueCollect comes from the base class; while it is set, a filled reading
            // stays in the buffer and no new read is made.
            if (((mLiveReading.getStatus() & 0xFF) != 0xFF) && !mAskedContinueCollect) {
                // Column order is reading, scan minimum, scan maximum.
                double[] values = new double[] {mLiveReading.getReading(), mLiveReading.getScanMin(), mLiveReading.getScanMax()};

                // Thickness batches take modes 0, 1, 3 and 4; velocity batches take mode 2
                boolean bShouldRecord = (getLiveBatch() instanceof MaterialThicknessBatch && ((mLiveReading.getMeasurementMode() == 1) || (mLiveReading.getMeasurementMode() == 0) || (mLiveReading.getMeasurementMode() == 3) || (mLiveReading.getMeasurementMode() == 4))) || (getLiveBatch() instanceof MaterialVelocityBatch && mLiveReading.getMeasurementMode() == 2);

                // The buffer is marked empty before recording, so a reading whose mode does not
                // suit the batch is still consumed and dropped.
                mLiveReading.setStatus((short)-1);

                String measurementType = "";

                // Mode 2 has no case here, so velocity readings keep an empty type string.
                switch(mLiveReading.getMeasurementMode()) {
                    case 1:
                        measurementType = "EE";
                        break;

                    case 3:
                        measurementType = "IE";
                        break;

                    case 0:
                        measurementType = "PE";
                        break;

                    case 4:
                        measurementType = "PLAS";
                        break;
                }

                if (bShouldRecord) {
                    // A grid with both dimensions positive fills the selected slot; any other
                    // batch gets the reading appended.
                    if (getLiveBatch().getBatchGridColumns() > 0 && getLiveBatch().getBatchGridRows() > 0){
                        int selectedNumber = getLiveBatch().getSelectedNumber();

                        // A value of -1 means no slot is selected, so the slot just after the
                        // valid readings is used.
                        if (selectedNumber == -1){
                            selectedNumber = getLiveBatch().getValidCount();
                        }

                        double[] vals = new double[] {Double.NaN, Double.NaN, Double.NaN};

                        // Pads with NaN placeholders up to and including the selected slot, capped
                        // at the grid size; for a 2x3 grid with 2 valid readings and slot 4
                        // selected, three placeholders are added, raising the valid count to 5.
                        while (getLiveBatch().getValidCount() <= selectedNumber &&
                               getLiveBatch().getValidCount() < (getLiveBatch().getBatchGridColumns() * getLiveBatch().getBatchGridRows())){
                            getLiveBatch().addReading(new Date(), vals, NativeReading.READING_MASK_INCLUDED, null);
                        }

                        int row = getLiveBatch().getRowForValid(selectedNumber);

                        // The reading is written only when the row lies inside the batch's row
                        // range.
                        if (row >= 0 && row < getLiveBatch().getRowCount()){
                            NativeReading batchReading = getLiveBatch().allocateReading();
                            getLiveBatch().getReading(row, batchReading);

                            for (int col = 0; col < getLiveBatch().getColumnCount(); ++col){
                                batchReading.setValue(col, values[col]);
                            }

                            batchReading.setType(measurementType);
                            batchReading.setModified(getLiveBatch().getReadingModified() + 1);

                            getLiveBatch().updateReading(row, batchReading);
                            getLiveBatch().updateColumnsForReading(values);
                            updateSubBatch(getLiveBatch());
                            // Each recorded reading is saved at once, and the selection then moves
                            // on to the next slot.
                            getLiveBatch().doSave();
                            getLiveBatch().nextSelectedNumber();
                        }
                    } else {
                        // Batches without a grid get the reading appended together with its type
                        // string.
                        getLiveBatch().addReading(new Date(), values, NativeReading.READING_MASK_INCLUDED, measurementType, null);
                        getLiveBatch().updateColumnsForReading(values);
                        updateSubBatch(getLiveBatch());
                        getLiveBatch().doSave();
                    }
                }
            }
        }
    }

    @Override
    protected void startIdle(int mode) throws IOException {
        super.startIdle(mode);

        try {
            // Leaving comms mode turns gauge batching off; a RuntimeException from the interface
            // is swallowed so that idle can still start.
            mInterface.disableBatching();
        } catch(RuntimeException re_e){
            // Communication errors are ignored here
        }
    }

    /**
     * Communications Mode initialisation
     */
    @Override
    protected void startCommsMode(Command command) throws IOException {
        super.startCommsMode(command);

        CommsModeCommand cmd = (CommsModeCommand)command;

        mInterface.enableBatching();

        mGaugeDetails = mInterface.getGaugeDetails();
        // The command receives a clone rather than the cached object, so the connection keeps its
        // own copy for later downloads.
        cmd.setDetails((GaugeConnectionDetails) mGaugeDetails.clone());
    }

    /**
     * Gauge specific batch list request handling
     */
    @Override
    protected void requestBatchList(Command command) throws IOException {
        super.requestBatchList(command);

        BatchListCommand cmd = (BatchListCommand)command;

        ArrayList<GaugeConnectionBatch> batches = cmd.getBatches();
        // Clears what the command held before, so the list shows only this read.
        batches.clear();

        batches.addAll(mInterface.readBatchList());
    }

    /**
     * Gauge specific batch download handling
     */
    @Override
    protected void requestBatchDownload(Command command) throws IOException {
        super.requestBatchDownload(command);

        BatchDownloadCommand cmd = (BatchDownloadCommand)command;
        for (GaugeConnectionBatch batch : cmd.getBatchesToDownload()){
            UltrasonicBatch downloadedBatch;

            // The descriptor's data type code picks the batch class: one code gives a thickness
            // batch, another a velocity batch, and any other code throws, which aborts the rest of
            // the download.
            switch (((BatchDescriptor) batch.getData()).getBatchDataType()) {
                case 1073:
                    downloadedBatch = new MaterialThicknessBatch();

                    MaterialThicknessBatchFile.getExtension();
                    break;

                case 1329:
                    downloadedBatch = new MaterialVelocityBatch();

                    MaterialVelocityBatchFile.getExtension();
                    break;
                default:
                    throw new RuntimeException("Batch Type is invalid.");
            }

            if (mGaugeDetails != null) {
                switch (mGaugeDetails.getGaugeCode()) {
                    case GaugeConnectionMTG.BuildCodePTG6:
                        downloadedBatch.setGaugeType("Lanrelin PTG6");
                        break;

                    case GaugeConnectionMTG.BuildCodePTG8:
                        downloadedBatch.setGaugeType("Lanrelin PTG8");
                        break;

                    case GaugeConnectionMTG.BuildCodeMTG2:
                        downloadedBatch.setGaugeType("Lanrelin MTG2");
                        break;

                    case GaugeConnectionMTG.BuildCodeMTG4:
                        downloadedBatch.setGaugeType("Lanrelin MTG4");
                        break;

                    case GaugeConnectionMTG.BuildCodeMTG6:
                        downloadedBatch.setGaugeType("Lanrelin MTG6");
                        break;

                    case GaugeConnectionMTG.BuildCodeMTG8:
                        downloadedBatch.setGaugeType("Lanrelin MTG8");
                        break;

                    case GaugeConnectionMTG.BuildCode204:
                        downloadedBatch.setGaugeType("Lanrelin 204");
                        break;

                    case GaugeConnectionMTG.BuildCode304:
                        downloadedBatch.setGaugeType("Lanrelin 304");
                        break;

                    case GaugeConnectionMTG.BuildCode307:
                        downloadedBatch.setGaugeType("Lanrelin 307");
                        break;
                }
                downloadedBatch.setGaugeId(mGaugeDetails.getGaugeId());
                downloadedBatch.setGaugePCBId(mGaugeDetails.getGaugePCBId());
            }

            downloadedBatch.setOriginalID(batch.getName());
            downloadedBatch.setHasDateTime(true);

            try {
                mInterface.requestBatchReadings(batch, downloadedBatch);
            } catch (InterruptedException e) {
                // An interrupted read is only logged; the partly filled batch still goes on to the
                // checks below.
                e.printStackTrace();
            }

            // A batch that comes back with no visible columns gets the class's default columns.
            if (downloadedBatch.getVisibleColumns().length == 0){
                downloadedBatch.setVisibleColumns(downloadedBatch.getDefaultVisibleColumns());
            }

            // Cancellation is checked after each read, so a batch already read is dropped while
            // the loop goes on through the remaining batches.
            if (!cmd.isCancelled()){
                cmd.getDownloadedBatches().add(downloadedBatch);
            }
        }
    }

    /**
     * Gauge specific shutdown handling
     */
    @Override
    protected void threadStop() {
        try {
            mInterface.disableBatching();
        } catch (RuntimeException re_e){
            // Communication errors are ignored here
        }
        // The separate try block lets close run even when disabling batching throws.
        try {
            mInterface.close();
        } catch (RuntimeException re_e){
            // Communication errors are ignored here
        }
    }

    /**
     * Provide a default live batch
     */
    @Override
    public Batch createDefaultLiveBatch() {
        // Thickness is one of the two batch types that idleReading records into.
        return new MaterialThicknessBatch();
    }

//////////////////////////////////////////////////////////////////////////////////////////////////////////
//
// Additional commands
//
//////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Command to take a reading with the gauge.
     */
    public static class TakeReadingCommand extends GaugeConnection.Command {

        public TakeReadingCommand(Handler handler){
            super(handler);
        }

        @Override
        public void process(GaugeConnection connection) {
            GaugeConnectionMTG conn = (GaugeConnectionMTG) connection;

            // Only triggers a reading on the gauge; the command itself carries no result.
            conn.mInterface.takeReading();
        }
    }

    /**
     * Command to get the details of the attached transducer.
     */
    public static class GetTransducerDetailsCommand extends Command {

        private MTGTransducerDetails mDetails;

        public GetTransducerDetailsCommand(Handler handler) {
            super(handler);
        }

        public MTGTransducerDetails getDetails() {
            synchronized (this) {
                return mDetails;
            }
        }

        public void setDetails(MTGTransducerDetails details) {

            synchronized (this) {
                mDetails = details;
            }
        }

        @Override
        public void process(GaugeConnection connection) {
            GaugeConnectionMTG conn = (GaugeConnectionMTG) connection;

            // Serial and model are read one after the other and published together through
            // setDetails.
            MTGTransducerDetails details = new MTGTransducerDetails();
            details.probeSerial = conn.mInterface.getProbeSerial();
            details.probeModel = conn.mInterface.getProbeModel();

            setDetails(details);
        }
    }
}
