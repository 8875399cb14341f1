/*
 * Passes the default display unit to BaseUnits, then fixes the store unit to micrograms per square
 * centimetre.
 */
package com.lanrelin.sdklib.data.units;

/**
 * Units of a surface cleanliness column, stored in ug/cm2 and shown in any salt unit.
 */
public class SurfaceCleanlinessUnits extends BaseUnits {
	public SurfaceCleanlinessUnits(BaseUnit defaultDisplayUnit) {
		super(defaultDisplayUnit);
		// Assigned after super, so it wins over any store unit the base constructor set.
		mStoreUnit = new MicrogramsPerCentimetreSquaredUnit();
	}
}
