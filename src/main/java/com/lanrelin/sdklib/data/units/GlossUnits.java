/*
 * Only hands the default display unit to BaseUnits, which holds all unit handling.
 */
package com.lanrelin.sdklib.data.units;

/**
 * Units of a gloss column.
 */
public class GlossUnits extends BaseUnits {
	public GlossUnits(BaseUnit defaultDisplayUnit) {
		super(defaultDisplayUnit);
	}
}
