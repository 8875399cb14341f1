/*
 * Only hands the default display unit to BaseUnits, which holds all unit handling.
 */
package com.lanrelin.sdklib.data.units;

/**
 * Units of a haze column.
 */
public class HazeUnits extends BaseUnits {
	public HazeUnits(BaseUnit defaultDisplayUnit) {
		super(defaultDisplayUnit);
	}
}
