/*
 * Drives a 130 MK2 gauge through GaugeInterface130MK2 on the polling thread from GaugeConnection.
 * threadStart builds the interface and reads the gauge details at once, and the gauge code in
 * those details decides both how live readings are read and the gauge type name put on downloaded
 * batches. Idle polls feed a live SurfaceCleanlinessBatch or ConductivityBatch, and when the
 * gauge's measurement mode does not fit the batch they ask the connection manager for a
 * calibration change through the shared mCalibrationChangeResponse, then apply an accepted change
 * on a later poll. Downloads pick the batch type from bits of each batch descriptor.
 */
package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.comms.mablethorpe.BatchCalibrationEntry130MK2;
import com.lanrelin.sdklib.comms.mablethorpe.BatchDescriptor;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.NativeSurfaceCleanlinessReading;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.ConductivityBatch;
import com.lanrelin.sdklib.data.batch.SurfaceCleanlinessBatch;
import com.lanrelin.sdklib.data.batch.SurfaceCleanlinessMode;
import com.lanrelin.sdklib.data.batch.SurfaceCleanlinessProfileCorrection;
import com.lanrelin.sdklib.file.ConductivityBatchFile;
import com.lanrelin.sdklib.file.SurfaceCleanlinessBatchFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class GaugeConnection130MK2 extends GaugeConnection
{
    /**
     * Gauge codes compared with the code in mGaugeDetails; the profiler code switches live polling
     * to profile readings.
     */
    public static final int Lanrelin130Mk2BuildsStandard = 22020;
    public static final int Lanrelin130Mk2BuildsTop = 22021;
    public static final int Lanrelin130Mk2BuildsProfiler = 22022;

    /**
     * Used by both readProfileReading and readNormalReading.
     */
    private static final int READ_READING_TIMEOUT = 2000;

    private GaugeInterface130MK2 mInterface;
    /**
     * Reused buffer that each successful read overwrites; the mismatch checks below read whatever
     * it last held.
     */
    private GaugeInterface130MK2.LiveReading mReading = new GaugeInterface130MK2.LiveReading();
    private GaugeConnectionDetails mGaugeDetails = null;

    public GaugeConnection130MK2(GaugeEndPoint inEndPoint)
    {
        super(inEndPoint);
    }

    @Override
    protected void threadStart()
    {
        mInterface = new GaugeInterface130MK2(mEndPoint);
        // Fetched once here; idleReading and startCommsMode use mGaugeDetails without a null
        // check.
        mGaugeDetails = mInterface.getGaugeDetails();
    }

    @Override
    protected void idleReading() throws IOException
    {
        super.idleReading();

        Batch liveBatch = getLiveBatch();

        // Only these two batch types are polled; with none or any other type the else branch
        // clears mAskedCalibrationChanged so a new batch can ask again. Before reading, a
        // completed manager response is consumed by clearing its complete flag, so setLiveReading
        // is sent at most once per response, and mAskedCalibrationChanged stays true so no further
        // request is made for the same batch.
        if ((liveBatch != null) && ((liveBatch instanceof SurfaceCleanlinessBatch) || (liveBatch instanceof ConductivityBatch)))
        {
            // Pause between polls
            try
            {
                Thread.sleep(250);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                // Restoring the interrupt flag makes the run loop's next sleep(10) throw, which
                // ends the thread.
                return;
            }

            // Have we accepted a new calibration and is it complete?
            if (mAskedCalibrationChanged && mCalibrationChangeResponse.isComplete())
            {
                // No longer awaiting a calibration change response
                mCalibrationChangeResponse.setComplete(false);

                // Has the calibration change been accepted
                if (mCalibrationChangeResponse.isStatus())
                {
                    // Issue the command to change the measurement mode
                    mInterface.setLiveReading(mCalibrationChangeResponse.getMeasurementMode(),
                            mCalibrationChangeResponse.getCleanlinessMode(),
                            mCalibrationChangeResponse.getProfileCorrection());
                }
            }

            // Profiler gauges are read with the profile reading request
            if (mGaugeDetails.getGaugeCode() == Lanrelin130Mk2BuildsProfiler)
            {
                // A successful read whose mode does not match the batch is neither stored nor
                // answered with a request; the request branch runs only when the read returns
                // false or mAskedContinueCollect is set.
                if (mInterface.readProfileReading(READ_READING_TIMEOUT, mReading) && !mAskedContinueCollect)
                {
                    // Need to convert native reading to correct unit added to surface cleanliness batch
                    if ((liveBatch instanceof ConductivityBatch) && (mReading.getMeasurementMode() == BatchCalibrationEntry130MK2.MeasurementMode.CD))
                    {
                        // The raw CD value goes through a NativeSurfaceCleanlinessReading and only
                        // its conductivity is stored as the single column.
                        NativeSurfaceCleanlinessReading scReading = new NativeSurfaceCleanlinessReading(5, liveBatch);
                        scReading.initialiseSurfaceCleanliness(mReading.getValue());
                        liveBatch.addReading(new double[]{scReading.getConductivity()}, null, "");
                        updateSubBatch(liveBatch);
                        liveBatch.doSave();
                    }
                    else if (liveBatch instanceof SurfaceCleanlinessBatch && (mReading.getMeasurementMode() == BatchCalibrationEntry130MK2.MeasurementMode.SC))
                    {
                        // Check that the batch cleanliness mode and profile correction match that of the live batch
                        SurfaceCleanlinessBatch scBatch = (SurfaceCleanlinessBatch) liveBatch;

                        // SC readings are kept only when the gauge's cleanliness mode and profile
                        // correction both equal the batch's.
                        if ((scBatch.getSurfaceCleanlinessMode() == mReading.getCleanlinessMode()) && (scBatch.getSurfaceCleanlinessProfileCorrection() == mReading.getProfileCorrection()))
                        {
                            // The cast relies on the batch allocating a
                            // NativeSurfaceCleanlinessReading.
                            NativeSurfaceCleanlinessReading scReading = (NativeSurfaceCleanlinessReading) liveBatch.allocateReading();
                            scReading.initialiseSurfaceCleanliness(mReading.getValue());
                            liveBatch.addReading(new Date(), NativeReading.READING_MASK_INCLUDED, scReading);
                            // One value per batch column, taken from the native reading by index,
                            // so updateColumnsForReading sees the same values that were stored.
                            double[] reading = new double[liveBatch.getColumnCount()];

                            for (int i = 0; i < liveBatch.getColumnCount(); i++)
                            {
                                reading[i] = scReading.getValue(i);
                            }

                            liveBatch.updateColumnsForReading(reading);
                            // Runs after the reading is added because updateSubBatch works from
                            // the new valid count.
                            updateSubBatch(liveBatch);
                            liveBatch.doSave();
                        }
                    }
                }
                else if (!mAskedCalibrationChanged)
                {
                    // A gauge in SC mode on a conductivity batch is asked to switch to CD with
                    // Normal cleanliness and no profile correction.
                    if ((mReading.getMeasurementMode() == BatchCalibrationEntry130MK2.MeasurementMode.SC) && (liveBatch instanceof ConductivityBatch))
                    {
                        askCalibrationChange(BatchCalibrationEntry130MK2.MeasurementMode.CD, SurfaceCleanlinessMode.Normal, SurfaceCleanlinessProfileCorrection.None);
                    }
                    else if ((liveBatch instanceof SurfaceCleanlinessBatch))
                    {
                        // Ask for a change if the gauge mode does not match the batch
                        SurfaceCleanlinessBatch batch = (SurfaceCleanlinessBatch) liveBatch;
                        // Any one mismatch triggers the request, for example a gauge in SC Normal
                        // against a batch set to another cleanliness mode asks for SC with the
                        // batch's own mode and correction.
                        if ((mReading.getMeasurementMode() != BatchCalibrationEntry130MK2.MeasurementMode.SC) || (batch.getSurfaceCleanlinessMode() != mReading.getCleanlinessMode()) || (batch.getSurfaceCleanlinessProfileCorrection() != mReading.getProfileCorrection()))
                        {
                            askCalibrationChange(BatchCalibrationEntry130MK2.MeasurementMode.SC, batch.getSurfaceCleanlinessMode(), batch.getSurfaceCleanlinessProfileCorrection());
                        }
                    }
                }
            }
            else
            {
                if (mInterface.readNormalReading(READ_READING_TIMEOUT, mReading) && !mAskedContinueCollect)
                {
                    // Stored only when the mode fits the batch type, CD for conductivity and SC
                    // for surface cleanliness; only the first value of the array is kept.
                    if (((liveBatch instanceof ConductivityBatch) && (mReading.getMeasurementMode() == BatchCalibrationEntry130MK2.MeasurementMode.CD)) || ((liveBatch instanceof SurfaceCleanlinessBatch) && (mReading.getMeasurementMode() == BatchCalibrationEntry130MK2.MeasurementMode.SC)))
                    {
                        float[] reading = mReading.getValue();
                        liveBatch.addReading(new double[]{reading[0]}, null, "");
                        updateSubBatch(liveBatch);
                        liveBatch.doSave();
                    }
                }
                else if (!mAskedCalibrationChanged && (liveBatch instanceof SurfaceCleanlinessBatch) && (((SurfaceCleanlinessBatch) liveBatch).getSurfaceCleanlinessMode() != SurfaceCleanlinessMode.Normal))
                {
                    // A surface cleanliness batch in any mode other than Normal is reported as
                    // unsupported on this path instead of asking for a mode change.
                    batchNotSupported();
                }
                else
                {
                    // Otherwise the gauge is asked to switch to the mode that fits the batch,
                    // always with Normal cleanliness and no profile correction.
                    if (!mAskedCalibrationChanged && (mReading.getMeasurementMode() == BatchCalibrationEntry130MK2.MeasurementMode.SC) && (liveBatch instanceof ConductivityBatch))
                    {
                        askCalibrationChange(BatchCalibrationEntry130MK2.MeasurementMode.CD, SurfaceCleanlinessMode.Normal, SurfaceCleanlinessProfileCorrection.None);
                    }
                    else if (!mAskedCalibrationChanged && (mReading.getMeasurementMode() == BatchCalibrationEntry130MK2.MeasurementMode.CD) && (liveBatch instanceof SurfaceCleanlinessBatch))
                    {
                        askCalibrationChange(BatchCalibrationEntry130MK2.MeasurementMode.SC, SurfaceCleanlinessMode.Normal, SurfaceCleanlinessProfileCorrection.None);
                    }
                }
            }
        }
        else
        {
            // If we are not currently logging to a batch
            mAskedCalibrationChanged = false;
        }
    }

    @Override
    protected void startIdle(int inState) throws IOException
    {
        // The idle state is recorded first, so it holds even if disabling batching throws a
        // RuntimeException.
        super.startIdle(inState);

        // Ensure batch mode is disabled
        try
        {
            mInterface.disableBatching();
        }
        catch (RuntimeException exception)
        {
        }
    }

    @Override
    protected void startCommsMode(Command inLastCommand) throws IOException
    {
        super.startCommsMode(inLastCommand);
        // Details come from threadStart, so no gauge query is needed here.
        CommsModeCommand commsModeCommand = (CommsModeCommand) inLastCommand;
        // Enable batch mode for comms mode
        mInterface.enableBatching();
        // Pass on a copy of the gauge details
        commsModeCommand.setDetails((GaugeConnectionDetails) mGaugeDetails.clone());
    }

    @Override
    protected void requestBatchList(Command inLastCommand) throws IOException
    {
        super.requestBatchList(inLastCommand);

        BatchListCommand batchListCommand = (BatchListCommand) inLastCommand;
        ArrayList<GaugeConnectionBatch> batches = batchListCommand.getBatches();
        batches.clear();
        // Clearing first keeps a reused command from collecting duplicate entries.
        batches.addAll(mInterface.readBatchList());
    }

    @Override
    protected void requestBatchDownload(Command inLastCommand) throws IOException
    {
        super.requestBatchDownload(inLastCommand);

        BatchDownloadCommand batchDownloadCommand = (BatchDownloadCommand) inLastCommand;
        Iterator<GaugeConnectionBatch> it = batchDownloadCommand.getBatchesToDownload().iterator();

        while (it.hasNext())
        {
            GaugeConnectionBatch item = it.next();
            // Assumes every listed item carries a BatchDescriptor as its data.
            BatchDescriptor descriptor = (BatchDescriptor) item.getData();
            Batch batch = null;

            // Work out which type of batch we need to convert to from this data
            switch (descriptor.getBatchDataType() & 0x600)
            {
                // Only bits 0x600 are tested: a data type of 0x205 masks to 0x200 (512) and gives
                // a surface cleanliness batch, 0x400 (1024) a conductivity batch.
                case 512:
                    batch = new SurfaceCleanlinessBatch();
                    SurfaceCleanlinessBatchFile.getExtension();
                    SurfaceCleanlinessBatch scBatch = (SurfaceCleanlinessBatch) batch;
                    // Surface cleanliness batches take the map scaling from the interface with the
                    // limit enabled.
                    scBatch.setScalingLimit(mInterface.getMapScaling());
                    scBatch.setScalingLimitEnabled(true);
                    break;

                case 1024:
                    batch = new ConductivityBatch();
                    ConductivityBatchFile.getExtension();
                    break;

                // A masked value of 0 or 0x600 matches neither case, so the item is skipped and
                // nothing is added for it.
                default:
                    continue;
            }

            if (mGaugeDetails != null)
            {
                // Unknown gauge codes fall back to the plain 130 name.
                switch (mGaugeDetails.getGaugeCode())
                {
                    case Lanrelin130Mk2BuildsStandard:
                        batch.setGaugeType("Lanrelin 130S");
                        break;
                    case Lanrelin130Mk2BuildsTop:
                        batch.setGaugeType("Lanrelin 130T");
                        break;
                    case Lanrelin130Mk2BuildsProfiler:
                        batch.setGaugeType("Lanrelin 130SSP");
                        break;
                    default:
                        batch.setGaugeType("Lanrelin 130");
                        break;
                }

                batch.setGaugeId(mGaugeDetails.getGaugeId());
                batch.setGaugePCBId(mGaugeDetails.getGaugePCBId());
            }

            //Set the original id, its the name given to the batch on the 130
            batch.setOriginalID(item.getName());

            // Support for datetime
            batch.setHasDateTime(true);

            //Request the batch readings
            try
            {
                mInterface.requestBatchReadings(item, batch);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            // A cancelled command still fetches readings for the current item but drops the batch,
            // and the loop goes on to the remaining items.
            if (!batchDownloadCommand.isCancelled())
            {
                batchDownloadCommand.getDownloadedBatches().add(batch);
            }
        }
    }

    @Override
    protected void threadStop()
    {
        // Ensure batch mode is disabled
        try
        {
            mInterface.disableBatching();
        }
        catch (RuntimeException e)
        {

        }
        // Kept in its own try so a failure disabling batching does not skip closing the interface.
        try
        {
            mInterface.close();
        }
        catch (RuntimeException e)
        {

        }
    }

    @Override
    public Batch createDefaultLiveBatch()
    {
        // The default live batch is surface cleanliness, one of the two types idleReading feeds.
        return new SurfaceCleanlinessBatch();
    }
}
