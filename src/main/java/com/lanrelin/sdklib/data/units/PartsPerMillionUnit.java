/*
 * Parts-per-million salt unit; SaltBaseUnit supplies the conversion from the column's store unit.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.data.NativeReadings;

/**
 * Salt concentration in parts per million, one decimal by default.
 */
public class PartsPerMillionUnit extends SaltBaseUnit {
	@Override
	public int getNativeUnit() {
		return NativeReadings.UNIT_PPM;
	}

	/**
	 * One decimal by default, so 250.44 shows as 250.4.
	 */
	@Override
	public int getDefaultResolution() {
		return 1;
	}

	@Override
	public String getLongName() {
		return "Parts per million";
	}

	@Override
	public String getShortName() {
		return "ppm";
	}
}
