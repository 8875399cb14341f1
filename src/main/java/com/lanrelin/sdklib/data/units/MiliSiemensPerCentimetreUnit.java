/*
 * Millisiemens unit; SaltBaseUnit supplies the conversion from whatever salt unit the column
 * stores.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.data.NativeReadings;

/**
 * Conductivity in millisiemens per centimetre, three decimals by default.
 */
public class MiliSiemensPerCentimetreUnit extends SaltBaseUnit {
	@Override
	public int getNativeUnit() {
		return NativeReadings.UNIT_MILLISIEMENS_PER_CM;
	}

	/**
	 * Three decimals, a thousand times coarser than microsiemens, so 0.012 mS/cm stays visible.
	 */
	@Override
	public int getDefaultResolution() {
		return 3;
	}

	@Override
	public String getLongName() {
		return "Millisiemens per centimetre";
	}

	@Override
	public String getShortName() {
		return "mS/cm";
	}
}
