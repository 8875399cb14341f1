/*
 * Holds a batch's readings in a TreeMap keyed by row, with a separate row count that can be larger
 * than the number of rows held. Rows come in through addReading, updateReading, copyFrom and
 * updateFromPartial. Each of these stores a snapshot and clears any statistics taken over by
 * copyStatisticsFrom. Statistics, chart series and histograms all read through validValues, which
 * keeps only included, non-NaN values in row order. copyFrom and updateFromPartial pass changed
 * rows between two sets by modified stamp. convertUnit rescales lengths and salt measures through
 * a per-family base unit.
 */
package com.lanrelin.sdklib.data;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * The readings of a batch, keyed by row. A full set holds rows 0 to getRowCount() - 1. A partial
 * set, made by copyFrom with a modified stamp, holds only the rows changed after that stamp but
 * keeps the full row count. Readings are stored as copies, so callers may reuse their objects.
 */
public class NativeReadings {
	/**
	 * Blob type codes passed to the constructor and returned unchanged by getBlobType.
	 */
	public static final int BLOB_NONE = 0;
	public static final int BLOB_ADHESION = 1;
	public static final int BLOB_SURFACECLEANLINESS = 2;

	/**
	 * UNIT_ codes understood by convertUnit. Only the length and salt codes convert; every other
	 * code passes values through unchanged.
	 */
	public static final int UNIT_PERCENT = 0;
	public static final int UNIT_PERCENT_SALINITY = 1;
	public static final int UNIT_REFLECTANCE = 2;
	public static final int UNIT_DOI = 3;
	public static final int UNIT_RIQ = 4;
	public static final int UNIT_HAZE = 5;
	public static final int UNIT_HAZE_LOG = 6;
	public static final int UNIT_GLOSS = 7;
	public static final int UNIT_MICRON = 8;
	public static final int UNIT_MILLIMETRE = 9;
	public static final int UNIT_THOU = 10;
	public static final int UNIT_INCH = 11;
	public static final int UNIT_CELSIUS = 12;
	public static final int UNIT_GRAMS_PER_KILOGRAM = 13;
	public static final int UNIT_MPA = 14;
	public static final int UNIT_METRES_PER_SECOND = 15;
	public static final int UNIT_MICROGRAMS_PER_CM2 = 16;
	public static final int UNIT_MILLIGRAMS_PER_M2 = 17;
	public static final int UNIT_MICROSIEMENS_PER_CM = 18;
	public static final int UNIT_MILLISIEMENS_PER_CM = 19;
	public static final int UNIT_PPM = 20;

	/**
	 * Unit families. convertUnit converts only between two codes of the same family, and
	 * FAMILY_NONE never converts.
	 */
	private static final int FAMILY_NONE = 0;
	private static final int FAMILY_LENGTH = 1;
	private static final int FAMILY_SALT = 2;

	private final int mColumnCount;
	private final int mBlobType;
	/**
	 * The TreeMap keeps rows sorted by row number, so every scan and the tailMap in setRowCount
	 * work in row order. A partial set may have gaps between keys.
	 */
	private final TreeMap<Integer, NativeReading> mRows = new TreeMap<Integer, NativeReading>();
	/**
	 * In a partial set this can exceed the number of rows actually held.
	 */
	private int mRowCount;
	/**
	 * Kept by reference, as given to setBatchInfo or as taken from another set by copyFrom.
	 */
	private byte[] mBatchInfo = new byte[0];
	private boolean mCollectMode;
	/**
	 * Statistics taken over by copyStatisticsFrom. Null means they are computed from the rows; any
	 * change to the rows drops them.
	 */
	private NativeStatistic[] mCopiedStatistics;

	public NativeReadings(int columnCount, int blobType) {
		mColumnCount = columnCount;
		mBlobType = blobType;
	}

	//-------------------------------
	//        Unit conversion
	//-------------------------------

	private static int family(int unit) {
		// Groups units that share a base unit, so that convertUnit refuses conversions across
		// families, such as microns to ppm.
		switch (unit) {
			case UNIT_MICRON:
			case UNIT_MILLIMETRE:
			case UNIT_THOU:
			case UNIT_INCH:
				return FAMILY_LENGTH;
			case UNIT_MICROSIEMENS_PER_CM:
			case UNIT_MILLISIEMENS_PER_CM:
			case UNIT_MICROGRAMS_PER_CM2:
			case UNIT_MILLIGRAMS_PER_M2:
			case UNIT_PPM:
			case UNIT_PERCENT_SALINITY:
				return FAMILY_SALT;
			default:
				return FAMILY_NONE;
		}
	}

	/**
	 * Units per family base unit. Length is based on the micron (1 thou = 25.4 um). Salt is based
	 * on the conductivity in uS/cm of a sodium chloride extract: 1 uS/cm is taken as 1.2 mg/m2
	 * (0.12 ug/cm2, the Bresle patch factor) and 0.5 ppm (0.00005 % salinity).
	 */
	private static double factor(int unit) {
		switch (unit) {
			case UNIT_MILLIMETRE:
				return 0.001;
			case UNIT_THOU:
				return 1.0 / 25.4;
			case UNIT_INCH:
				return 1.0 / 25400.0;
			case UNIT_MILLISIEMENS_PER_CM:
				return 0.001;
			case UNIT_MICROGRAMS_PER_CM2:
				return 0.12;
			case UNIT_MILLIGRAMS_PER_M2:
				return 1.2;
			case UNIT_PPM:
				return 0.5;
			case UNIT_PERCENT_SALINITY:
				return 0.00005;
			default:
				return 1.0;
		}
	}

	/**
	 * Converts a value between two UNIT_ codes. Codes of different families, or with no
	 * conversion (such as -1, the plain BaseUnit), leave the value unchanged. Example: 1 from
	 * UNIT_INCH to UNIT_MICRON gives 25400.
	 */
	public static double convertUnit(double value, int fromUnit, int toUnit) {
		// Only fromUnit is tested against FAMILY_NONE, because a toUnit with no family already
		// fails the family equality test.
		if (fromUnit == toUnit || family(fromUnit) == FAMILY_NONE || family(fromUnit) != family(toUnit))
			return value;
		// Divides down to the family base unit, then multiplies up to the target. Example: 1 mS/cm
		// to ug/cm2 is 1 / 0.001 * 0.12 = 120, and 1 thou to mm is 1 / (1 / 25.4) * 0.001 =
		// 0.0254.
		return value / factor(fromUnit) * factor(toUnit);
	}

	//-------------------------------
	//            Rows
	//-------------------------------

	public void close() {
		// Empties the set but keeps the column count, blob type and batch info.
		mRows.clear();
		mRowCount = 0;
		mCopiedStatistics = null;
	}

	public int getBlobType() {
		return mBlobType;
	}

	public void setBatchInfo(byte[] batchInfo) {
		mBatchInfo = batchInfo;
	}

	/**
	 * Stored for the batch. Statistics here are always taken per reading.
	 */
	public void setCollectMode(boolean collect) {
		mCollectMode = collect;
	}

	public int getRowCount() {
		return mRowCount;
	}

	/**
	 * Drops every row at or after rowCount.
	 */
	public void setRowCount(int rowCount) {
		// The inclusive tailMap also removes the row at rowCount itself, so a count of 10 cut to 7
		// drops rows 7, 8 and 9. A larger count adds no rows; it leaves gaps, and getReading
		// rejects those rows.
		mRows.tailMap(rowCount, true).clear();
		mRowCount = rowCount;
		mCopiedStatistics = null;
	}

	/**
	 * Appends a copy of the reading as the next row.
	 */
	public void addReading(NativeReading reading) {
		NativeReading copy = reading.snapshot();
		// The row number is written into the copy so that the stored reading matches its key.
		copy.mRow = mRowCount;
		mRows.put(mRowCount, copy);
		mRowCount++;
		// Any change to the rows drops copied statistics, so statisticFor computes from the rows
		// again.
		mCopiedStatistics = null;
	}

	/**
	 * Replaces the row with a copy of the reading, keeping the reading's modified stamp. A row at
	 * or past the end extends the row count.
	 */
	public void updateReading(int row, NativeReading reading) {
		NativeReading copy = reading.snapshot();
		copy.mRow = row;
		mRows.put(row, copy);
		// Example: with a count of 5, updateReading(8, r) makes the count 9 and leaves rows 5 to 7
		// absent.
		mRowCount = Math.max(mRowCount, row + 1);
		mCopiedStatistics = null;
	}

	/**
	 * Fills reading from the stored row. A row this set does not hold throws.
	 */
	public void getReading(int row, NativeReading reading) {
		NativeReading stored = mRows.get(row);
		if (stored == null)
			throw new NativeReadingsException("No reading at row " + row);
		// The caller's own object is filled, rather than the stored one being handed back.
		stored.copyTo(reading);
	}

	public int getValidCount() {
		// Counts held rows only, so in a partial set just the changed rows that are included are
		// counted.
		int count = 0;
		for (NativeReading reading : mRows.values()) {
			if (reading.isIncluded())
				count++;
		}
		return count;
	}

	/**
	 * Row of the index-th included reading, counting from 0, or -1 when there are not that many.
	 */
	public int getRowForValid(int index) {
		// Example: with included flags true, false, true, true at rows 0 to 3, index 1 returns row
		// 2 and index 3 returns -1.
		int valid = 0;
		for (Map.Entry<Integer, NativeReading> entry : mRows.entrySet()) {
			if (entry.getValue().isIncluded()) {
				if (valid == index)
					return entry.getKey();
				valid++;
			}
		}
		return -1;
	}

	/**
	 * Highest modified stamp of the held rows, -1 when there are none.
	 */
	public int getMaxModified() {
		// Starting at -1 makes an empty set return -1.
		int max = -1;
		for (NativeReading reading : mRows.values()) {
			max = Math.max(max, reading.mModified);
		}
		return max;
	}

	/**
	 * Replaces this set with the rows of from whose stamp is above modified; -1 copies every row.
	 * The row count and batch info are taken over as they are.
	 */
	public void copyFrom(NativeReadings from, int modified) {
		// Clears first, so rows whose stamp is not above modified are absent rather than left over
		// from earlier content.
		mRows.clear();
		for (Map.Entry<Integer, NativeReading> entry : from.mRows.entrySet()) {
			// The test is strictly greater, so a row whose stamp equals modified is skipped.
			// Example: stamps 3, 5 and 7 with modified 5 copy only the row stamped 7.
			if (entry.getValue().mModified > modified)
				mRows.put(entry.getKey(), entry.getValue().snapshot());
		}
		mRowCount = from.mRowCount;
		// The array is shared with from, not copied.
		mBatchInfo = from.mBatchInfo;
		mCopiedStatistics = null;
	}

	/**
	 * Merges a partial set made by copyFrom: its rows replace ours, and its row count wins, so rows
	 * deleted there are dropped here.
	 */
	public void updateFromPartial(NativeReadings partial) {
		// Rows that partial does not hold keep their current values here, since only held rows are
		// replaced.
		for (Map.Entry<Integer, NativeReading> entry : partial.mRows.entrySet()) {
			mRows.put(entry.getKey(), entry.getValue().snapshot());
		}
		// This runs after the puts, so rows past the new count are dropped even if they were just
		// merged. Calling setRowCount also clears copied statistics.
		setRowCount(partial.mRowCount);
	}

	//-------------------------------
	//          Statistics
	//-------------------------------

	/**
	 * Included, non-NaN values of a column in row order.
	 */
	private double[] validValues(int column) {
		// The array is sized to all held rows and trimmed afterwards, because the number of valid
		// values is only known once the scan ends.
		double[] values = new double[mRows.size()];
		int n = 0;
		for (NativeReading reading : mRows.values()) {
			double value = reading.getValue(column);
			if (reading.isIncluded() && !Double.isNaN(value))
				values[n++] = value;
		}
		return Arrays.copyOf(values, n);
	}

	private NativeStatistic statisticFor(int column) {
		NativeStatistic statistic = new NativeStatistic();
		// Copied statistics are used only for columns they cover. A column beyond their length is
		// computed from the rows.
		if (mCopiedStatistics != null && column < mCopiedStatistics.length) {
			statistic.copyFrom(mCopiedStatistics[column]);
			return statistic;
		}
		double[] values = validValues(column);
		statistic.mCount = values.length;
		// With no values, the count is 0 and mean, minimum, maximum and standard deviation keep
		// their NaN defaults.
		if (values.length > 0) {
			double sum = 0;
			statistic.mMinimum = Double.POSITIVE_INFINITY;
			statistic.mMaximum = Double.NEGATIVE_INFINITY;
			for (double value : values) {
				sum += value;
				statistic.mMinimum = Math.min(statistic.mMinimum, value);
				statistic.mMaximum = Math.max(statistic.mMaximum, value);
			}
			statistic.mMean = sum / values.length;
			// Sample standard deviation over n - 1; a single value leaves it NaN. Example: 2, 4
			// and 6 give mean 4 and sqrt((4 + 0 + 4) / 2) = 2.
			if (values.length > 1) {
				double squares = 0;
				for (double value : values) {
					squares += (value - statistic.mMean) * (value - statistic.mMean);
				}
				statistic.mStandardDeviation = Math.sqrt(squares / (values.length - 1));
			}
		}
		return statistic;
	}

	public void getStatistics(int column, NativeStatistic statistic) {
		// A fresh statistic is built and then copied, so every field of the caller's object is
		// overwritten, NaN ones included.
		statistic.copyFrom(statisticFor(column));
	}

	/**
	 * Takes over from's statistics for every column, until the rows here change.
	 */
	public void copyStatisticsFrom(NativeReadings from) {
		// Sized to the larger of the two column counts. The values are computed now, so later row
		// changes in from do not alter what is held here.
		NativeStatistic[] statistics = new NativeStatistic[Math.max(mColumnCount, from.mColumnCount)];
		for (int i = 0; i < statistics.length; i++) {
			statistics[i] = from.statisticFor(i);
		}
		mCopiedStatistics = statistics;
	}

	//-------------------------------
	//            Charts
	//-------------------------------

	/**
	 * Fills one chart point per included reading of the column, in the display unit: point i holds
	 * the minimum, maximum, mean and standard deviation of readings 0 to i. Writes at most as many
	 * points as the shortest array holds and returns the number written. type, modified and the
	 * frequency filters are not used here.
	 */
	public int getMinMaxForChart(int column, int type, int modified, float frequencyFilter, float frequencyFilterHarm,
								 int storeUnit, int displayUnit, float[] min, float[] max, float[] mean, float[] sd) {
		double[] values = validValues(column);
		// The number of points is limited by the values and by the shortest of the four output
		// arrays.
		int points = Math.min(values.length, Math.min(Math.min(min.length, max.length), Math.min(mean.length, sd.length)));
		double low = Double.POSITIVE_INFINITY;
		double high = Double.NEGATIVE_INFINITY;
		double sum = 0;
		double sumSquares = 0;
		for (int i = 0; i < points; i++) {
			// Each value is converted before it is accumulated, so all four series are in the
			// display unit.
			double value = convertUnit(values[i], storeUnit, displayUnit);
			low = Math.min(low, value);
			high = Math.max(high, value);
			sum += value;
			sumSquares += value * value;
			int n = i + 1;
			double average = sum / n;
			min[i] = (float) low;
			max[i] = (float) high;
			mean[i] = (float) average;
			// Running standard deviation from sums, (sumSquares - n * mean * mean) / (n - 1),
			// clamped at 0 against rounding below zero. Example: 2 and 4 give 20 - 2 * 9 = 2, so
			// the sd is about 1.414. The first point gets 0 rather than NaN.
			sd[i] = n > 1 ? (float) Math.sqrt(Math.max(0, (sumSquares - n * average * average) / (n - 1))) : 0f;
		}
		return points;
	}

	/**
	 * Counts the column's included readings, in the display unit, into cellCount equal cells from
	 * lowValue to highValue; values outside are not counted and highValue itself goes in the last
	 * cell. Returns false, leaving cells untouched, for an empty range or too few cells.
	 */
	public boolean getHistogramCells(int column, double lowValue, double highValue, int cellCount,
									 int storeUnit, int displayUnit, int modified, int[] cells) {
		// The negated comparison also rejects a NaN bound.
		if (cellCount <= 0 || cells.length < cellCount || !(highValue > lowValue))
			return false;
		// Only the first cellCount cells are cleared; any cells beyond them are left as they were.
		Arrays.fill(cells, 0, cellCount, 0);
		for (double stored : validValues(column)) {
			double value = convertUnit(stored, storeUnit, displayUnit);
			if (value < lowValue || value > highValue)
				continue;
			// Example: a range of 0 to 10 with 5 cells puts 3.9 in cell 1 (3.9 / 10 * 5 = 1.95).
			// It puts 10 at index 5, which is clamped to 4.
			int cell = (int) ((value - lowValue) / (highValue - lowValue) * cellCount);
			cells[Math.min(cell, cellCount - 1)]++;
		}
		return true;
	}
}
