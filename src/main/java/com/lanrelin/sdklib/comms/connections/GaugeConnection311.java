/*
 * Collects readings from 311 and 415 gauges into a dry film thickness live batch; these gauges
 * have no batch list or download hooks. A normal reading is saved at once as a one-value row. A
 * scan arrives as three separate parts (maximum, minimum, mean), held in mScanMax, mScanMin and
 * mScanMean until all three are set; they are then saved as one row and cleared. threadStart and
 * startCommsMode reset the three fields, so a partial scan never combines with later parts.
 * saveLiveReading does the unit conversion and NaN padding for both kinds of row.
 */
package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.DryFilmThicknessBatch;
import com.lanrelin.sdklib.data.batch.DryFilmThicknessCommonBatch;
import com.lanrelin.sdklib.data.units.BaseUnit;

import java.io.IOException;

/**
 * Connection for the 311 and 415 gauges. They give live readings only, which go into dry film
 * thickness batches; the gauge keeps no batches to list or download.
 */
public class GaugeConnection311 extends GaugeConnection {
	private static final int READ_READING_TIMEOUT=1000;
	private GaugeInterface311415 mInterface;
	private GaugeInterface311415.LiveReading mReading=new GaugeInterface311415.LiveReading();
	/**
	 * The scan parts persist across idleReading calls, so parts that arrive in different polls
	 * still combine into one row.
	 */
	private double mScanMax;
	private double mScanMin;
	private double mScanMean;

	public GaugeConnection311(GaugeEndPoint endpoint) {
		super(endpoint);
	}
	protected void threadStart() {
		// NaN marks a scan part that has not been received yet.
		mScanMax=Double.NaN;
		mScanMin=Double.NaN;
		mScanMean=Double.NaN;
		mInterface=new GaugeInterface311415(mEndPoint);
	}
	protected void idleReading() throws IOException {
		super.idleReading();
		final Batch liveBatch=getLiveBatch();
		if (liveBatch==null || !(liveBatch instanceof DryFilmThicknessCommonBatch)) {
			return;
		}
		if (mInterface.readReading(READ_READING_TIMEOUT,mReading) && !mAskedContinueCollect) {
			// Each part overwrites its earlier value, so a part repeated before the set is
			// complete keeps only the latest value.
			if (mReading.getReadingType()==GaugeInterface311415.LiveReadingTypes311415.ScanMaximum)
				mScanMax=mReading.getValue();
			else if (mReading.getReadingType()==GaugeInterface311415.LiveReadingTypes311415.ScanMinimum)
				mScanMin=mReading.getValue();
			else if (mReading.getReadingType()==GaugeInterface311415.LiveReadingTypes311415.ScanMean)
				mScanMean=mReading.getValue();
			else if (mReading.getReadingType()==GaugeInterface311415.LiveReadingTypes311415.Normal)
				saveLiveReading(liveBatch,new double[]{mReading.getValue()},mReading.getUnit(),mReading.getSide());
			// A complete scan is stored as one row: mean, min, max.
			if (!Double.isNaN(mScanMax) && !Double.isNaN(mScanMin) && !Double.isNaN(mScanMean)) {
				// The unit and side come from the reading that completed the set. For example max
				// 120, min 80, mean 100 give the row {100, 80, 120}.
				saveLiveReading(liveBatch,new double[]{mScanMean,mScanMin,mScanMax},mReading.getUnit(),mReading.getSide());
				mScanMax=Double.NaN;
				mScanMin=Double.NaN;
				mScanMean=Double.NaN;
			}
		}
	}
	protected void startIdle(int state) throws IOException {
		super.startIdle(state);
		mInterface.switchToReadingMode();
	}
	protected void startCommsMode(Command command) throws IOException {
		super.startCommsMode(command);
		// Dropping a half-received scan here keeps it from combining with parts read after comms
		// mode.
		mScanMax=Double.NaN;
		mScanMin=Double.NaN;
		mScanMean=Double.NaN;
		mInterface.switchToReadingMode();
		// The details report no batching, so the batch commands have nothing to do.
		GaugeConnectionDetails details=mInterface.switchToBatchMode();
		((GaugeConnection.CommsModeCommand)command).setDetails((GaugeConnectionDetails)details.clone());
	}
	public Batch createDefaultLiveBatch() {
		return new DryFilmThicknessBatch();
	}
	/**
	 * Converts each value into its column's store unit; columns without a value get NaN.
	 */
	private void saveLiveReading(Batch batch,double[] readings,BaseUnit fromUnit,String side) {
		// The row length follows the batch. For example a 4-column batch given {5} stores {5 in
		// store unit, NaN, NaN, NaN}, and values beyond the column count are ignored.
		double[] readingsInUnitsOfBatch=new double[batch.getColumnCount()];
		for (int j=0;j<batch.getColumnCount();j++) {
			if (j<readings.length) {
				readingsInUnitsOfBatch[j]=batch.getColumn(j).getUnits().getStoreUnit().convert(batch.getColumn(j).getUnits(),fromUnit,readings[j],false);
			}
			else readingsInUnitsOfBatch[j]=Double.NaN;
		}
		batch.addReading(readingsInUnitsOfBatch,null,side);
		batch.updateColumnsForReading(readingsInUnitsOfBatch);
		// Like the other connections, the row is added, the columns are updated and the sub-batch
		// is refreshed before the save.
		updateSubBatch(batch);
		batch.doSave();
	}
}
