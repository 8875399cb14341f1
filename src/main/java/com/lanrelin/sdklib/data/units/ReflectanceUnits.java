/*
 * Only hands the default display unit to BaseUnits, which holds all unit handling.
 */
package com.lanrelin.sdklib.data.units;

/**
 * Units of a reflectance column.
 */
public class ReflectanceUnits extends BaseUnits {
	public ReflectanceUnits(BaseUnit defaultDisplayUnit) {
		super(defaultDisplayUnit);
	}
}
