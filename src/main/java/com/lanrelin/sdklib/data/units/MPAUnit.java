/*
 * Megapascal unit with no convert override, so values reach BaseUnit.convert without a
 * NativeReadings.convertUnit step.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.data.NativeReadings;

/**
 * Adhesion pull-off pressure in megapascals, two decimals by default.
 */
public class MPAUnit extends BaseUnit {
	@Override
	public int getNativeUnit() {
		return NativeReadings.UNIT_MPA;
	}

	@Override
	public int getDefaultResolution() {
		return 2;
	}

	@Override
	public String getLongName() {
		return "Megapascals";
	}

	@Override
	public String getShortName() {
		return "MPa";
	}
}
