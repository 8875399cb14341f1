/*
 * Describes a batch column by its names and units. Every getter synchronizes on mLock. The fields
 * are protected, so a subclass that changes them should hold the same lock.
 */
package com.lanrelin.sdklib.data.batch;

import com.lanrelin.sdklib.data.units.BaseUnits;

/**
 * One column of a batch: its long and short names and the units its values are stored and shown
 * in. The units object is shared, not copied.
 */
public class BatchColumn {
	protected final Object mLock = new Object();
	protected String mLongName;
	protected String mShortName;
	protected BaseUnits mUnits;
	protected Batch mBatch;

	public BatchColumn(String longName, String shortName, BaseUnits units, Batch batch) {
		mLongName = longName;
		mShortName = shortName;
		mUnits = units;
		mBatch = batch;
	}

	public String getLongName() {
		synchronized (mLock) {
			return mLongName;
		}
	}

	public String getShortName() {
		synchronized (mLock) {
			return mShortName;
		}
	}

	public BaseUnits getUnits() {
		synchronized (mLock) {
			return mUnits;
		}
	}

	public Class<? extends BaseUnits> getUnitType() {
		synchronized (mLock) {
			// Returns the runtime class of the units object, so a subclass of BaseUnits is
			// reported rather than BaseUnits.
			return mUnits.getClass();
		}
	}
}
