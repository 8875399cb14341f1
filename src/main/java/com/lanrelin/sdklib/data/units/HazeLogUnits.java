/*
 * Only hands the default display unit to BaseUnits, which holds all unit handling.
 */
package com.lanrelin.sdklib.data.units;

/**
 * Units of a log haze column.
 */
public class HazeLogUnits extends BaseUnits {
	public HazeLogUnits(BaseUnit defaultDisplayUnit) {
		super(defaultDisplayUnit);
	}
}
