/*
 * Mil length unit with the shared length convert override: native-unit rescaling from the store
 * unit, then base rounding.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.data.NativeReadings;

/**
 * Length in thousandths of an inch (mils), one decimal by default. Converts to and from the other length units.
 */
public class ThouUnit extends BaseUnit {
	/**
	 * A value stored in microns is turned into mils by NativeReadings.convertUnit before the base
	 * convert applies the resolution, one decimal unless another is passed.
	 */
	@Override
	protected double convert(BaseUnits parent, BaseUnit storeUnit, double value, boolean round, double resolution) {
		return super.convert(parent, storeUnit, NativeReadings.convertUnit(value, storeUnit.getNativeUnit(), getNativeUnit()), round, resolution);
	}

	@Override
	public int getNativeUnit() {
		return NativeReadings.UNIT_THOU;
	}

	@Override
	public int getDefaultResolution() {
		return 1;
	}

	@Override
	public String getLongName() {
		return "Thou";
	}

	@Override
	public String getShortName() {
		return "mil";
	}
}
