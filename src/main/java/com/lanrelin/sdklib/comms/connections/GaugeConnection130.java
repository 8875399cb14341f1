/*
 * Drives a 130 gauge through GaugeInterface130 on the polling thread inherited from
 * GaugeConnection. threadStart creates the interface after the end point connects, so every
 * command handler and idle poll runs with it in place, and threadStop disables batching and closes
 * it. Comms mode enables batching and caches the gauge details, which later batch downloads copy
 * onto each SurfaceCleanlinessBatch they build. While idle in the reading state, each poll stores
 * one live reading into the live batch, converted to the batch's store unit.
 */
package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.SurfaceCleanlinessBatch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class GaugeConnection130 extends GaugeConnection
{
    private static final String GAUGE_TYPE_NAME = "Lanrelin 130";
    private static final int READ_READING_TIMEOUT = 1000;

    /**
     * Null until threadStart runs; run only calls threadStart once the end point has connected.
     */
    private GaugeInterface130 mInterface;
    private GaugeInterface130.LiveReading mReading = new GaugeInterface130.LiveReading();
    /**
     * Filled only by startCommsMode, so a download run before any comms-mode command leaves gauge
     * type and ids unset.
     */
    private GaugeConnectionDetails mGaugeDetails = null;

    /**
     * Constructor
     *
     * @param inEndPoint End point for the 130 connection
     */
    public GaugeConnection130(GaugeEndPoint inEndPoint)
    {
        super(inEndPoint);
    }

    @Override
    protected void threadStart()
    {
        mInterface = new GaugeInterface130(mEndPoint);
    }

    @Override
    protected void idleReading() throws IOException
    {
        super.idleReading();

        Batch liveBatch = getLiveBatch();

        // Live batches of any other type, or none at all, make the poll return at once without the
        // 250 ms pause.
        if ((liveBatch != null) && (liveBatch instanceof SurfaceCleanlinessBatch))
        {
            try
            {
                Thread.sleep(250);
            }
            catch (InterruptedException e)
            {
                // Restoring the interrupt flag makes the run loop's next sleep(10) throw, which
                // ends the loop, drops to the idle state and stops the thread.
                Thread.currentThread().interrupt();
                return;
            }

            // A reading is stored only when readReading reports one and mAskedContinueCollect is
            // false.
            if (mInterface.readReading(READ_READING_TIMEOUT, mReading) && !mAskedContinueCollect)
            {
                double reading = mReading.getValue();
                // Converts from the unit the gauge reported into the store unit of column 0, which
                // is the only column filled.
                reading = liveBatch.getColumn(0).getUnits().getStoreUnit().convert(liveBatch.getColumn(0).getUnits(), mReading.getUnit(), reading, false);
                liveBatch.addReading(new double[]{reading}, null, "");
                // Must follow addReading because updateSubBatch uses the new valid count: with a
                // collect count of 3, a count of 4 gives (4 - 1) % 3 == 0 and opens sub batch n +
                // 1, while 5 is added to the last one.
                updateSubBatch(liveBatch);
                liveBatch.doSave();
            }
        }
    }

    @Override
    protected void startIdle(int inState) throws IOException
    {
        // The idle state is recorded first, so it holds even if disabling batching fails with a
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
        CommsModeCommand commsModeCommand = (CommsModeCommand) inLastCommand;
        // Enable batch mode for comms mode
        mInterface.enableBatching();
        // Ask for gauge details
        mGaugeDetails = mInterface.getGaugeDetails();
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

            //Create a surface cleanliness batch for the downloaded batch
            SurfaceCleanlinessBatch batch = new SurfaceCleanlinessBatch();

            // Gauge fields are copied only when a comms-mode command has already filled the
            // details.
            if (mGaugeDetails != null)
            {
                batch.setGaugeType(GAUGE_TYPE_NAME);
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

            // A cancelled command still fetches readings for the current item, but drops the batch
            // and goes on to the next item.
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
        // Each cleanup step has its own try, so a RuntimeException from disabling batching does
        // not skip the close.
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
        // Matches the only batch type idleReading writes to.
        return new SurfaceCleanlinessBatch();
    }
}
