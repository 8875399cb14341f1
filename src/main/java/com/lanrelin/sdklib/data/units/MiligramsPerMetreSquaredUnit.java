/*
 * Milligrams per square metre salt unit; SaltBaseUnit supplies the native-unit conversion before
 * the base rounding.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.data.NativeReadings;

/**
 * Salt surface density in milligrams per square metre, one decimal by default.
 */
public class MiligramsPerMetreSquaredUnit extends SaltBaseUnit {
	@Override
	public int getNativeUnit() {
		return NativeReadings.UNIT_MILLIGRAMS_PER_M2;
	}

	/**
	 * One decimal by default for this salt unit.
	 */
	@Override
	public int getDefaultResolution() {
		return 1;
	}

	@Override
	public String getLongName() {
		return "Milligrams per square metre";
	}

	@Override
	public String getShortName() {
		return "mg/m\u00b2";
	}
}
