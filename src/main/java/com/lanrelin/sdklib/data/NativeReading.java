/*
 * Holds one batch row in memory. The per-column values start as NaN, initialise fills the metadata
 * in one call, and the display and info methods format what is held. copyTo and snapshot duplicate
 * a reading through initialise, so a subclass target gets its blob decoded the same way as when it
 * was first loaded.
 */
package com.lanrelin.sdklib.data;

import com.lanrelin.sdklib.data.batch.Batch;

import java.util.Arrays;
import java.util.Locale;

/**
 * One row of a batch: a value per column, the reading time, flags, location, type text, comment
 * and an optional blob (mData) that subclasses decode in initialise.
 */
public class NativeReading {
	public static final int READING_MASK_INCLUDED = 0x01;
	/**
	 * These are flag bits in mFlags; isIncluded tests only the first.
	 */
	public static final int READING_MASK_GAUGE_EXCLUDED = 0x02;

	protected Batch mBatch;
	protected byte[] mData;

	double[] mValues;
	int mRow;
	int mGroup;
	int mYear;
	int mMonth;
	int mDay;
	int mHour;
	int mMinute;
	int mSecond;
	int mFlags;
	boolean mHasDate;
	int mModified;
	String mType = "";
	String mComment = "";
	double mLongitude = Double.NaN;
	double mLatitude = Double.NaN;

	/**
	 * Every value starts as NaN, meaning "no value".
	 */
	public NativeReading(int columnCount, Batch batch) {
		mBatch = batch;
		mValues = new double[columnCount];
		Arrays.fill(mValues, Double.NaN);
	}

	/**
	 * Month is 1-based. The date fields are GMT when hasDate is true. Subclasses decode data here,
	 * so NativeReadings.getReading restores their fields through this call too.
	 */
	public void initialise(int row, int group, int year, int month, int day, int hour, int minute, int second,
						   int flags, boolean hasDate, int modified, String type, double longitude, double latitude,
						   byte[] data) {
		mRow = row;
		mGroup = group;
		setDate(year, month, day, hour, minute, second, hasDate);
		mFlags = flags;
		mModified = modified;
		mType = type;
		mLongitude = longitude;
		mLatitude = latitude;
		mData = data;
	}

	/**
	 * A column past the end reads as NaN.
	 */
	public double getValue(int column) {
		// Only the upper bound is checked, so getValue(5) on a 3-column reading gives NaN. copyTo
		// relies on this when the target has more columns than the source.
		return column < mValues.length ? mValues[column] : Double.NaN;
	}

	public void setValue(int column, double value) {
		mValues[column] = value;
	}

	public void setRow(int row) {
		mRow = row;
	}

	public void setDate(int year, int month, int day, int hour, int minute, int second, boolean hasDate) {
		mYear = year;
		mMonth = month;
		mDay = day;
		mHour = hour;
		mMinute = minute;
		mSecond = second;
		mHasDate = hasDate;
	}

	public void setFlags(int flags) {
		mFlags = flags;
	}

	public void setModified(int modified) {
		mModified = modified;
	}

	public void setType(String type) {
		mType = type;
	}

	public String getComment() {
		return mComment;
	}

	public void setComment(String comment) {
		mComment = comment;
	}

	/**
	 * The value in the column's display unit, "-" for NaN.
	 */
	public String toDisplayString(int column) {
		// Formatting is left to the units of the column taken from the owning batch, so the
		// reading needs a batch set.
		return mBatch.getColumn(column).getUnits().toDisplayString(getValue(column));
	}

	/**
	 * Info codes follow Batch.getReadingInfos: 0 is the time, 1 the location. Unknown codes, an
	 * undated reading or a missing location give "".
	 */
	public String getReadingInfo(int info) {
		switch (info) {
			case 0:
				if (!mHasDate)
					return "";
				// Zero-padded with Locale.US so the digits are ASCII whatever the device locale,
				// which always gives a 19-character text.
				return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", mYear, mMonth, mDay, mHour, mMinute, mSecond);
			case 1:
				if (Double.isNaN(mLatitude) || Double.isNaN(mLongitude))
					return "";
				// Latitude comes first, with six decimals: 51.5 and -0.1 give "51.500000,
				// -0.100000".
				return String.format(Locale.US, "%.6f, %.6f", mLatitude, mLongitude);
			default:
				return "";
		}
	}

	boolean isIncluded() {
		return (mFlags & READING_MASK_INCLUDED) != 0;
	}

	/**
	 * Copies every field into target through initialise, so a subclass target decodes the blob.
	 */
	void copyTo(NativeReading target) {
		// The blob is cloned so the copy and the source never share the array. The other fields
		// passed are primitives or strings.
		target.initialise(mRow, mGroup, mYear, mMonth, mDay, mHour, mMinute, mSecond, mFlags, mHasDate, mModified,
				mType, mLongitude, mLatitude, mData == null ? null : mData.clone());
		// The loop runs over the target's length, so a target with more columns gets NaN in the
		// extra ones and one with fewer drops the rest.
		for (int i = 0; i < target.mValues.length; i++)
			target.mValues[i] = getValue(i);
		// Set directly because initialise has no comment parameter.
		target.mComment = mComment;
	}

	/**
	 * A plain copy for storage, sized to hold all of this reading's values.
	 */
	NativeReading snapshot() {
		NativeReading copy = new NativeReading(mValues.length, mBatch);
		copyTo(copy);
		return copy;
	}
}
