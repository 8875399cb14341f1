/*
 * Celsius unit with no convert override, unlike the length units, so a value reaches
 * BaseUnit.convert without a NativeReadings.convertUnit step.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.data.NativeReadings;

/**
 * Temperature in degrees Celsius, one decimal by default. A temperature difference uses the same unit.
 */
public class CelsiusUnit extends BaseUnit {
	@Override
	public int getNativeUnit() {
		return NativeReadings.UNIT_CELSIUS;
	}

	@Override
	public int getDefaultResolution() {
		return 1;
	}

	@Override
	public String getLongName() {
		return "Celsius";
	}

	@Override
	public String getShortName() {
		return "\u00b0C";
	}
}
