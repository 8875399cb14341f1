/*
 * Only hands the default display unit to BaseUnits, which holds all unit handling.
 */
package com.lanrelin.sdklib.data.units;

/**
 * Units of an RIQ column.
 */
public class RIQUnits extends BaseUnits {
	public RIQUnits(BaseUnit defaultDisplayUnit) {
		super(defaultDisplayUnit);
	}
}
