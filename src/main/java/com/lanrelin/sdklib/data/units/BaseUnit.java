/*
 * Holds a unit's decimal resolution and derives from it the rounding step and the number formats
 * used to convert, compare and print values. A second "statistic" resolution is kept one digit
 * finer. setResolution fills every derived field together, and the constructor calls it with
 * getDefaultResolution, so subclasses choose their precision by overriding that method. convert
 * here only rounds to the step; the parent units object and store unit are passed through unused
 * for overriding code.
 */
package com.lanrelin.sdklib.data.units;

import java.text.DecimalFormat;

public class BaseUnit implements Cloneable {
	protected int mResolution;
	protected int mStatisticResolution;
	protected BaseUnit mRelativeUnit = null;
	private double mScalerResolution;
	protected double mStatisticScalerResolution;
	protected DecimalFormat mDecimalFormat;
	protected DecimalFormat mDecimalFormatStatistic;

	public BaseUnit() {
		setResolution(getDefaultResolution());
	}

	/**
	 * Builds a DecimalFormat pattern with exactly resolution digits after the point, e.g. 2 gives
	 * "0.00". Zero or a negative value gives "0", so no decimals are shown.
	 */
	public static String resolutionToString(int resolution) {
		String s;
		if (resolution > 0) {
			s = "0.";
			for (int i = 0; i < resolution; i++) {
				s += "0";
			}
		} else {
			s = "0";
		}

		return s;
	}

	public BaseUnit getRelativeUnit() {
		return mRelativeUnit;
	}

	@Override
	public Object clone() {
		try {
			BaseUnit result = (BaseUnit)super.clone();
			// Both formatters are rebuilt because the shallow copy from super.clone would
			// otherwise share the source's DecimalFormat objects.
			result.mDecimalFormat = new DecimalFormat(resolutionToString(mResolution));
			result.mDecimalFormatStatistic = new DecimalFormat(resolutionToString(mStatisticResolution));
			// The relative unit is cloned too, so the copy and the original never share it.
			if (mRelativeUnit != null)
				result.mRelativeUnit = (BaseUnit)mRelativeUnit.clone();

			return result;
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	//-------------------------------
	//    Conversion Functions
	//-------------------------------

	public int compare(double valueA, double valueB) {
		// Compares with scaler resolution
        Integer aRounded = (int) Math.round(valueA / mScalerResolution);
        Integer bRounded = (int) Math.round(valueB / mScalerResolution);

        // Both values were rounded to whole steps first. With resolution 1 (step 0.1), 1.04 and
        // 0.96 both become 10 and compare equal. Quotients outside int range wrap in the cast.
        return aRounded.compareTo(bRounded);
	}

	public int compareStatistic(double valueA, double valueB) {
		// Compares with statistic scaler resolution
        Integer aRounded = (int) Math.round(valueA / mStatisticScalerResolution);
        Integer bRounded = (int) Math.round(valueB / mStatisticScalerResolution);

        // This is the same as compare, but one digit finer. With resolution 1 the step is 0.01, so
        // 1.04 (104) and 0.96 (96) differ here.
        return aRounded.compareTo(bRounded);
	}

	protected double convert(BaseUnits parent, BaseUnit storeUnit, double value, boolean round, double resolution) {
		// Converts to or from store unit with the given resolution
		double result = value;
		// Rounds to the nearest multiple of resolution, up to binary floating-point error: 3.14159
		// with step 0.01 gives round(314.159) = 314, times 0.01 = 3.14. With round false the value
		// is returned unchanged.
		if (round)
			result = Math.round(result / resolution) * resolution;

		return result;
	}

	public double convert(BaseUnits parent, BaseUnit storeUnit, double value, boolean round) {
		// Converts to or from store unit with scaler resolution
		return convert(parent, storeUnit, value, round, mScalerResolution);
	}

	public double convertStatistic(BaseUnits parent, BaseUnit storeUnit, double value, boolean round) {
		// Converts to or from store unit with statistic scaler resolution
		return convert(parent, storeUnit, value, round, mStatisticScalerResolution);
	}

	public String format(BaseUnits parent, BaseUnit storeUnit, double value) {
		// The value is rounded to the step before formatting, so the string and toDisplayValue
		// agree.
		return mDecimalFormat.format(convert(parent, storeUnit, value, true));
	}

	public String formatStatistic(BaseUnits parent, BaseUnit storeUnit, double value) {
		return mDecimalFormatStatistic.format(convertStatistic(parent, storeUnit, value, true));
	}

	//-------------------------------
	//          Properties
	//-------------------------------

	public int getResolution() {
		return mResolution;
	}

	protected void setResolution(int value) {
		mResolution = value;
		// Statistic output always carries one more decimal than normal output.
		mStatisticResolution = value + 1;
		// The step is 10^-resolution, e.g. resolution 2 gives 0.01. A negative resolution gives
		// steps of 10, 100 and so on.
		mScalerResolution = Math.pow(10, -mResolution);
		mStatisticScalerResolution = Math.pow(10, -mStatisticResolution);
		mDecimalFormat = new DecimalFormat(resolutionToString(mResolution));
		mDecimalFormatStatistic = new DecimalFormat(resolutionToString(mStatisticResolution));
	}

	public double getScalerResolution() {
		return mScalerResolution;
	}

	public int getDefaultResolution() {
		// Base defaults: zero decimals, native unit code -1 and empty names, unless a subclass
		// overrides them.
		return 0;
	}

	public String getLongName() {
		return "";
	}

	public int getNativeUnit() {
		return -1;
	}

	public String getShortName() {
		return "";
	}
}
