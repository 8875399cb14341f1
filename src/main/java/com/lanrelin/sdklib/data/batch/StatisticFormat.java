/*
 * NativeStatistic.getValue switches on this enum, so a new constant with no case there reads as
 * NaN.
 */
package com.lanrelin.sdklib.data.batch;

/**
 * Names the batch statistics. Batches hide some of them through Batch.showStatistic.
 */
public class StatisticFormat {
	public enum StatisticTypes {
		COUNT,
		MEAN,
		STANDARD_DEVIATION,
		MINIMUM,
		MAXIMUM,
		EIV,
		ABOVE_HIGH_LIMIT,
		ABOVE_EQUAL_NOMINAL_LIMIT,
		BELOW_NOMINAL_LIMIT
	}
}
