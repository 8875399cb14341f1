/*
 * Haze unit with no convert override, so values reach BaseUnit.convert without a native-unit step.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.data.NativeReadings;

/**
 * Haze in haze units, one decimal by default.
 */
public class HazeUnit extends BaseUnit {
	@Override
	public int getNativeUnit() {
		return NativeReadings.UNIT_HAZE;
	}

	@Override
	public int getDefaultResolution() {
		return 1;
	}

	@Override
	public String getLongName() {
		return "Haze";
	}

	@Override
	public String getShortName() {
		return "HU";
	}
}
