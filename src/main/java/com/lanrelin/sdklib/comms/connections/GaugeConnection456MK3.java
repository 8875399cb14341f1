/*
 * Feeds the earlier 456 gauges into the connection framework by overriding the GaugeConnection
 * hooks. threadStart creates mInterface, which every other hook calls. Each idle poll converts one
 * reading into the store unit of column 0 and saves a full-width row with NaN in the other
 * columns. startCommsMode stores the gauge details that requestBatchDownload uses to stamp gauge
 * type and id. requestBatchList lists the gauge's slots, and requestBatchDownload reads each
 * requested slot's header and reading packets into a new DryFilmThicknessBatch until the packets
 * run out or the command is cancelled.
 */
package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.DryFilmThicknessBatch;
import com.lanrelin.sdklib.data.batch.DryFilmThicknessCommonBatch;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Connection for the earlier 456 gauges. Live readings go into dry film thickness batches, and
 * batches are downloaded slot by slot.
 */
public class GaugeConnection456MK3 extends GaugeConnection {
	private static final String GAUGE_TYPE_NAME="Lanrelin 456";
	/**
	 * Passed to readReading on each idle poll, bounding how long one idleReading call waits for a
	 * reading.
	 */
	private static final int READ_READING_TIMEOUT=1000;
	private GaugeInterface456MK3 mInterface;
	/**
	 * Reused on every poll; readReading fills it and it is read only after a true result.
	 */
	private GaugeInterface456MK3.LiveReading mReading=new GaugeInterface456MK3.LiveReading();
	/**
	 * Null until startCommsMode; downloads stamp the gauge type and id only when it is set.
	 */
	private GaugeConnectionDetails mGaugeDetails = null;

	public GaugeConnection456MK3(GaugeEndPoint endpoint) {
		super(endpoint);
	}
	protected void threadStart() {
		mInterface=new GaugeInterface456MK3(mEndPoint);
	}
	protected void idleReading() throws IOException {
		super.idleReading();
		final Batch liveBatch=getLiveBatch();
		// Any dry film thickness batch type is accepted, not just the default
		// DryFilmThicknessBatch.
		if (liveBatch==null || !(liveBatch instanceof DryFilmThicknessCommonBatch)) {
			return;
		}
		// A reading taken while a continue-collect question is pending is dropped.
		if (mInterface.readReading(READ_READING_TIMEOUT,mReading) && !mAskedContinueCollect) {
			// The gauge reports in its own unit; column 0 stores in the batch's store unit.
			double reading=liveBatch.getColumn(0).getUnits().getStoreUnit().convert(liveBatch.getColumn(0).getUnits(),mReading.getUnit(),mReading.getValue(),false);
			double[] readings=new double[liveBatch.getColumnCount()];
			// The other columns are set to NaN rather than left at 0.0, so they read as having no
			// value. For example a 3-column batch stores {reading, NaN, NaN}.
			for (int j=1;j<readings.length;j++) readings[j]=Double.NaN;
			readings[0]=reading;
			liveBatch.addReading(readings,null,mReading.getSide());
			liveBatch.updateColumnsForReading(readings);
			updateSubBatch(liveBatch);
			// Saved after the row, column and sub-batch updates, so the stored file includes all
			// of them.
			liveBatch.doSave();
		}
	}
	protected void startIdle(int state) throws IOException {
		super.startIdle(state);
		// Live readings need the gauge in reading mode.
		mInterface.switchToReadingMode();
	}
	protected void startCommsMode(Command command) throws IOException {
		super.startCommsMode(command);
		final GaugeConnection.CommsModeCommand commsCommand=(GaugeConnection.CommsModeCommand)command;
		mInterface.switchToReadingMode();
		// Reading mode first, then batch mode, which returns the details kept for downloads.
		mGaugeDetails=mInterface.switchToBatchMode();
		// Downloads are stamped with the stored details; the command gets a clone.
		commsCommand.setDetails((GaugeConnectionDetails)mGaugeDetails.clone());
	}
	/**
	 * Fills the command's list in place; clearing it first keeps a repeated request from
	 * duplicating entries, and an empty reply leaves it empty.
	 */
	protected void requestBatchList(Command command) throws IOException {
		super.requestBatchList(command);
		final ArrayList<GaugeConnectionBatch> batches=((GaugeConnection.BatchListCommand)command).getBatches();
		batches.clear();
		mInterface.requestBatchList();
		for (;;) {
			// A new object for each item so that entries stay distinct; the last unfilled object
			// is thrown away.
			final GaugeConnectionBatch batch=new GaugeConnectionBatch();
			if (!mInterface.readBatchItem(batch)) break;
			batches.add(batch);
		}
	}
	protected void requestBatchDownload(Command command) throws IOException {
		super.requestBatchDownload(command);
		final GaugeConnection.BatchDownloadCommand batchDownloadCommand=(GaugeConnection.BatchDownloadCommand)command;
		for (GaugeConnectionBatch batched : batchDownloadCommand.getBatchesToDownload()) {
			// Declared as the common type, so that the header and packet readers receive the type
			// they take.
			final DryFilmThicknessCommonBatch batch=new DryFilmThicknessBatch();
			if (mGaugeDetails!=null) {
				batch.setGaugeType(GAUGE_TYPE_NAME);
				batch.setGaugeId(mGaugeDetails.getGaugeId());
			}
			batch.setOriginalID(batched.getName());
			mInterface.readBatchHeader(batched.getSlot(),batch);
			// The header is read before readings are requested for the same slot; the loop below
			// reads the reply to that request.
			mInterface.requestBatchReadings(batched.getSlot());
			final GaugeInterface456MK3.PacketItemBuilder456MK3 itemBuilder=new GaugeInterface456MK3.PacketItemBuilder456MK3();
			// Packets are read until none are left, the thread is interrupted or the command is
			// cancelled.
			while (mInterface.readReadingPacket(itemBuilder,batch) && !isInterrupted() && !command.isCancelled()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// Sets the flag that isInterrupted() tests, ending the loop at its next check.
					interrupt();
				}
			}
			// A batch cancelled mid-download is not added; batches completed before it stay in the
			// list.
			if (!command.isCancelled()) batchDownloadCommand.getDownloadedBatches().add(batch);
		}
	}
	public Batch createDefaultLiveBatch() {
		// Matches the type that idleReading checks for, so a default live batch receives readings.
		return new DryFilmThicknessBatch();
	}
}
