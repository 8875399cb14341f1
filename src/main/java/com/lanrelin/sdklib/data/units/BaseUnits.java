/*
 * Pairs a display unit with a store unit. Stored values are turned into rounded numbers, formatted
 * strings or step-based comparisons by the display unit, or by its relative unit when one is set.
 * The store unit is a plain BaseUnit with zero default resolution and is handed to the display
 * unit's methods together with this object. Most conversion methods hold mLock while they read the
 * units, and the string methods turn NaN into "-" before any conversion.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.data.batch.Batch;

import java.util.ArrayList;

public class BaseUnits implements Cloneable {
	protected BaseUnit mDisplayUnit;
	protected BaseUnit mStoreUnit = new BaseUnit();
	/**
	 * Guards reads of the unit fields; clone gives each copy its own lock.
	 */
	protected Object mLock = new Object();

	public BaseUnits(BaseUnit defaultDisplayUnit) {
		mDisplayUnit = defaultDisplayUnit;
	}

	//-----------------------------------------------------
	//                 Conversion Functions
	//-----------------------------------------------------

	public String toDisplayString(double value) {
		synchronized (mLock) {
			// NaN is returned as "-" instead of being converted and formatted; the same check is
			// repeated in each string method below.
			if (Double.isNaN(value)) {
				return "-";
			} else {
				return mDisplayUnit.format(this, mStoreUnit, value);
			}
		}
	}

	public double toDisplayValue(double value) {
		synchronized (mLock) {
			return mDisplayUnit.convert(this, mStoreUnit, value, true);
		}
	}

	public double toDisplayValueNoRound(double value) {
		synchronized (mLock) {
			// Unrounded variant for callers that need full precision in display units.
			return mDisplayUnit.convert(this, mStoreUnit, value, false);
		}
	}

	public double toStoreValue(double value) {
		synchronized (mLock) {
			// This is the reverse direction: the store unit converts, with the display unit as the
			// other side. No rounding is applied, so saving keeps all digits.
			return mStoreUnit.convert(this, mDisplayUnit, value, false);
		}
	}

	public int compareDisplay(double valueA, double valueB) {
		// Expects values already in display units and compares them at the display step; it takes
		// no lock itself.
		return mDisplayUnit.compare(valueA, valueB);
	}

	public int compareStored(double a, double b) {
		// Each stored value is first converted and rounded to display precision through the locked
		// toDisplayValue, then compared at the display step.
		double aConverted = toDisplayValue(a);
		double bConverted = toDisplayValue(b);

		return mDisplayUnit.compare(aConverted, bConverted);
	}

	public String toRelativeDisplayString(double value) {
		synchronized (mLock) {
			if (Double.isNaN(value)) {
				return "-";
			} else {
				// Uses the display unit's relative unit when it has one, otherwise the display
				// unit itself.
				if (mDisplayUnit.getRelativeUnit() != null) {
					return mDisplayUnit.getRelativeUnit().format(this, mStoreUnit, value);
				} else {
					return mDisplayUnit.format(this, mStoreUnit, value);
				}
			}
		}
	}

	public String toStatisticString(double value) {
		synchronized (mLock) {
			if (Double.isNaN(value)) {
				return "-";
			} else {
				return mDisplayUnit.formatStatistic(this, mStoreUnit, value);
			}
		}
	}

	public double toStatisticValue(double value) {
		synchronized (mLock) {
			return mDisplayUnit.convertStatistic(this, mStoreUnit, value, true);
		}
	}

	public String toRelativeStatisticString(double value) {
		synchronized (mLock) {
			if (Double.isNaN(value)) {
				return "-";
			} else {
				if (mDisplayUnit.getRelativeUnit() != null) {
					return mDisplayUnit.getRelativeUnit().formatStatistic(this, mStoreUnit, value);
				} else {
					return mDisplayUnit.formatStatistic(this, mStoreUnit, value);
				}
			}
		}
	}

	public double toRelativeStatisticValue (double value) {
		synchronized (mLock) {
			if (mDisplayUnit.getRelativeUnit() != null) {
				return mDisplayUnit.getRelativeUnit().convertStatistic(this, mStoreUnit, value, true);
			} else {
				return mDisplayUnit.convertStatistic(this, mStoreUnit, value, true);
			}
		}
	}

	/**
	 * The base type offers no selectable display units.
	 */
	public ArrayList<Class<? extends BaseUnit>> getDisplayUnits() {
		return new ArrayList<Class<? extends BaseUnit>>();
	}

	@Override
	public Object clone() {
		BaseUnits result;
		try {
			result = (BaseUnits)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}

		// The units are deep-copied so changing the copy's units leaves the original untouched,
		// and the fresh lock keeps copies from contending.
		result.mDisplayUnit = (BaseUnit)mDisplayUnit.clone();
		result.mStoreUnit = (BaseUnit)mStoreUnit.clone();
		result.mLock = new Object();

		return result;
	}

	/**
	 * Empty hook: the base type needs no batch-specific setup.
	 */
	public void setupForBatch(Batch batch) {
	}

	//-----------------------------------------------------
	//                  Component Access
	//-----------------------------------------------------

	public BaseUnit getStoreUnit() {
		return mStoreUnit;
	}

	public BaseUnit getDisplayUnit() {
		return mDisplayUnit;
	}
}
