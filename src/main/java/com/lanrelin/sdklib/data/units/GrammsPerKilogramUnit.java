/*
 * Specific humidity unit with no convert override, so values reach BaseUnit.convert without a
 * NativeReadings.convertUnit step.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.data.NativeReadings;

/**
 * Specific humidity in grams of water per kilogram of air, one decimal by default.
 */
public class GrammsPerKilogramUnit extends BaseUnit {
	@Override
	public int getNativeUnit() {
		return NativeReadings.UNIT_GRAMS_PER_KILOGRAM;
	}

	@Override
	public int getDefaultResolution() {
		return 1;
	}

	@Override
	public String getLongName() {
		return "Grams per kilogram";
	}

	@Override
	public String getShortName() {
		return "g/kg";
	}
}
