/*
 * A unit reported under the native DOI code, shown with one decimal place and empty long and short
 * names.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.data.NativeReadings;

public class DOIUnit extends BaseUnit {
	@Override
	public int getNativeUnit() {
		return NativeReadings.UNIT_DOI;
	}

	@Override
	public int getDefaultResolution() {
		return 1;
	}

	@Override
	public String getLongName() {
		return "";
	}

	@Override
	public String getShortName() {
		return "";
	}
}
