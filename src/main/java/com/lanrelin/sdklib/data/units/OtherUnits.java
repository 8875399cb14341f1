/*
 * Only hands the default display unit, an OtherUnit, to BaseUnits.
 */
package com.lanrelin.sdklib.data.units;

/**
 * Units of an Other batch column; the display unit is an OtherUnit.
 */
public class OtherUnits extends BaseUnits {
	public OtherUnits(BaseUnit defaultDisplayUnit) {
		super(defaultDisplayUnit);
	}
}
