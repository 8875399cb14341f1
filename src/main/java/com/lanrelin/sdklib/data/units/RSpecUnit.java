/*
 * A unit reported under the native haze code with one decimal place; its long and short names are
 * the same fixed one-character string.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.data.NativeReadings;

public class RSpecUnit extends BaseUnit {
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
		return "\uFFFD";
	}

	@Override
	public String getShortName() {
		return "\uFFFD";
	}
}
