/*
 * A unit reported under the native RIQ code, shown with one decimal place and empty long and short
 * names.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.data.NativeReadings;

public class RIQUnit extends BaseUnit {
	@Override
	public int getNativeUnit() {
		return NativeReadings.UNIT_RIQ;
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
