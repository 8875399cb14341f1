/*
 * Runs one appearance gauge connection: while idle it fills the mReadings queue from the gauge and
 * moves one queued reading per idle pass into the live batch. startCommsMode enables batching on
 * the gauge and keeps its details, and requestBatchDownload uses those details to tag each
 * AppearanceBatch it builds from the interface's readings. threadStart must run first since it
 * creates mInterface; startIdle and threadStop disable batching again, ignoring runtime failures.
 */
package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.AppearanceBatch;
import com.lanrelin.sdklib.data.batch.Batch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class GaugeConnection480 extends GaugeConnection {
	private static final String GAUGE_TYPE_NAME="Lanrelin 480";
	private static final int READ_READING_TIMEOUT=1000;
	private GaugeInterface480 mInterface;
	/**
	 * Queue of readings not yet sent to the live batch; the gauge is polled only when it is empty.
	 */
	private ArrayList<double[]> mReadings=new ArrayList<double[]>();
	private GaugeConnectionDetails mGaugeDetails = null;

	public GaugeConnection480(GaugeEndPoint endpoint) {
		super(endpoint);
	}
	protected void threadStart() {
		mInterface=new GaugeInterface480(mEndPoint);
	}
	protected void idleReading() throws IOException {
		super.idleReading();
		// if live or batch running
		final Batch liveBatch;
		liveBatch=getLiveBatch();
		if (liveBatch==null || !(liveBatch instanceof AppearanceBatch)) {
			return;
		}
		
		if (mReadings.size()==0) {
			// A 150 ms pause before each poll; an interrupted sleep is turned into an IOException.
			try {Thread.sleep(150);} catch (InterruptedException e) {throw new IOException("");}
			mInterface.readReading(READ_READING_TIMEOUT,mReadings);
		}
		// If reading available and not asked to continue collection
		if (mReadings.size()>0) {
			// While mAskedContinueCollect is set, queued readings are kept rather than removed,
			// and since the queue is not empty no new poll is made.
			if (!mAskedContinueCollect) {
				// Readings are taken first in, first out, one per idle pass.
				final double[] readings=mReadings.get(0);
				mReadings.remove(0);
				// send first reading to batch software
				liveBatch.addReading(new Date(),readings,NativeReading.READING_MASK_INCLUDED,null);
				liveBatch.updateColumnsForReading(readings);
				updateSubBatch(liveBatch);
				liveBatch.doSave();
				
			}
		}
	}
	protected void threadStop() {
		// Runtime failures are ignored so that close is still attempted when disabling batching
		// fails.
		try {
			mInterface.disableBatching();
		} catch (RuntimeException e) {
		}
		try {
			mInterface.close();
		} catch (RuntimeException e) {
		}
	}
	protected void startIdle(int sessionID) throws IOException {
		super.startIdle(sessionID);
		// Batching is switched off on entering idle; a RuntimeException from the gauge does not
		// stop idle from starting.
		try {
			mInterface.disableBatching();
		} catch (RuntimeException f) {
		}
	}
	protected void startCommsMode(Command command) throws IOException {
		super.startCommsMode(command);
		final GaugeConnection.CommsModeCommand commsCommand=(GaugeConnection.CommsModeCommand)command;
		// Batching is enabled before the details are read, and the details are kept for tagging
		// downloaded batches.
		mInterface.enableBatching();
		mGaugeDetails = mInterface.getGaugeDetails();
		commsCommand.setDetails((GaugeConnectionDetails)mGaugeDetails.clone());
	}
	protected void requestBatchList(Command command) throws IOException {
		super.requestBatchList(command);
		// request batch list command
		final GaugeConnection.BatchListCommand batchListCommand=(GaugeConnection.BatchListCommand)command;
		final ArrayList<GaugeConnectionBatch> batches=batchListCommand.getBatches();
		batches.clear();
		// The list is replaced with whatever the interface returns.
		batches.addAll(mInterface.readBatchList());
	}
	protected void requestBatchDownload(Command command) throws IOException {
		super.requestBatchDownload(command);
		// request batch download command
		final GaugeConnection.BatchDownloadCommand batchDownloadCommand=(GaugeConnection.BatchDownloadCommand)command;
		// download each of the batches
		for (GaugeConnectionBatch batched : batchDownloadCommand.getBatchesToDownload()) {
			final AppearanceBatch batch = new AppearanceBatch();
			if (mGaugeDetails!=null) {
				batch.setGaugeType(GAUGE_TYPE_NAME);
				batch.setGaugeId(mGaugeDetails.getGaugeId());
				batch.setGaugePCBId(mGaugeDetails.getGaugePCBId());
			}
			batch.setOriginalID(batched.getName());
			batch.setHasDateTime(true);
			// An InterruptedException during the download is printed and not rethrown, so the
			// batch is still added afterwards unless the command was cancelled.
			try {
				mInterface.requestBatchReadings(batched,batch);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// download complete
			if (!batchDownloadCommand.isCancelled()) batchDownloadCommand.getDownloadedBatches().add(batch);
		}
	}
	public Batch createDefaultLiveBatch() {
		return new AppearanceBatch();
	}
}
