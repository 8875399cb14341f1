/*
 * Maps each mode to an integer code. fromInteger scans values() for a matching code, and toInteger
 * returns the code.
 */
package com.lanrelin.sdklib.data.batch;

/**
 * How the gauge reports cleanliness: Normal, or Bresle equivalent (the gauge's Bresle mode flag).
 */
public enum SurfaceCleanlinessMode {
	Normal(0),
	Bresle(1);

	private final int mValue;

	private SurfaceCleanlinessMode(int value) {
		mValue = value;
	}

	/**
	 * Unknown codes fall back to Normal.
	 */
	public static SurfaceCleanlinessMode fromInteger(int value) {
		for (SurfaceCleanlinessMode mode : values()) {
			if (mode.mValue == value)
				return mode;
		}
		return Normal;
	}

	/**
	 * A null mode throws NullPointerException.
	 */
	public static int toInteger(SurfaceCleanlinessMode mode) {
		return mode.mValue;
	}
}
