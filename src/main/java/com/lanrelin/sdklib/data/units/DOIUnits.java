/*
 * Only hands the default display unit to BaseUnits, which holds all unit handling.
 */
package com.lanrelin.sdklib.data.units;

/**
 * Units of a DOI column.
 */
public class DOIUnits extends BaseUnits {
	public DOIUnits(BaseUnit defaultDisplayUnit) {
		super(defaultDisplayUnit);
	}
}
