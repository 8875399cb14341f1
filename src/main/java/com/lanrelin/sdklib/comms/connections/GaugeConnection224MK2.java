/*
 * Feeds a 224/2 profile gauge into the connection framework by overriding the GaugeConnection
 * hooks. threadStart creates mInterface on the end point, and every other hook calls it, so
 * threadStart must run first. In idle mode each poll converts one reading into the store unit of
 * the live batch's column 0 and saves it as a one-value row. startCommsMode keeps the gauge
 * details in mGaugeDetails, which later downloads use to stamp gauge type and id. Downloads read a
 * slot's header and reading packets into a new ProfileBatch and count readings per side, so that a
 * side with no readings gets its calibration disabled.
 */
package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.CalibrationInfo;
import com.lanrelin.sdklib.data.batch.CalibrationSideCounter;
import com.lanrelin.sdklib.data.batch.ProfileBatch;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Connection for the 224/2 profile gauge. Live readings go into profile batches, and batches are
 * downloaded slot by slot with their calibrations.
 */
public class GaugeConnection224MK2 extends GaugeConnection {
	private static final String GAUGE_TYPE_NAME="Lanrelin 224/2";
	/**
	 * Passed to readReading on every idle poll, so a single idleReading call waits up to this
	 * timeout for a reading before it returns.
	 */
	private static final int READ_READING_TIMEOUT=1000;
	private GaugeInterface224MK2 mInterface;
	/**
	 * One object is reused for every poll; readReading fills it, and its values are read only
	 * after a true result.
	 */
	private GaugeInterface224MK2.LiveReading mReading=new GaugeInterface224MK2.LiveReading();
	/**
	 * Null until startCommsMode sets it; requestBatchDownload stamps the gauge type and id only
	 * when it is set.
	 */
	private GaugeConnectionDetails mGaugeDetails = null;

	public GaugeConnection224MK2(GaugeEndPoint endpoint) {
		super(endpoint);
	}
	/**
	 * Builds the interface on mEndPoint; all the other hooks here use mInterface.
	 */
	protected void threadStart() {
		mInterface=new GaugeInterface224MK2(mEndPoint);
	}
	protected void idleReading() throws IOException {
		super.idleReading();
		final Batch liveBatch=getLiveBatch();
		// With no live batch, or a batch of any other type, the method returns before polling the
		// gauge, so no reading is consumed in that cycle.
		if (liveBatch==null || !(liveBatch instanceof ProfileBatch)) {
			return;
		}
		// A reading taken while a continue-collect question is pending is dropped.
		if (mInterface.readReading(READ_READING_TIMEOUT,mReading) && !mAskedContinueCollect) {
			// The gauge reports in its own unit; column 0 stores in the batch's store unit.
			double reading=liveBatch.getColumn(0).getUnits().getStoreUnit().convert(liveBatch.getColumn(0).getUnits(),mReading.getUnit(),mReading.getValue(),false);
			// The row always has exactly one element, whatever the batch's column count.
			liveBatch.addReading(new double[]{reading},null,mReading.getSide());
			liveBatch.updateColumnsForReading(new double[]{reading});
			updateSubBatch(liveBatch);
			// Saving comes last, so the stored batch holds the new row, the updated columns and
			// the refreshed sub-batch.
			liveBatch.doSave();
		}
	}
	protected void startIdle(int state) throws IOException {
		super.startIdle(state);
		// Live readings are read only after the gauge has been put back into reading mode.
		mInterface.switchToReadingMode();
	}
	protected void startCommsMode(Command command) throws IOException {
		super.startCommsMode(command);
		mInterface.switchToReadingMode();
		// Reading mode is entered before batch mode, and switching to batch mode returns the
		// details.
		mGaugeDetails=mInterface.switchToBatchMode();
		// Downloads are stamped with the stored details; the command gets a clone.
		((GaugeConnection.CommsModeCommand)command).setDetails((GaugeConnectionDetails)mGaugeDetails.clone());
	}
	/**
	 * Fills the command's list in place. Clearing it first means a repeated request does not
	 * duplicate entries, and a gauge with no batches leaves the list empty.
	 */
	protected void requestBatchList(Command command) throws IOException {
		super.requestBatchList(command);
		final ArrayList<GaugeConnectionBatch> batches=((GaugeConnection.BatchListCommand)command).getBatches();
		batches.clear();
		mInterface.requestBatchList();
		for (;;) {
			// A new object for each item, because every entry added must stay distinct; the final,
			// unfilled object is thrown away.
			final GaugeConnectionBatch batch=new GaugeConnectionBatch();
			if (!mInterface.readBatchItem(batch)) break;
			batches.add(batch);
		}
	}
	/**
	 * Builds one ProfileBatch for each requested slot, in the order requested, named after the
	 * listed batch's name.
	 */
	protected void requestBatchDownload(Command command) throws IOException {
		super.requestBatchDownload(command);
		final GaugeConnection.BatchDownloadCommand batchDownloadCommand=(GaugeConnection.BatchDownloadCommand)command;
		for (GaugeConnectionBatch batched : batchDownloadCommand.getBatchesToDownload()) {
			final ProfileBatch batch=new ProfileBatch();
			if (mGaugeDetails!=null) {
				batch.setGaugeType(GAUGE_TYPE_NAME);
				batch.setGaugeId(mGaugeDetails.getGaugeId());
			}
			batch.setOriginalID(batched.getName());
			mInterface.readBatchHeader(batched.getSlot(),batch);
			// Header first, then the readings request for the same slot; the packet loop below
			// reads the reply to that request.
			mInterface.requestBatchReadings(batched.getSlot());
			final GaugeInterface224MK2.PacketItemBuilder224MK2 itemBuilder=new GaugeInterface224MK2.PacketItemBuilder224MK2();
			// Shared by every packet read for this batch; it collects the per-side reading counts
			// checked after the loop.
			final CalibrationSideCounter counter=new CalibrationSideCounter();
			// Packets are read until none are left, the thread is interrupted or the command is
			// cancelled.
			while (mInterface.readReadingPacket(itemBuilder,batch,counter) && !isInterrupted() && !command.isCancelled()) {
				try {
					// Short pause between packet reads.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// Sets the flag that isInterrupted() tests, so the loop stops at its next
					// check.
					interrupt();
				}
			}
			// A side with no readings keeps its calibration only as disabled.
			if (counter.getSide0Count()==0) {
				final CalibrationInfo info=batch.getCalibrationInfo(0);
				info.setEnabled(false);
				batch.setCalibrationInfo(0,info);
			}
			if (counter.getSide1Count()==0) {
				final CalibrationInfo info=batch.getCalibrationInfo(1);
				info.setEnabled(false);
				batch.setCalibrationInfo(1,info);
			}
			// A batch cancelled partway is dropped, while batches completed earlier stay in the
			// downloaded list.
			if (!command.isCancelled()) batchDownloadCommand.getDownloadedBatches().add(batch);
		}
	}
	/**
	 * A profile batch, which is the only live batch type that idleReading accepts.
	 */
	public Batch createDefaultLiveBatch() {
		return new ProfileBatch();
	}
}
