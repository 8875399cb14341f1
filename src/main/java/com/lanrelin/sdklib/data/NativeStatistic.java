/*
 * Holds the count, mean, standard deviation, minimum and maximum of one column. NativeReadings
 * fills the package-private fields directly and copies whole statistics with copyFrom; callers
 * read a value by StatisticTypes through getValue.
 */
package com.lanrelin.sdklib.data;

import com.lanrelin.sdklib.data.batch.StatisticFormat;

/**
 * Statistics of one batch column over its included readings, in store units. Filled by
 * NativeReadings.getStatistics.
 */
public class NativeStatistic {
	/**
	 * Number of values used. When it is 0, the other fields stay NaN.
	 */
	int mCount;
	double mMean = Double.NaN;
	double mStandardDeviation = Double.NaN;
	double mMinimum = Double.NaN;
	double mMaximum = Double.NaN;

	/**
	 * Types not computed here (EIV and the limit counts) give NaN. The standard deviation is the
	 * sample one, so it is NaN below two readings.
	 */
	public double getValue(StatisticFormat.StatisticTypes type) {
		switch (type) {
			case COUNT:
				return mCount;
			case MEAN:
				return mMean;
			case STANDARD_DEVIATION:
				return mStandardDeviation;
			case MINIMUM:
				return mMinimum;
			case MAXIMUM:
				return mMaximum;
			default:
				return Double.NaN;
		}
	}

	void copyFrom(NativeStatistic other) {
		mCount = other.mCount;
		mMean = other.mMean;
		mStandardDeviation = other.mStandardDeviation;
		mMinimum = other.mMinimum;
		mMaximum = other.mMaximum;
	}
}
