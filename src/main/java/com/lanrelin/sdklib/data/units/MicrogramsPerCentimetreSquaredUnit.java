/*
 * Surface density unit and the store unit of cleanliness columns; SaltBaseUnit supplies the
 * native-unit conversion.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.data.NativeReadings;

/**
 * Salt surface density in micrograms per square centimetre, two decimals by default.
 */
public class MicrogramsPerCentimetreSquaredUnit extends SaltBaseUnit {
	@Override
	public int getNativeUnit() {
		return NativeReadings.UNIT_MICROGRAMS_PER_CM2;
	}

	/**
	 * Two decimals by default, the finest of the salt units shown here.
	 */
	@Override
	public int getDefaultResolution() {
		return 2;
	}

	@Override
	public String getLongName() {
		return "Micrograms per square centimetre";
	}

	@Override
	public String getShortName() {
		return "\u00b5g/cm\u00b2";
	}
}
