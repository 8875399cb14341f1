/*
 * Passes the default display unit to BaseUnits, then fixes the store unit to microns.
 */
package com.lanrelin.sdklib.data.units;

/**
 * Units of a coating thickness column, stored in microns.
 */
public class ThicknessUnits extends BaseUnits {
	public ThicknessUnits(BaseUnit defaultDisplayUnit) {
		super(defaultDisplayUnit);
		// Assigned after super, so this store unit is the one the column keeps.
		mStoreUnit = new MicronUnit();
	}
}
