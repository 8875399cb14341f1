/*
 * Besides passing the default display unit to BaseUnits, offers a static lookup that maps any
 * temperature unit to its relative form, so a column can pick its display unit from the batch's
 * absolute one.
 */
package com.lanrelin.sdklib.data.units;

/**
 * Units of a temperature difference column. A difference converts without the scale offset, so it
 * is shown in the relative counterpart of the batch temperature unit.
 */
public class RelativeTemperatureUnits extends BaseUnits {
	public RelativeTemperatureUnits(BaseUnit defaultDisplayUnit) {
		super(defaultDisplayUnit);
	}

	/**
	 * The unit's relative unit, or the unit itself when it has none (as for Celsius, where a
	 * difference is in the same unit).
	 */
	public static BaseUnit getRelativeClass(BaseUnit unit) {
		// A non-null getRelativeUnit result is returned as is; null falls back to the argument, so
		// the result is never null for a non-null unit.
		return unit.getRelativeUnit() != null ? unit.getRelativeUnit() : unit;
	}
}
