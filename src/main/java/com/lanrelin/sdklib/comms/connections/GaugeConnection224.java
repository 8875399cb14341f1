/*
 * Fits GaugeConnection to this gauge model by overriding the hooks the base class calls.
 * threadStart builds the GaugeInterface224 over the endpoint, and must run before the other hooks,
 * which all use mInterface. Each other hook first runs the base version, then drives the
 * interface. Idle mode puts the gauge into reading mode and feeds readings into the live
 * ProfileBatch. Comms mode switches to batch mode and keeps the gauge details for later listing
 * and download.
 */
package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.ProfileBatch;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Connection for the original 224 profile gauge. Live readings go into profile batches, and
 * batches are downloaded slot by slot.
 */
public class GaugeConnection224 extends GaugeConnection {
	private static final String GAUGE_TYPE_NAME="Lanrelin 224";
	/**
	 * Passed to readReading on every idle pass.
	 */
	private static final int READ_READING_TIMEOUT=1000;
	private GaugeInterface224 mInterface;
	/**
	 * A single reading object, overwritten by each readReading call instead of being allocated
	 * each pass.
	 */
	private GaugeInterface224.LiveReading mReading=new GaugeInterface224.LiveReading();
	/**
	 * Null until comms mode has run. A download before then leaves the batch without a gauge type
	 * or id.
	 */
	private GaugeConnectionDetails mGaugeDetails = null;

	public GaugeConnection224(GaugeEndPoint endpoint) {
		super(endpoint);
	}
	protected void threadStart() {
		mInterface=new GaugeInterface224(mEndPoint);
	}
	protected void idleReading() throws IOException {
		super.idleReading();
		final Batch liveBatch=getLiveBatch();
		// Readings go only into a live batch that is a ProfileBatch. The instanceof test also
		// rejects null.
		if (liveBatch==null || !(liveBatch instanceof ProfileBatch)) {
			return;
		}
		// A reading taken while a continue-collect question is pending is dropped.
		if (mInterface.readReading(READ_READING_TIMEOUT,mReading) && !mAskedContinueCollect) {
			// The gauge reports in its own unit; column 0 stores in the batch's store unit.
			double reading=liveBatch.getColumn(0).getUnits().getStoreUnit().convert(liveBatch.getColumn(0).getUnits(),mReading.getUnit(),mReading.getValue(),false);
			// Each reading is one value in a single column, stored with the side it came from.
			// Columns, the sub-batch and storage are then updated in that order.
			liveBatch.addReading(new double[]{reading},null,mReading.getSide());
			liveBatch.updateColumnsForReading(new double[]{reading});
			updateSubBatch(liveBatch);
			liveBatch.doSave();
		}
	}
	protected void startIdle(int state) throws IOException {
		super.startIdle(state);
		mInterface.switchToReadingMode();
	}
	protected void startCommsMode(Command command) throws IOException {
		super.startCommsMode(command);
		mInterface.switchToReadingMode();
		mGaugeDetails=mInterface.switchToBatchMode();
		// Downloads are stamped with the stored details; the command gets a clone.
		((GaugeConnection.CommsModeCommand)command).setDetails((GaugeConnectionDetails)mGaugeDetails.clone());
	}
	protected void requestBatchList(Command command) throws IOException {
		super.requestBatchList(command);
		// The command's list is emptied first, so a repeated request does not append to an older
		// result.
		final ArrayList<GaugeConnectionBatch> batches=((GaugeConnection.BatchListCommand)command).getBatches();
		batches.clear();
		mInterface.requestBatchList();
		for (;;) {
			final GaugeConnectionBatch batch=new GaugeConnectionBatch();
			// A fresh object is used on each pass, so list entries never share state. A false
			// return ends the list.
			if (!mInterface.readBatchItem(batch)) break;
			batches.add(batch);
		}
	}
	protected void requestBatchDownload(Command command) throws IOException {
		super.requestBatchDownload(command);
		final GaugeConnection.BatchDownloadCommand batchDownloadCommand=(GaugeConnection.BatchDownloadCommand)command;
		for (GaugeConnectionBatch batched : batchDownloadCommand.getBatchesToDownload()) {
			// Every selected slot gets its own new ProfileBatch. The header is read before the
			// readings are requested for the same slot.
			final ProfileBatch batch=new ProfileBatch();
			if (mGaugeDetails!=null) {
				batch.setGaugeType(GAUGE_TYPE_NAME);
				batch.setGaugeId(mGaugeDetails.getGaugeId());
			}
			batch.setOriginalID(batched.getName());
			mInterface.readBatchHeader(batched.getSlot(),batch);
			mInterface.requestBatchReadings(batched.getSlot());
			final GaugeInterface224.PacketItemBuilder224 itemBuilder=new GaugeInterface224.PacketItemBuilder224();
			// Packets are read until none are left, the thread is interrupted or the command is
			// cancelled.
			while (mInterface.readReadingPacket(itemBuilder,batch) && !isInterrupted() && !command.isCancelled()) {
				try {
					// A 10 ms pause between packets.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// Catching the exception clears the thread's interrupt flag. Setting it again
					// makes isInterrupted true, so the loop ends on its next check.
					interrupt();
				}
			}
			// A batch from a cancelled command is not added, since it may hold only part of its
			// readings.
			if (!command.isCancelled()) batchDownloadCommand.getDownloadedBatches().add(batch);
		}
	}
	/**
	 * The default live batch is a ProfileBatch, the only kind idleReading fills.
	 */
	public Batch createDefaultLiveBatch() {
		return new ProfileBatch();
	}
}
