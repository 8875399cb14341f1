/*
 * Millimetre length unit, the store unit of ultrasonic thickness columns, with the same convert
 * override as the other length units.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.data.NativeReadings;

/**
 * Length in millimetres, two decimals by default. Converts to and from the other length units.
 */
public class MillimetreUnit extends BaseUnit {
	/**
	 * Rescales from the store unit's native unit to millimetres with NativeReadings.convertUnit,
	 * then hands the result to the base convert for rounding at the given resolution.
	 */
	@Override
	protected double convert(BaseUnits parent, BaseUnit storeUnit, double value, boolean round, double resolution) {
		return super.convert(parent, storeUnit, NativeReadings.convertUnit(value, storeUnit.getNativeUnit(), getNativeUnit()), round, resolution);
	}

	@Override
	public int getNativeUnit() {
		return NativeReadings.UNIT_MILLIMETRE;
	}

	@Override
	public int getDefaultResolution() {
		return 2;
	}

	@Override
	public String getLongName() {
		return "Millimetres";
	}

	@Override
	public String getShortName() {
		return "mm";
	}
}
