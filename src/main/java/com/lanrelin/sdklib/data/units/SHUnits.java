/*
 * Only hands the default display unit to BaseUnits, which holds all unit handling.
 */
package com.lanrelin.sdklib.data.units;

/**
 * Units of a specific humidity column.
 */
public class SHUnits extends BaseUnits {
	public SHUnits(BaseUnit defaultDisplayUnit) {
		super(defaultDisplayUnit);
	}
}
