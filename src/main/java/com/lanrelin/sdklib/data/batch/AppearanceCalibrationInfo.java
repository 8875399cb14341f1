/*
 * Filled field by field through setters. The class has no getters, so the record is read back only
 * by deserializing it whole. Fields never set keep NaN, an empty serial or a null date.
 */
package com.lanrelin.sdklib.data.batch;

import java.io.Serializable;
import java.util.Date;

/**
 * Calibration tile record of an appearance batch: the tile serial, the date, and the reference
 * gloss and the gauge's error at 20, 60 and 85 degrees. Kept serialized in the batch header.
 */
public class AppearanceCalibrationInfo implements Serializable {
	/**
	 * A fixed version id, so stored header text still deserializes after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 1L;

	private boolean mEnabled;
	private String mSerial = "";
	private Date mDate;
	/**
	 * NaN marks a reference or error that was never set.
	 */
	private double mReference20 = Double.NaN;
	private double mReference60 = Double.NaN;
	private double mReference85 = Double.NaN;
	private double mError20 = Double.NaN;
	private double mError60 = Double.NaN;
	private double mError85 = Double.NaN;

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public void setSerial(String serial) {
		mSerial = serial;
	}

	public void setDateAsDate(Date date) {
		mDate = date;
	}

	public void setReference20(double reference) {
		mReference20 = reference;
	}

	public void setReference60(double reference) {
		mReference60 = reference;
	}

	public void setReference85(double reference) {
		mReference85 = reference;
	}

	public void setError20(double error) {
		mError20 = error;
	}

	public void setError60(double error) {
		mError60 = error;
	}

	public void setError85(double error) {
		mError85 = error;
	}
}
