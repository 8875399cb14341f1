/*
 * Passes the default display unit to BaseUnits, then fixes the store unit to microns.
 */
package com.lanrelin.sdklib.data.units;

/**
 * Units of a surface profile column, stored in microns.
 */
public class ProfileUnits extends BaseUnits {
	public ProfileUnits(BaseUnit defaultDisplayUnit) {
		super(defaultDisplayUnit);
		mStoreUnit = new MicronUnit();
	}
}
