/*
 * Only hands the default display unit to BaseUnits, which holds all unit handling.
 */
package com.lanrelin.sdklib.data.units;

/**
 * Units of an adhesion column.
 */
public class AdhesionUnits extends BaseUnits {
	public AdhesionUnits(BaseUnit defaultDisplayUnit) {
		super(defaultDisplayUnit);
	}
}
