/*
 * Log haze unit with no convert override, so values reach BaseUnit.convert without a native-unit
 * step.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.data.NativeReadings;

/**
 * Logarithmic haze, one decimal by default.
 */
public class HazeLogUnit extends BaseUnit {
	@Override
	public int getNativeUnit() {
		return NativeReadings.UNIT_HAZE_LOG;
	}

	@Override
	public int getDefaultResolution() {
		return 1;
	}

	@Override
	public String getLongName() {
		return "Log haze";
	}

	@Override
	public String getShortName() {
		return "LogHU";
	}
}
