/*
 * Only hands the default display unit to BaseUnits, which holds all unit handling.
 */
package com.lanrelin.sdklib.data.units;

/**
 * Units of a relative humidity column.
 */
public class RHUnits extends BaseUnits {
	public RHUnits(BaseUnit defaultDisplayUnit) {
		super(defaultDisplayUnit);
	}
}
