/*
 * Velocity unit with no convert override, so values reach BaseUnit.convert without a native-unit
 * step; resolution 0 means whole numbers.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.data.NativeReadings;

/**
 * Sound velocity in metres per second, whole numbers by default.
 */
public class MetresPerSecondUnit extends BaseUnit {
	@Override
	public int getNativeUnit() {
		return NativeReadings.UNIT_METRES_PER_SECOND;
	}

	@Override
	public int getDefaultResolution() {
		return 0;
	}

	@Override
	public String getLongName() {
		return "Metres per second";
	}

	@Override
	public String getShortName() {
		return "m/s";
	}
}
