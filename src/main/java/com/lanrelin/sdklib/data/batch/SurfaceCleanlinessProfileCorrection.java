/*
 * Pairs each grade with a code from 0 to 3. fromInteger scans values() for a match and toInteger
 * returns the code, so codes 0 to 3 round-trip and any other code reads back as None.
 */
package com.lanrelin.sdklib.data.batch;

/**
 * Correction the gauge applies for the surface profile, by ISO 8503 profile grade.
 */
public enum SurfaceCleanlinessProfileCorrection {
	None(0),
	Fine(1),
	Medium(2),
	Coarse(3);

	private final int mValue;

	private SurfaceCleanlinessProfileCorrection(int value) {
		mValue = value;
	}

	/**
	 * Unknown codes fall back to None.
	 */
	public static SurfaceCleanlinessProfileCorrection fromInteger(int value) {
		for (SurfaceCleanlinessProfileCorrection correction : values()) {
			if (correction.mValue == value)
				return correction;
		}
		return None;
	}

	public static int toInteger(SurfaceCleanlinessProfileCorrection correction) {
		return correction.mValue;
	}
}
