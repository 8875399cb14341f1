/*
 * All salt units share this one convert override, so any of them can display a column stored in
 * another salt unit.
 */
package com.lanrelin.sdklib.data.units;

import com.lanrelin.sdklib.data.NativeReadings;

/**
 * Base of the salt contamination units (surface density, conductivity, concentration). Values
 * convert between them by native unit, see NativeReadings.convertUnit.
 */
public abstract class SaltBaseUnit extends BaseUnit {
	@Override
	protected double convert(BaseUnits parent, BaseUnit storeUnit, double value, boolean round, double resolution) {
		// Rescales from the store unit's native unit to this unit's native unit first; rounding at
		// the given resolution is left to BaseUnit.convert.
		return super.convert(parent, storeUnit, NativeReadings.convertUnit(value, storeUnit.getNativeUnit(), getNativeUnit()), round, resolution);
	}
}
