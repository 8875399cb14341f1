/*
 * Only hands the default display unit to BaseUnits, which holds all unit handling.
 */
package com.lanrelin.sdklib.data.units;

/**
 * Units of a temperature column.
 */
public class TemperatureUnits extends BaseUnits {
	public TemperatureUnits(BaseUnit defaultDisplayUnit) {
		super(defaultDisplayUnit);
	}
}
