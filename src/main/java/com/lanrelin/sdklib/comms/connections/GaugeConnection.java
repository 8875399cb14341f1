package com.lanrelin.sdklib.comms.connections;

import android.os.Handler;
import android.os.Message;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.comms.mablethorpe.BatchCalibrationEntry130MK2;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.CalibrationChangeResponse;
import com.lanrelin.sdklib.data.batch.SurfaceCleanlinessMode;
import com.lanrelin.sdklib.data.batch.SurfaceCleanlinessProfileCorrection;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Comms thread for one gauge endpoint. Other threads queue commands; this thread connects, runs at
 * most one queued command per pass, and polls for live readings when the queue is empty and the
 * idle state is reading. Subclasses supply the gauge-specific steps.
 */
public class GaugeConnection extends Thread
{
    public static final int IDLE_STATE_NOTHING = 0;
    public static final int IDLE_STATE_READING = 1;

    public static final int MESSAGE_TOAST = 1;

    /**
     * Base command class
     */
    public static class Command
    {
        /**
         * Guards the result, the cancel flag and the handler. These are written on the comms
         * thread and read from the caller's thread.
         */
        private Object mLock = new Object();
        private boolean mSuccess = false;
        private boolean mCancelled = false;
        private String mError = "";
        private Handler mHandler;

        /**
         * Constructor
         *
         * @param inHandler
         */
        public Command(Handler inHandler)
        {
            mHandler = inHandler;
        }

        public void informHandler()
        {
            // Posts the command itself as the message object, so the handler reads the outcome
            // through the command's getters. This locks on the command, not on mLock.
            synchronized (this)
            {
                if (mHandler != null)
                {
                    Message msg = new Message();
                    msg.obj = this;
                    mHandler.sendMessage(msg);
                }
            }
        }

        /**
         * Called once per command on the comms thread. A null error keeps the earlier text, which
         * starts as "". A cancelled command still records its outcome but sends no message.
         */
        public void finish(boolean inSuccess, String inError)
        {
            synchronized (mLock)
            {
                mSuccess = inSuccess;

                if (inError != null)
                {
                    mError = inError;
                }

                if (!mCancelled && mHandler != null)
                {
                    informHandler();
                }
            }
        }

        public boolean isSuccess()
        {
            synchronized (mLock)
            {
                return mSuccess;
            }
        }

        /**
         * Get the error
         *
         * @return String
         */
        public String getError()
        {
            synchronized (mLock)
            {
                return mError;
            }
        }

        /**
         * Override to implement behaviour in the thread context
         */
        public void process(GaugeConnection connection)
        {

        }

        /**
         * Check if we have been cancelled
         *
         * @return Boolean indicates that the user has cancelled this command
         */
        public boolean isCancelled()
        {
            synchronized (mLock)
            {
                return mCancelled;
            }
        }

        /**
         * Set whether this command has been cancelled
         *
         * @param inCancelled True to cancel this command
         */
        public void setCancelled(boolean inCancelled)
        {
            synchronized (mLock)
            {
                mCancelled = inCancelled;
            }
        }

        /**
         * Set the message handler to inform upon completion
         *
         * @param inHandler Handler to message
         */
        public void setHandler(Handler inHandler)
        {
            synchronized (mLock)
            {
                mHandler = inHandler;
            }
        }
    }

    /**
     * Command to enter the idle state nothing
     */
    public static class IdleNothingCommand extends Command
    {
        /**
         * Constructor
         *
         * @param inHandler
         */
        public IdleNothingCommand(Handler inHandler)
        {
            super(inHandler);
        }
    }

    /**
     * Command to enter the idle state reading
     */
    public static class IdleReadingCommand extends Command
    {
        /**
         * Constructor
         *
         * @param inHandler
         */
        public IdleReadingCommand(Handler inHandler)
        {
            super(inHandler);
        }
    }

    /**
     * Command to get communication information about the gauge connected
     */
    public static class CommsModeCommand extends Command
    {
        /**
         * Null until a comms mode command has been processed.
         */
        private GaugeConnectionDetails mDetails;

        /**
         * Constructor
         *
         * @param inHandler
         */
        public CommsModeCommand(Handler inHandler)
        {
            super(inHandler);
        }

        public GaugeConnectionDetails getDetails()
        {
            return mDetails;
        }

        public void setDetails(GaugeConnectionDetails inDetails) { mDetails = inDetails; }
    }

    /**
     * Command to get a list of batches
     */
    public static class BatchListCommand extends Command
    {
        /**
         * Filled on the comms thread. Read it only after the completion message arrives.
         */
        private ArrayList<GaugeConnectionBatch> mBatches = new ArrayList<>();

        /**
         * Constructor
         *
         * @param inHandler
         */
        public BatchListCommand(Handler inHandler)
        {
            super(inHandler);
        }

        public ArrayList<GaugeConnectionBatch> getBatches()
        {
            return mBatches;
        }
    }

    /**
     * Command to download certain batches
     */
    public static class BatchDownloadCommand extends Command
    {
        private ArrayList<GaugeConnectionBatch> mBatchesToDownload;
        private ArrayList<Batch> mDownloadedBatches;

        /**
         * Constructor
         *
         * @param inHandler
         */
        public BatchDownloadCommand(Handler inHandler, ArrayList<GaugeConnectionBatch> inBatchesToDownload)
        {
            super(inHandler);

            mBatchesToDownload = new ArrayList<>();
            mDownloadedBatches = new ArrayList<>();
            // Keeps the caller's list, not a copy. The comms thread iterates it during the
            // download, so the list should not change while the command is queued.
            mBatchesToDownload = inBatchesToDownload;
        }

        public BatchDownloadCommand(Handler inHandler, ArrayList<GaugeConnectionBatch> inBatchesToDownload, String inFileName)
        {
            super(inHandler);

            mBatchesToDownload = new ArrayList<>();
            mDownloadedBatches = new ArrayList<>();
            mBatchesToDownload = inBatchesToDownload;
        }

        public ArrayList<GaugeConnectionBatch> getBatchesToDownload()
        {
            return mBatchesToDownload;
        }

        public ArrayList<Batch> getDownloadedBatches()
        {
            return mDownloadedBatches;
        }
    }

    /**
     * Command to start logging
     */
    public static class StartLoggingCommand extends Command
    {
        private int mLoggingRate;

        /**
         * Constructor
         *
         * @param inHandler   Handler to inform when the command has finished
         * @param inLoggingRate Logging rate to start logging with
         */
        public StartLoggingCommand(Handler inHandler, int inLoggingRate)
        {
            super(inHandler);
            mLoggingRate = inLoggingRate;
        }

        public int getLoggingRate()
        {
            return mLoggingRate;
        }
    }

    /**
     * Command to stop logging
     */
    public static class StopLoggingCommand extends Command
    {
        /**
         * Constructor
         *
         * @param inHandler Handler to inform when the command has finished
         */
        public StopLoggingCommand(Handler inHandler)
        {
            super(inHandler);
        }
    }

    protected GaugeEndPoint mEndPoint;
    protected Object mLock = new Object();
    protected ArrayList<Command> mCommandQueue = new ArrayList<>();
    /**
     * Read and written only on the comms thread, so it is not locked.
     */
    protected int mIdleState = IDLE_STATE_NOTHING;
    /**
     * Shared with the manager's prompt. Subclasses poll it for completion and for the user's
     * answer.
     */
    protected CalibrationChangeResponse mCalibrationChangeResponse = new CalibrationChangeResponse();
    /**
     * Subclasses drop incoming readings while this is set.
     */
    protected boolean mAskedContinueCollect = false;
    /**
     * Set from the result of showing a prompt. While it is true, subclasses don't raise the prompt
     * again on every poll.
     */
    protected boolean mAskedCalibrationChanged = false;
    protected int mLoggingRate = 0;
    protected boolean mIsLogging = false;
    protected Batch mLiveBatch = null;

    /**
     * Constructor
     *
     * @param inEndPoint
     */
    public GaugeConnection(GaugeEndPoint inEndPoint)
    {
        mEndPoint = inEndPoint;
    }

    /**
     * Run the gauge connection thread
     */
    @Override
    public void run()
    {
        // The manager removes this thread however it ends, including when the interrupt check or
        // connect fails.
        try
        {
            // An interrupt before start skips connecting. Disconnect is only called after a
            // successful connect.
            if (!isInterrupted() && mEndPoint.connect())
            {
                threadStart();

                try
                {
                    ElcoMasterSDK.getContext().getResources();

                    try
                    {
                        // Spin with the given sleep interval
                        while (true)
                        {
                            threadRun();
                            sleep(10);
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();

                        // Drop back to the idle state
                        try
                        {
                            // Best effort only. An IOException here is dropped so that threadStop
                            // and disconnect still run.
                            startIdle(IDLE_STATE_NOTHING);
                        }
                        catch (IOException iex)
                        {
                        }
                    }
                }
                finally
                {
                    // Runs before disconnect, so the subclass can still talk to the gauge.
                    threadStop();
                }

                mEndPoint.disconnect();
            }
        }
        finally
        {
            // Remove thread from manager thread
            ElcoMasterSDK.getContext().getResources();
            GaugeConnectionManager.getInstance().removeThread(this);
        }
    }

    /**
     * Get the device address for this connection
     *
     * @return String Device address
     */
    public String getDeviceAddress()
    {
        synchronized (mLock)
        {
            return mEndPoint.getDeviceAddress();
        }
    }

    /**
     * Get the device name for this connection
     *
     * @return String Device name
     */
    public String getDeviceName()
    {
        synchronized (mLock)
        {
            return mEndPoint.getDeviceName();
        }
    }

    /**
     * Get the live batch being logged to, null if not logging
     *
     * @return Live batch
     */
    public Batch getLiveBatch()
    {
        synchronized (mLock)
        {
            return mLiveBatch;
        }
    }

    /**
     * Set the live batch to log to
     *
     * @param inBatch Batch to log to
     */
    public void setLiveBatch(Batch inBatch)
    {
        synchronized (mLock)
        {
            mLiveBatch = inBatch;
        }
    }

    /**
     * Queue a command to be run by the comms thread
     *
     * @param inCommand Command to be run by this connection
     */
    public void queueCommand(Command inCommand)
    {
        synchronized (mLock)
        {
            mCommandQueue.add(inCommand);
        }
    }

    /**
     * Attempt to de-queue the first command in the queue
     *
     * @return Command
     */
    protected Command deQueueCommand()
    {
        // FIFO. Returns the oldest command, or null when the queue is empty.
        synchronized (mLock)
        {
            Command result = null;

            if (mCommandQueue.size() > 0)
            {
                result = mCommandQueue.get(0);
                mCommandQueue.remove(0);
            }

            return result;
        }
    }

    /**
     * Virtual functions to override in derived classes
     */
    protected void threadStart()
    {
    }

    protected void threadStop()
    {
    }

    /**
     * A queued command always takes priority over idle reading. Idle reading only runs when the
     * queue is empty.
     */
    protected void threadRun() throws IOException
    {
        // Deal with a command if any in the queue, else deal with idle state.
        Command lastCommand = deQueueCommand();

        if (lastCommand != null)
        {
            try
            {
                // The checks run in this order. A subclass of a built-in command type goes to that
                // type's handler, and its process() is never called.
                if (lastCommand instanceof IdleNothingCommand)
                {
                    startIdle(IDLE_STATE_NOTHING);
                }
                else if (lastCommand instanceof IdleReadingCommand)
                {
                    startIdle(IDLE_STATE_READING);
                }
                else if (lastCommand instanceof CommsModeCommand)
                {
                    startCommsMode(lastCommand);
                }
                else if (lastCommand instanceof BatchListCommand)
                {
                    requestBatchList(lastCommand);
                }
                else if (lastCommand instanceof BatchDownloadCommand)
                {
                    requestBatchDownload(lastCommand);
                }
                else if (lastCommand instanceof StartLoggingCommand)
                {
                    startLogging(lastCommand);
                }
                else if (lastCommand instanceof StopLoggingCommand)
                {
                    stopLogging(lastCommand);
                }
                else
                {
                    // Any other Command type runs its own process() here, on the comms thread.
                    lastCommand.process(this);
                }

                lastCommand.finish(true, "");
            }
            catch (Exception ex)
            {
                // A failing command is reported and the loop carries on. If the exception has no
                // message, the error stays "".
                lastCommand.finish(false, ex.getMessage());
            }
        }
        else if (mIdleState == IDLE_STATE_READING)
        {
            // Exceptions from idle reading are not caught here, so they end the run loop.
            idleReading();
        }
    }

    /**
     * Start a new sub batch index for live reading append depending on collect count
     *
     * @param inBatch Current batch
     */
    protected void updateSubBatch(Batch inBatch)
    {
        // Call this after the reading is added, because the valid count already includes it. With
        // a collect count of 5, valid counts 1, 6 and 11 each open a new sub batch named one past
        // the current sub batch count. Counts 2-5 and 7-10 join the last sub batch.
        if (inBatch.getHasCollect())
        {
            if ((inBatch.getValidCount() > 0) && ((inBatch.getValidCount() - 1) % inBatch.getCollectCount() == 0))
            {
                inBatch.addSubBatch(Integer.toString(inBatch.getSubBatchCount() + 1), 1);
            }
            else
            {
                if (inBatch.getValidCount() > 0)
                {
                    inBatch.addReadingToLastSubBatch();
                }
            }
        }
    }

    /**
     * Is the connection currently logging to the given batch?
     *
     * @return Boolean
     */
    public boolean isLogging()
    {
        synchronized (mLock)
        {
            return mIsLogging;
        }
    }

    /**
     * Set whether the connection is currently logging to the given batch
     *
     * @param inIsLogging True if logging to the connection's batch
     */
    private void setIsLogging(boolean inIsLogging)
    {
        synchronized (mLock)
        {
            mIsLogging = inIsLogging;
        }
    }

    /**
     * Virtual functions to be overridden by derived
     */
    protected void idleReading() throws IOException
    {

    }

    protected void startIdle(int inState) throws IOException
    {
        mIdleState = inState;
    }

    protected void startCommsMode(Command inLastCommand) throws IOException
    {
    }

    protected void requestBatchList(Command inLastCommand) throws IOException
    {

    }

    protected void requestBatchDownload(Command inLastCommand) throws IOException
    {

    }

    /**
     * Only reached for a StartLoggingCommand, so the cast holds.
     */
    protected void startLogging(Command inLastCommand) throws IOException
    {
        setIsLogging(true);
        mLoggingRate = ((StartLoggingCommand) inLastCommand).getLoggingRate();
    }

    protected void stopLogging(Command inLastCommand) throws IOException
    {
        setIsLogging(false);
    }

    /**
     * Returns null here. Subclasses return a batch type that their idle reading can log to.
     */
    public Batch createDefaultLiveBatch()
    {
        return null;
    }

    /**
     * Ask calibration change
     *
     * @param inMode    New measurement mode
     * @param inCleanli New cleanliness mode
     * @param inCorrect New cleanliness correction mode
     */
    protected void askCalibrationChange(BatchCalibrationEntry130MK2.MeasurementMode inMode, SurfaceCleanlinessMode inCleanli, SurfaceCleanlinessProfileCorrection inCorrect)
    {
        // Reset first, so an earlier complete or accepted answer is not acted on for this prompt.
        mCalibrationChangeResponse.setComplete(false);
        mCalibrationChangeResponse.setStatus(false);
        mCalibrationChangeResponse.setMeasurementMode(inMode);
        mCalibrationChangeResponse.setCleanlinessMode(inCleanli);
        mCalibrationChangeResponse.setProfileCorrection(inCorrect);
        mCalibrationChangeResponse.setSupported(true);
        // Records whether the manager showed the prompt.
        mAskedCalibrationChanged = GaugeConnectionManager.getInstance().showCalibrationChange(mCalibrationChangeResponse);
    }

    /**
     * Same prompt flow, but marks the set-up as unsupported, so there is no mode to switch to.
     */
    protected void batchNotSupported()
    {
        mCalibrationChangeResponse.setComplete(false);
        mCalibrationChangeResponse.setStatus(false);
        mCalibrationChangeResponse.setSupported(false);
        mAskedCalibrationChanged = GaugeConnectionManager.getInstance().showCalibrationChange(mCalibrationChangeResponse);
    }
}
