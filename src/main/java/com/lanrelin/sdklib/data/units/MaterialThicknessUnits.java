/*
 * Passes the default display unit to BaseUnits, then fixes the store unit to millimetres.
 */
package com.lanrelin.sdklib.data.units;

/**
 * Units of an ultrasonic thickness column, stored in millimetres as the gauge sends it.
 */
public class MaterialThicknessUnits extends BaseUnits {
	public MaterialThicknessUnits(BaseUnit defaultDisplayUnit) {
		super(defaultDisplayUnit);
		// Assigned after super, so it replaces any store unit the base constructor set.
		mStoreUnit = new MillimetreUnit();
	}
}
