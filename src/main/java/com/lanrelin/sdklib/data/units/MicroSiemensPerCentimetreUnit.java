/*
 * Microsiemens unit, the store unit of conductivity columns; conversion to the other salt units
 * comes from SaltBaseUnit.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.data.NativeReadings;

/**
 * Conductivity in microsiemens per centimetre, one decimal by default.
 */
public class MicroSiemensPerCentimetreUnit extends SaltBaseUnit {
	@Override
	public int getNativeUnit() {
		return NativeReadings.UNIT_MICROSIEMENS_PER_CM;
	}

	/**
	 * One decimal, so a reading of 12.34 shows as 12.3 by default.
	 */
	@Override
	public int getDefaultResolution() {
		return 1;
	}

	@Override
	public String getLongName() {
		return "Microsiemens per centimetre";
	}

	@Override
	public String getShortName() {
		return "\u00b5S/cm";
	}
}
