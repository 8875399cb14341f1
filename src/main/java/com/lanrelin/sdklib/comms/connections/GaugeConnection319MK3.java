/*
 * Feeds a 319 dewpoint meter into the connection framework. Unlike the timed reads of the other
 * gauges, the meter is polled: each idle cycle sleeps, asks for a reading, and stores valid values
 * as one row sized to the climate batch. startCommsMode keeps the details in mGaugeDetails for
 * stamping later downloads. requestBatchList and requestBatchDownload list the gauge's slots, then
 * read each slot's header and reading packets into a new ClimateBatch. threadStart must run first,
 * because it creates the mInterface that every other hook uses.
 */
package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.ClimateBatch;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Connection for the 319 dewpoint meter. Live readings fill all climate columns of a climate
 * batch, and batches are downloaded slot by slot.
 */
public class GaugeConnection319MK3 extends GaugeConnection {
	private static final String GAUGE_TYPE_NAME="Lanrelin 319";
	private GaugeInterface319MK3 mInterface;
	/**
	 * One object is reused for every poll; readReading fills it in place.
	 */
	private GaugeInterface319MK3.LiveReading mReading=new GaugeInterface319MK3.LiveReading();
	/**
	 * Null until startCommsMode; downloads stamp the gauge type and id only when it is set.
	 */
	private GaugeConnectionDetails mGaugeDetails = null;

	public GaugeConnection319MK3(GaugeEndPoint endpoint) {
		super(endpoint);
	}
	protected void threadStart() {
		mInterface=new GaugeInterface319MK3(mEndPoint);
	}
	protected void idleReading() throws IOException {
		super.idleReading();
		final Batch liveBatch=getLiveBatch();
		if (liveBatch==null || !(liveBatch instanceof ClimateBatch)) {
			return;
		}
		try {
			// The gauge is polled, so pause between polls.
			Thread.sleep(250);
		} catch (InterruptedException e) {
			// Catching the exception cleared the interrupt flag, so it is set again, and the poll
			// is skipped so the thread can respond.
			Thread.currentThread().interrupt();
			return;
		}
		try {
			// This readReading takes no timeout and reports failure by throwing instead of
			// returning false.
			mInterface.readReading(mReading);
		} catch (GaugeInterfaceException e) {
			// No reply to this poll: no reading this time.
			return;
		}
		// Readings the gauge marks invalid, and those taken while a continue-collect question is
		// pending, are dropped.
		if (mReading.isIsValid() && !mAskedContinueCollect) {
			// The row length follows the batch, not the gauge. For example a 5-column batch given
			// 4 values keeps 0.0, the array default, in the last column, while extra gauge values
			// are dropped.
			double[] readings=new double[liveBatch.getColumnCount()];
			System.arraycopy(mReading.getValues(),0,readings,0,Math.min(readings.length,mReading.getValues().length));
			liveBatch.addReading(readings,null,"");
			liveBatch.updateColumnsForReading(readings);
			updateSubBatch(liveBatch);
			// Saved last, so the stored batch includes the new row and its column updates.
			liveBatch.doSave();
		}
	}
	protected void startIdle(int state) throws IOException {
		super.startIdle(state);
		// Live polling only works once the gauge is back in reading mode.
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
	 * Fills the command's list in place, clearing it first so that a repeated request does not
	 * duplicate entries. An item-less reply leaves the list empty.
	 */
	protected void requestBatchList(Command command) throws IOException {
		super.requestBatchList(command);
		final ArrayList<GaugeConnectionBatch> batches=((GaugeConnection.BatchListCommand)command).getBatches();
		batches.clear();
		mInterface.requestBatchList();
		for (;;) {
			// A new object for each item, so every added entry stays distinct.
			final GaugeConnectionBatch batch=new GaugeConnectionBatch();
			if (!mInterface.readBatchItem(batch)) break;
			batches.add(batch);
		}
	}
	protected void requestBatchDownload(Command command) throws IOException {
		super.requestBatchDownload(command);
		final GaugeConnection.BatchDownloadCommand batchDownloadCommand=(GaugeConnection.BatchDownloadCommand)command;
		// Each requested slot becomes a new ClimateBatch, named after the listed batch's name.
		for (GaugeConnectionBatch batched : batchDownloadCommand.getBatchesToDownload()) {
			final ClimateBatch batch=new ClimateBatch();
			if (mGaugeDetails!=null) {
				batch.setGaugeType(GAUGE_TYPE_NAME);
				batch.setGaugeId(mGaugeDetails.getGaugeId());
			}
			batch.setOriginalID(batched.getName());
			mInterface.readBatchHeader(batched.getSlot(),batch);
			// The header is read before readings are requested for the same slot; the packet loop
			// reads the reply.
			mInterface.requestBatchReadings(batched.getSlot());
			final GaugeInterface319MK3.PacketItemBuilder319Mk3 itemBuilder=new GaugeInterface319MK3.PacketItemBuilder319Mk3();
			// Packets are read until none are left, the thread is interrupted or the command is
			// cancelled.
			while (mInterface.readReadingPacket(itemBuilder,batch) && !isInterrupted() && !command.isCancelled()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// Sets the flag that isInterrupted() tests, so the loop ends at its next
					// check.
					interrupt();
				}
			}
			// Only a batch whose download was not cancelled is handed back; earlier batches stay
			// in the list.
			if (!command.isCancelled()) batchDownloadCommand.getDownloadedBatches().add(batch);
		}
	}
	public Batch createDefaultLiveBatch() {
		// A climate batch, the only live batch type that idleReading accepts.
		return new ClimateBatch();
	}
}
