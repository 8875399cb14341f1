/*
 * Drives an adhesion gauge through the GaugeInterface510 that threadStart creates. startCommsMode
 * turns batching on and caches the gauge details, which requestBatchDownload later stamps on each
 * downloaded AdhesionBatch. startIdle and threadStop turn batching off, and threadStop also closes
 * the interface. StartMeasurementCommand runs a live measurement in three polling phases: wait for
 * the motor, start the run, then pull points. It publishes progress through synchronized fields
 * and an informHandler call after every pass. GetSettingsCommand reads back the gauge's live
 * settings.
 */
package com.lanrelin.sdklib.comms.connections;

import android.content.res.Resources;
import android.os.Handler;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.batch.AdhesionBatch;
import com.lanrelin.sdklib.data.batch.Batch;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Connection for the Lanrelin 510 adhesion gauge. All gauge I/O goes through mInterface, which
 * threadStart creates, so the overrides and the command classes below rely on threadStart having
 * run first.
 */
public class GaugeConnection510 extends GaugeConnection {
    /**
     * Set as the gauge type on each downloaded batch, but only when gauge details were fetched
     * first.
     */
    private static final String GAUGE_TYPE_NAME = "Lanrelin 510";

    private GaugeInterface510 mInterface;

    /**
     * Cached by startCommsMode and null until then; while it is null, requestBatchDownload leaves
     * gauge type, id and PCB id unset.
     */
    private GaugeConnectionDetails mGaugeDetails = null;



//////////////////////////////////////////////////////////////////////////////////////////////////////////
//
// Constructor
//
//////////////////////////////////////////////////////////////////////////////////////////////////////////

    public GaugeConnection510(GaugeEndPoint endPoint) {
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
        // Built on the end point given to the constructor; threadStop later closes this same
        // instance.
        mInterface = new GaugeInterface510(mEndPoint);
    }

    /**
     * Idle state in collection thread
     */
    @Override
    protected void idleReading() throws IOException {
        super.idleReading();

        // Pause between idle polls while an adhesion batch is live
        if(getLiveBatch() != null && getLiveBatch() instanceof AdhesionBatch) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared, so the interrupt stays visible
                // to the thread's owner; the method itself returns normally.
                Thread.currentThread().interrupt();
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

        // Callers must pass a CommsModeCommand here; any other Command fails this cast with a
        // ClassCastException.
        CommsModeCommand cmd = (CommsModeCommand)command;

        // Batching stays on from here until startIdle or threadStop disables it.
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
        // Clears what the command held before, so the list shows only this read and carries
        // nothing over from an earlier request.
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
        // Each requested batch becomes a fresh AdhesionBatch that the interface fills, and the
        // batches are read in order, one after another.
        for (GaugeConnectionBatch batch : cmd.getBatchesToDownload()){
            AdhesionBatch downloadedBatch = new AdhesionBatch();

            if (mGaugeDetails != null) {
                downloadedBatch.setGaugeType(GAUGE_TYPE_NAME);
                downloadedBatch.setGaugeId(mGaugeDetails.getGaugeId());
                downloadedBatch.setGaugePCBId(mGaugeDetails.getGaugePCBId());
            }

            downloadedBatch.setOriginalID(batch.getName());
            downloadedBatch.setHasDateTime(true);

            try {
                mInterface.requestBatchReadings(batch, downloadedBatch);
            } catch (InterruptedException e) {
                // An interrupted read is only logged; the partly filled batch still goes on to the
                // cancellation check below and can be kept.
                e.printStackTrace();
            }

            // Cancellation is checked after each read, so a batch already read is dropped; the
            // loop still reads the remaining batches but keeps none of them while the command is
            // cancelled.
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
        // Matches the AdhesionBatch type that idleReading throttles for.
        return new AdhesionBatch();
    }

//////////////////////////////////////////////////////////////////////////////////////////////////////////
//
// Additional commands
//
//////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Command to start the adhesion measurement
     */
    public static class StartMeasurementCommand extends Command {
        /**
         * Points gathered so far, replaced as a whole by setData; null until a pass yields at
         * least one point.
         */
        private ArrayList<Float> mData;
        private String mError;
        /**
         * Set when the gauge has delivered all points, or when a stop request ends a waiting
         * phase; it is part of the exit test of the points loop.
         */
        private boolean mAllPointsRetrieved;
        /**
         * Stop request set through setStopMeasurement and checked on every pass of each of the
         * three loops in process.
         */
        private boolean mStopMeasurement;
        /**
         * Answer from the PC side to the gauge's save-reading question; process forwards it once
         * it becomes Accept or Decline.
         */
        private GaugeInterface510.SaveReadingState mLiveReadingPCState = GaugeInterface510.SaveReadingState.Pending;
        /**
         * The gauge's own view of that question, refreshed on every pass of the points loop.
         */
        private GaugeInterface510.SaveReadingState mLiveReadingGaugeState = GaugeInterface510.SaveReadingState.Pending;
        /**
         * Starts as Running and is overwritten with the state that comes back with each batch of
         * points.
         */
        private GaugeInterface510.MeasurementState mMeasurementState = GaugeInterface510.MeasurementState.Running;
        /**
         * Last live reading whose value was not NaN; null until such a reading arrives.
         */
        private GaugeInterface510.LiveReading mLiveReading;
        private GaugeInterface510.AdhesionSettings mSettings;

        public StartMeasurementCommand(Handler handler, GaugeInterface510.AdhesionSettings settings){
            super(handler);
            mSettings = settings;
        }

        @Override
        public void process(GaugeConnection connection) {
            GaugeConnection510 conn = (GaugeConnection510) connection;

            // Phase one: if the motor is neither Suspended nor Stopped, it is polled every 250 ms
            // until it is, and a waiting message is published on each pass.
            GaugeInterface510.MeasurementState currentState = conn.mInterface.getCurrentState();
            Resources r = ElcoMasterSDK.getContext().getResources();

            // Wait for the motor to rewind before starting a new measurement
            if (currentState != GaugeInterface510.MeasurementState.Suspended && currentState != GaugeInterface510.MeasurementState.Stopped) {
                while(true) {
                    try {
                        currentState = conn.mInterface.getCurrentState();

                        if (currentState == GaugeInterface510.MeasurementState.Suspended || currentState == GaugeInterface510.MeasurementState.Stopped) {
                            try {
                                // Once the motor is idle, a further 2 s pause runs before the
                                // start; an interrupt here returns without starting and without
                                // setting allPointsRetrieved.
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                return;
                            }
                            break;
                        }

                        setError(r.getString(R.string.waiting_for_motor_to_rewind));

                        if(isStopMeasurement()){
                            // A stop request during the wait ends the command with
                            // allPointsRetrieved set, even though no measurement was started.
                            setAllPointsRetrieved(true);
                            return;
                        }

                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            return;
                        }
                    } finally {
                        // The finally block informs the handler on every pass, including the
                        // passes that break or return.
                        informHandler();
                    }
                }
            }

            setError(null);

            // The settings given to the constructor are sent once, before the start attempts.
            conn.mInterface.setLiveSettings(mSettings);

            // Phase two: startMeasurement is sent again every 500 ms until the gauge reports
            // Running; Stopped and Suspended each publish their own prompt, and other states leave
            // the message unchanged.
            while(true) {
                try {
                    conn.mInterface.startMeasurement();
                    currentState = conn.mInterface.getCurrentState();

                    if (currentState != GaugeInterface510.MeasurementState.Running) {
                        if (currentState == GaugeInterface510.MeasurementState.Stopped) {
                            setError(r.getString(R.string.please_confirm_reading_on_gauge));
                        } else if (currentState == GaugeInterface510.MeasurementState.Suspended) {
                            setError(r.getString(R.string.motor_is_suspended));
                        }
                    }
                    else {
                        break;
                    }

                    if(isStopMeasurement()){
                        setAllPointsRetrieved(true);
                        return;
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                } finally {
                    informHandler();
                }
            }

            // Clears any prompt left over from the start attempts.
            setError(null);

            // Points from every pass build up in this one list, and setData is handed a copy of
            // it. getData gives callers a copy.
            ArrayList<Float> data = new ArrayList<>();
            while (true) {
                try {
                    if (isStopMeasurement()) {
                        // While the stop flag is set, stopMeasurement is sent on every pass, and
                        // points keep being drained until the exit test below passes.
                        conn.mInterface.stopMeasurement();
                    }

                    GaugeInterface510.PullPoints points = conn.mInterface.getPoints();

                    float[] pointsArray = points.getPoints();
                    int count = 0;
                    // Only even indices are read and NaN entries are skipped; for {1.5, a, NaN, b,
                    // 2.0, c} this appends 1.5 and 2.0, giving a count of 2.
                    for (int i = 0; i < pointsArray.length; i += 2) {
                        if (!Float.isNaN(pointsArray[i])) {
                            data.add(pointsArray[i]);
                            ++count;
                        }
                    }

                    // Data is published only when this pass added points, so an empty pass leaves
                    // the last snapshot in place.
                    if (count > 0) {
                        setData(new ArrayList<Float>(data));
                    }

                    // The PC answer is forwarded only once it is Accept or Decline, so the initial
                    // Pending value is never sent.
                    if (getLiveReadingPCState() == GaugeInterface510.SaveReadingState.Decline || getLiveReadingPCState() == GaugeInterface510.SaveReadingState.Accept) {
                        conn.mInterface.setLiveReadingQuestionState(getLiveReadingPCState());
                    }
                    setLiveReadingGaugeState(conn.mInterface.getLiveReadingQuestionState());
                    setMeasurementState(points.getMeasurementState());

                    GaugeInterface510.LiveReading reading = conn.mInterface.getLiveReading();
                    // A NaN value means there is no new live reading, so the previous one is kept.
                    if (!Float.isNaN(reading.getValue())) {
                        setLiveReading(reading);
                    }

                    if (getMeasurementState() == GaugeInterface510.MeasurementState.Suspended) {
                        // A suspended motor aborts the command: the exception leaves process after
                        // the finally block informs the handler, and allPointsRetrieved is not
                        // set.
                        throw new RuntimeException("Motor is suspended");
                    } else if (count == 0 && (getMeasurementState() == GaugeInterface510.MeasurementState.Stopped || getMeasurementState() == GaugeInterface510.MeasurementState.Suspended)) {
                        // A pass with no new points after the gauge has stopped means the point
                        // buffer is drained.
                        setAllPointsRetrieved(true);
                    }

                    // The loop ends only when all points are retrieved and either a stop was
                    // requested or the gauge question is None, Accept or Decline; a Pending
                    // question keeps it polling.
                    if (isAllPointsRetrieved() && (isStopMeasurement() || getLiveReadingGaugeState() == GaugeInterface510.SaveReadingState.None || getLiveReadingGaugeState() == GaugeInterface510.SaveReadingState.Accept || getLiveReadingGaugeState() == GaugeInterface510.SaveReadingState.Decline)) {
                        break;
                    }

                    try {
                        // A 5 ms pause between pulls; an interrupt leaves the loop normally,
                        // without setting allPointsRetrieved.
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        break;
                    }

                } finally {
                    informHandler();
                }
            }
        }

        /**
         * Every accessor locks on the command itself, so the flags and results that process writes
         * stay consistent for threads that read or set them through these methods.
         */
        public boolean isStopMeasurement() {
            synchronized (this){
                return mStopMeasurement;
            }
        }

        public void setStopMeasurement(boolean stopMeasurement) {
            synchronized (this){
                mStopMeasurement = stopMeasurement;
            }
        }

        @Override
        public String getError() {
            synchronized (this){
                return mError;
            }
        }

        public boolean isAllPointsRetrieved() {
            synchronized (this){
                return mAllPointsRetrieved;
            }
        }

        public void setError(String error) {
            synchronized (this){
                mError = error;
            }
        }

        public void setAllPointsRetrieved(boolean allPointsRetrieved) {
            synchronized (this){
                mAllPointsRetrieved = allPointsRetrieved;
            }
        }

        /**
         * Returns 0 before any points have been published.
         */
        public int getDataCount(){
            synchronized (this) {
                if (mData != null) {
                    return mData.size();
                }

                return 0;
            }
        }

        public ArrayList<Float> getData() {
            synchronized (this){
                return mData != null ? new ArrayList<Float>(mData) : new ArrayList<Float>();
            }
        }

        /**
         * Stores the given list itself, not a copy of it.
         */
        public void setData(ArrayList<Float> data) {
            synchronized (this){
                mData = data;
            }
        }

        public GaugeInterface510.SaveReadingState getLiveReadingPCState() {
            synchronized (this) {
                return mLiveReadingPCState;
            }
        }

        public void setLiveReadingPCState(GaugeInterface510.SaveReadingState liveReadingQuestionState) {
            synchronized (this) {
                mLiveReadingPCState = liveReadingQuestionState;
            }
        }

        public GaugeInterface510.SaveReadingState getLiveReadingGaugeState() {
            synchronized (this) {
                return mLiveReadingGaugeState;
            }
        }

        public void setLiveReadingGaugeState(GaugeInterface510.SaveReadingState liveReadingQuestionState) {
            synchronized (this) {
                mLiveReadingGaugeState = liveReadingQuestionState;
            }
        }

        public GaugeInterface510.MeasurementState getMeasurementState() {
            synchronized (this) {
                return mMeasurementState;
            }
        }

        public void setMeasurementState(GaugeInterface510.MeasurementState measurementState) {
            synchronized (this) {
                mMeasurementState = measurementState;
            }
        }

        public GaugeInterface510.LiveReading getLiveReading() {
            synchronized (this) {
                return mLiveReading;
            }
        }

        public void setLiveReading(GaugeInterface510.LiveReading reading) {
            synchronized (this) {
                mLiveReading = reading;
            }
        }
    }

    /**
     * Command to get the current settings on the instrument
     */
    public static class GetSettingsCommand extends GaugeConnection.Command {
        private GaugeInterface510.AdhesionSettings mSettings;

        public GetSettingsCommand(Handler handler){
            super(handler);
        }

        @Override
        public void process(GaugeConnection connection) {
            GaugeConnection510 conn = (GaugeConnection510) connection;

            // Reads the live settings from the gauge and keeps them for getSettings, which returns
            // null until process has run.
            setSettings(conn.mInterface.getLiveSettings());
        }

        public GaugeInterface510.AdhesionSettings getSettings() {
            synchronized (this){
                return mSettings;
            }
        }

        public void setSettings(GaugeInterface510.AdhesionSettings settings) {
            synchronized (this){
                mSettings = settings;
            }
        }
    }
}
