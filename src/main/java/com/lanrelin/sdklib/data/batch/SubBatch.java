/*
 * Holds a name and a row count that callers raise and lower one at a time. decreaseRowCount
 * returns the new value for the caller to act on.
 */
package com.lanrelin.sdklib.data.batch;

/**
 * A named run of readings inside a batch, e.g. one collect group.
 */
public class SubBatch {
	private final String mName;
	private int mRowCount;

	public SubBatch(String name, int rowCount) {
		mName = name;
		mRowCount = rowCount;
	}

	public void increaseRowCount() {
		mRowCount++;
	}

	/**
	 * Returns the count left, so the caller can drop an empty sub batch.
	 */
	public int decreaseRowCount() {
		// Pre-decrement returns the new count: a count of 1 becomes 0, and 0 is returned.
		return --mRowCount;
	}
}
