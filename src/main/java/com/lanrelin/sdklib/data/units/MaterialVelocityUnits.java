/*
 * Only hands the default display unit to BaseUnits, which holds all unit handling.
 */
package com.lanrelin.sdklib.data.units;

/**
 * Units of an ultrasonic velocity column.
 */
public class MaterialVelocityUnits extends BaseUnits {
	public MaterialVelocityUnits(BaseUnit defaultDisplayUnit) {
		super(defaultDisplayUnit);
	}
}
