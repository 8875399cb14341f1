/*
 * Gloss unit with no convert override, so values reach BaseUnit.convert without a native-unit
 * step.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.data.NativeReadings;

/**
 * Specular gloss in gloss units, one decimal by default.
 */
public class GlossUnit extends BaseUnit {
	@Override
	public int getNativeUnit() {
		return NativeReadings.UNIT_GLOSS;
	}

	@Override
	public int getDefaultResolution() {
		return 1;
	}

	@Override
	public String getLongName() {
		return "Gloss units";
	}

	@Override
	public String getShortName() {
		return "GU";
	}
}
