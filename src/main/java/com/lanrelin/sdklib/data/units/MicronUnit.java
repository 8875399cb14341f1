/*
 * Micron length unit, the store unit of thickness and profile columns, with the same convert
 * override as the other length units.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.data.NativeReadings;

/**
 * Length in micrometres, whole numbers by default. Converts to and from the other length units.
 */
public class MicronUnit extends BaseUnit {
	/**
	 * Converts from the store unit's native unit to microns through NativeReadings.convertUnit
	 * before the base convert applies rounding; with a micron store unit, source and target native
	 * units match.
	 */
	@Override
	protected double convert(BaseUnits parent, BaseUnit storeUnit, double value, boolean round, double resolution) {
		return super.convert(parent, storeUnit, NativeReadings.convertUnit(value, storeUnit.getNativeUnit(), getNativeUnit()), round, resolution);
	}

	@Override
	public int getNativeUnit() {
		return NativeReadings.UNIT_MICRON;
	}

	@Override
	public int getDefaultResolution() {
		return 0;
	}

	@Override
	public String getLongName() {
		return "Microns";
	}

	@Override
	public String getShortName() {
		return "\u00b5m";
	}
}
