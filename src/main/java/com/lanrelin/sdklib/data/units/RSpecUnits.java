/*
 * Only hands the default display unit to BaseUnits, which holds all unit handling.
 */
package com.lanrelin.sdklib.data.units;

/**
 * Units of an Rspec column.
 */
public class RSpecUnits extends BaseUnits {
	public RSpecUnits(BaseUnit defaultDisplayUnit) {
		super(defaultDisplayUnit);
	}
}
