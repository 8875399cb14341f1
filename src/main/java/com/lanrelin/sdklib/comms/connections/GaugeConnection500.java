/*
 * Runs one dry-film thickness gauge connection through a single reusable BatchReadingLive500,
 * whose status low byte of 0xff marks it as empty. While idle, an empty slot is refilled from the
 * gauge; a filled one is turned into reading, scan minimum and scan maximum values, marked
 * consumed, and then either written into a selected grid slot or appended to the live batch.
 * startCommsMode enables batching and keeps the gauge details for tagging downloaded batches;
 * startIdle and threadStop disable batching, ignoring runtime failures.
 */
package com.lanrelin.sdklib.comms.connections;

import com.lanrelin.sdklib.comms.mablethorpe.BatchReadingLive500;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.DryFilmThicknessBatch;
import com.lanrelin.sdklib.file.DryFilmThicknessBatchFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class GaugeConnection500 extends GaugeConnection {
	private static final int READ_READING_TIMEOUT=1000;
	private GaugeInterface500 mInterface;
	private BatchReadingLive500 mLiveReading=new BatchReadingLive500();
	private GaugeConnectionDetails mGaugeDetails = null;

	public GaugeConnection500(GaugeEndPoint endpoint) {
		super(endpoint);
	}
	protected void threadStart() {
		mInterface=new GaugeInterface500(mEndPoint);
		// Casting 0xffffffff to short gives -1, whose low byte is 0xff, so the slot starts out
		// empty.
		mLiveReading.setStatus((short)(0xffffffff));
	}
	protected void idleReading() throws IOException {
		super.idleReading();
		// if live or batch running
		final Batch liveBatch;
		liveBatch=getLiveBatch();
		if (liveBatch==null || !(liveBatch instanceof DryFilmThicknessBatch)) {
			return;
		}
		// The gauge is polled only when the slot is empty; a filled slot held back by
		// mAskedContinueCollect blocks new polls until it is used.
		if ((mLiveReading.getStatus() & 0xff)==0xff) {
			try {Thread.sleep(150);} catch (InterruptedException e) {throw new IOException("");}
			mInterface.readReading(READ_READING_TIMEOUT,mLiveReading);
		}
		// If reading available and not asked to continue collection
		if ((mLiveReading.getStatus() & 0xff)!=0xff) {
			if (!mAskedContinueCollect) {
				final double[] readings=new double[3];
				// Each value is scaled by 1000, in the order reading, scan minimum, scan maximum,
				// for columns 0, 1 and 2.
				readings[0]=(double)mLiveReading.getReading()*1000.0;
				readings[1]=(double)mLiveReading.getScanMin()*1000.0;
				readings[2]=(double)mLiveReading.getScanMax()*1000.0;
				// consume the reading
				mLiveReading.setStatus((short)(0xffffffff));
				// With both grid dimensions positive, the reading goes into a grid slot instead of
				// being appended.
				if (liveBatch.getBatchGridColumns()>0 && liveBatch.getBatchGridRows()>0) {
					int thisReadingNumber=liveBatch.getSelectedNumber();
					// A selected number of -1 means nothing is selected, so the next slot after
					// the valid readings is used.
					if (thisReadingNumber==-1)
						thisReadingNumber=liveBatch.getValidCount();
					final double[] nulls={Double.NaN,Double.NaN,Double.NaN};
					// ensure the reading has a slot
					while(liveBatch.getValidCount()<=thisReadingNumber && liveBatch.getValidCount()<liveBatch.getBatchGridColumns()*liveBatch.getBatchGridRows())
						liveBatch.addReading(new Date(),nulls,NativeReading.READING_MASK_INCLUDED,null);
					// collect the reading slot
					final int readingRow=liveBatch.getRowForValid(thisReadingNumber);
					// The range check skips the update when the slot could not be created, such as
					// a selected number past the grid's capacity.
					if (readingRow>=0 && readingRow<liveBatch.getRowCount()) {
						// fetch the reading in this row
						final NativeReading reading=liveBatch.allocateReading();
						liveBatch.getReading(readingRow,reading);
						// Overwrites the stored values of the existing row and clears its type
						// before updating it in place.
						for (int i=0;i<liveBatch.getColumnCount();i++) reading.setValue(i,readings[i]);
						reading.setType("");
						// bump modified
						reading.setModified(liveBatch.getReadingModified()+1);
						// update the reading in the batch at this position
						liveBatch.updateReading(readingRow,reading);
						liveBatch.updateColumnsForReading(readings);
						updateSubBatch(liveBatch);
						liveBatch.doSave();
						// advance to the next selected slot
						liveBatch.nextSelectedNumber();			
					}
				}
				else {
					// send first reading to batch software
					liveBatch.addReading(new Date(),readings,NativeReading.READING_MASK_INCLUDED,"",null);
					liveBatch.updateColumnsForReading(readings);
					updateSubBatch(liveBatch);
					liveBatch.doSave();
				}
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
		try {
			mInterface.disableBatching();
		} catch (RuntimeException f) {
		}
	}
	protected void startCommsMode(Command command) throws IOException {
		super.startCommsMode(command);
		final GaugeConnection.CommsModeCommand commsCommand=(GaugeConnection.CommsModeCommand)command;
		// Batching is enabled before the gauge details are read; the command gets a clone while
		// mGaugeDetails keeps the details for downloads.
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
			final DryFilmThicknessBatch batch = new DryFilmThicknessBatch();
			DryFilmThicknessBatchFile.getExtension();
			if (mGaugeDetails!=null) {
				batch.setGaugeType("Lanrelin 500");
				batch.setGaugeId(mGaugeDetails.getGaugeId());
				batch.setGaugePCBId(mGaugeDetails.getGaugePCBId());
			}
			batch.setOriginalID(batched.getName());
			batch.setHasDateTime(true);
			// An InterruptedException is printed and not rethrown, so the batch is still added
			// afterwards unless the command was cancelled.
			try {
				mInterface.requestBatchReadings(batched,batch);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// When the download sets no visible columns, the batch's default visible columns are
			// applied.
			if (batch.getVisibleColumns().length==0) {
				batch.setVisibleColumns(batch.getDefaultVisibleColumns());
			}
			// download complete
			if (!batchDownloadCommand.isCancelled()) batchDownloadCommand.getDownloadedBatches().add(batch);
		}
	}
	public Batch createDefaultLiveBatch() {
		return new DryFilmThicknessBatch();
	}
}
