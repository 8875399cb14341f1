/*
 * Inch length unit whose convert override rescales from the column's store unit before the base
 * rounding runs.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.data.NativeReadings;

/**
 * Length in inches, three decimals by default. Converts to and from the other length units.
 */
public class InchUnit extends BaseUnit {
	/**
	 * The value is first taken from the store unit's native unit to inches through
	 * NativeReadings.convertUnit, and only then passed to the base convert with the same round
	 * flag and resolution.
	 */
	@Override
	protected double convert(BaseUnits parent, BaseUnit storeUnit, double value, boolean round, double resolution) {
		return super.convert(parent, storeUnit, NativeReadings.convertUnit(value, storeUnit.getNativeUnit(), getNativeUnit()), round, resolution);
	}

	@Override
	public int getNativeUnit() {
		return NativeReadings.UNIT_INCH;
	}

	@Override
	public int getDefaultResolution() {
		return 3;
	}

	@Override
	public String getLongName() {
		return "Inches";
	}

	@Override
	public String getShortName() {
		return "in";
	}
}
