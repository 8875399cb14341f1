/*
 * Passes the default display unit to BaseUnits, then fixes the store unit for every conductivity
 * column.
 */
package com.lanrelin.sdklib.data.units;

/**
 * Units of a conductivity column, stored in uS/cm as the gauge sends it and shown in any salt unit.
 */
public class ConductivityUnits extends BaseUnits {
	public ConductivityUnits(BaseUnit defaultDisplayUnit) {
		super(defaultDisplayUnit);
		// The base constructor runs first, so this assignment wins over any store unit it set.
		mStoreUnit = new MicroSiemensPerCentimetreUnit();
	}
}
