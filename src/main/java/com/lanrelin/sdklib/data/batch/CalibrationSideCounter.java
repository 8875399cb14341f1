/*
 * Holds one count per side, 0 and 1. It counts nothing itself; callers set the totals.
 */
package com.lanrelin.sdklib.data.batch;

/**
 * Counts the readings downloaded for each calibration side.
 */
public class CalibrationSideCounter {
	private int mSide0Count;
	private int mSide1Count;

	public int getSide0Count() {
		return mSide0Count;
	}

	public void setSide0Count(int count) {
		mSide0Count = count;
	}

	public int getSide1Count() {
		return mSide1Count;
	}

	public void setSide1Count(int count) {
		mSide1Count = count;
	}
}
