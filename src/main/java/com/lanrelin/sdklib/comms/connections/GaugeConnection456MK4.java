/*
 * Runs one dry-film thickness gauge connection: while idle it polls mInterface for live readings
 * and saves them into the current live batch. Scan maximum, minimum and mean readings arrive
 * separately, so they wait in three NaN-initialised fields and are saved together as one
 * three-value reading once all three are set. startCommsMode switches the gauge to batch mode and
 * keeps the returned details, which requestBatchDownload later uses to tag each downloaded batch.
 * threadStart must run before the other methods because it creates mInterface.
 */
package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.CalibrationInfo;
import com.lanrelin.sdklib.data.batch.CalibrationSideCounter;
import com.lanrelin.sdklib.data.batch.DryFilmThicknessBatch;
import com.lanrelin.sdklib.data.batch.DryFilmThicknessCommonBatch;
import com.lanrelin.sdklib.data.units.BaseUnit;

import java.io.IOException;
import java.util.ArrayList;

public class GaugeConnection456MK4 extends GaugeConnection {
	private static final String GAUGE_TYPE_NAME="Lanrelin 456/4";
	private static final int READ_READING_TIMEOUT=1000;
	private GaugeInterface456MK4 mInterface;
	/**
	 * One LiveReading object is reused; each successful readReading call overwrites it.
	 */
	private GaugeInterface456MK4.LiveReading mReading=new GaugeInterface456MK4.LiveReading();
	/**
	 * The three scan fields use NaN as "not yet received"; they are reset at thread start, on
	 * entering comms mode and after a completed scan is saved.
	 */
	private double mScanMax;
	private double mScanMin;
	private double mScanMean;
	private GaugeConnectionDetails mGaugeDetails = null;

	public GaugeConnection456MK4(GaugeEndPoint endpoint) {
		super(endpoint);
	}
	protected void threadStart() {
		mScanMax=Double.NaN;
		mScanMin=Double.NaN;
		mScanMean=Double.NaN;
		mInterface=new GaugeInterface456MK4(mEndPoint);
	}
	protected void idleReading() throws IOException {
		super.idleReading();
		final Batch liveBatch;
		liveBatch=getLiveBatch();
		if (liveBatch==null || !(liveBatch instanceof DryFilmThicknessCommonBatch)) {
			return;
		}
		// A true result means mReading now holds a fresh reading; false leaves nothing to process
		// in this pass.
		if (mInterface.readReading(READ_READING_TIMEOUT,mReading)) {
			// While mAskedContinueCollect is set, a reading is still read from the gauge but then
			// dropped.
			if (!mAskedContinueCollect) {
				if (mReading.getReadingType()==GaugeInterface456MK4.LiveReadingTypes456MK4.ScanMaximum) 
					mScanMax=mReading.getValue();
				else if (mReading.getReadingType()==GaugeInterface456MK4.LiveReadingTypes456MK4.ScanMinimum)
					mScanMin=mReading.getValue();
				else if (mReading.getReadingType()==GaugeInterface456MK4.LiveReadingTypes456MK4.ScanMean)
					mScanMean=mReading.getValue();
				else if (mReading.getReadingType()==GaugeInterface456MK4.LiveReadingTypes456MK4.Normal)	{
					// A Normal reading is saved at once as a single value; saveLiveReading fills
					// the batch's remaining columns with NaN.
					saveLiveReading(liveBatch,new double[]{mReading.getValue()},mReading.getUnit(),mReading.getSide());
				}
				// send scan if complete
				if (!Double.isNaN(mScanMax) && !Double.isNaN(mScanMin) && !Double.isNaN(mScanMean)) {
					// Values go in the order mean, min, max, matching batch columns 0, 1 and 2,
					// and take their unit and side from whichever scan reading arrived last; for
					// example max, then min, then mean saves the scan when the mean arrives.
					saveLiveReading(liveBatch,new double[]{mScanMean,mScanMin,mScanMax},mReading.getUnit(),mReading.getSide());
					mScanMax=Double.NaN;
					mScanMin=Double.NaN;
					mScanMean=Double.NaN;				
				}
			}
		}
	}
	protected void threadStop() {
	}
	protected void startIdle(int sessionID) throws IOException {
		super.startIdle(sessionID);
		mInterface.switchToReadingMode();
	}
	protected void startCommsMode(Command command) throws IOException {
		super.startCommsMode(command);
		mScanMax=Double.NaN;
		mScanMin=Double.NaN;
		mScanMean=Double.NaN;
		// The cast assumes the command is a CommsModeCommand and throws ClassCastException for any
		// other kind.
		final GaugeConnection.CommsModeCommand commsCommand=(GaugeConnection.CommsModeCommand)command;
		mInterface.switchToReadingMode();
		// Reading mode is set first, then batch mode, whose returned details are kept for tagging
		// downloads.
		mGaugeDetails = mInterface.switchToBatchMode();
		commsCommand.setDetails((GaugeConnectionDetails)mGaugeDetails.clone());
	}
	protected void requestBatchList(Command command) throws IOException {
		super.requestBatchList(command);
		// request batch list command
		final GaugeConnection.BatchListCommand batchListCommand=(GaugeConnection.BatchListCommand)command;
		final ArrayList<GaugeConnectionBatch> batches=batchListCommand.getBatches();
		batches.clear();
		mInterface.requestBatchList();
		// Loops until readBatchItem returns false; each item gets a new object because the list
		// keeps a reference to every one added.
		for (;;) {
			final GaugeConnectionBatch batch=new GaugeConnectionBatch();
			if (!mInterface.readBatchItem(batch)) break;
			batches.add(batch);
		}
	}
	protected void requestBatchDownload(Command command) throws IOException {
		super.requestBatchDownload(command);
		// request batch download command
		final GaugeConnection.BatchDownloadCommand batchDownloadCommand=(GaugeConnection.BatchDownloadCommand)command;
		// download each of the batches
		for (GaugeConnectionBatch batched : batchDownloadCommand.getBatchesToDownload()) {
			// mGaugeDetails stays null if comms mode never ran, in which case the batch carries no
			// gauge type or id.
			final DryFilmThicknessCommonBatch batch = new DryFilmThicknessBatch();
			if (mGaugeDetails!=null) {
				batch.setGaugeType(GAUGE_TYPE_NAME);
				batch.setGaugeId(mGaugeDetails.getGaugeId());
			}
			batch.setOriginalID(batched.getName());
			// The header is read for the batch's slot before its readings are requested from the
			// same slot.
			mInterface.readBatchHeader(batched.getSlot(),batch);
			mInterface.requestBatchReadings(batched.getSlot());
			final GaugeInterface456MK4.PacketItemBuilder456MK4 itemBuilder=new GaugeInterface456MK4.PacketItemBuilder456MK4();
			final CalibrationSideCounter counter=new CalibrationSideCounter();
			// Packets are read until the interface reports no more, the thread is interrupted or
			// the command is cancelled; an interrupt during the 10 ms pause re-sets the thread's
			// flag so the loop ends at its next check.
			while (mInterface.readReadingPacket(itemBuilder,batch,counter) && !isInterrupted() && !command.isCancelled()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					interrupt();
				}
			}
			// disable calibrations with no readings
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
			// download complete
			if (!command.isCancelled()) batchDownloadCommand.getDownloadedBatches().add(batch);
		}
	}
	public Batch createDefaultLiveBatch() {
		return new DryFilmThicknessBatch();
	}
	/**
	 * Converts each supplied value into its batch column's units and writes NaN to columns beyond
	 * the supplied values, so a one-value reading into a three-column batch becomes [converted
	 * value, NaN, NaN]; values beyond the column count are ignored.
	 */
	private void saveLiveReading(Batch batch,double[] readings,BaseUnit fromUnit,String side) {
		double[] readingsInUnitsOfBatch=new double[batch.getColumnCount()];
		for (int j=0;j<batch.getColumnCount();j++) {
			if (j<readings.length) {
				readingsInUnitsOfBatch[j]=batch.getColumn(j).getUnits().getStoreUnit().convert(batch.getColumn(j).getUnits(),fromUnit,readings[j],false);
			}
			else readingsInUnitsOfBatch[j]=Double.NaN;
		}
		// The reading is added first, then column data is updated from the same array, then the
		// sub-batch is updated and the batch saved.
		batch.addReading(readingsInUnitsOfBatch,null,side);
		batch.updateColumnsForReading(readingsInUnitsOfBatch);
		updateSubBatch(batch);
		batch.doSave();
	}
}
