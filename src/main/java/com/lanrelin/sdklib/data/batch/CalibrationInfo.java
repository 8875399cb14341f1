/*
 * Filled through setters and stored whole by Serialize in a SingleColumnBatch header. Fields never
 * set keep NaN, an empty material, and a null date and type.
 */
package com.lanrelin.sdklib.data.batch;

import java.io.Serializable;
import java.util.Date;

/**
 * Calibration record of one side of a single-column or duplex batch, kept serialized in the batch
 * header. Thicknesses are in the gauge's units as sent.
 */
public class CalibrationInfo implements Serializable {
	/**
	 * A fixed version id, so stored records still deserialize after compatible class changes.
	 */
	private static final long serialVersionUID = 1L;

	private boolean mEnabled;
	private boolean mFactory;
	private Date mDate;
	private SingleColumnCalibrationTypes mCalibrationType;
	private String mMaterial = "";
	private double mPoint1 = Double.NaN;
	private double mPoint2 = Double.NaN;
	/**
	 * Foil thicknesses, in the same units as the points.
	 */
	private double mThickFoil = Double.NaN;
	private double mThinFoil = Double.NaN;
	private double mVelocity = Double.NaN;

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public void setFactory(boolean factory) {
		mFactory = factory;
	}

	public void setDateAsDate(Date date) {
		mDate = date;
	}

	public void setCalibrationType(SingleColumnCalibrationTypes calibrationType) {
		mCalibrationType = calibrationType;
	}

	public void setMaterial(String material) {
		mMaterial = material;
	}

	public void setPoint1(double point1) {
		mPoint1 = point1;
	}

	public void setPoint2(double point2) {
		mPoint2 = point2;
	}

	public void setThickFoil(double thickFoil) {
		mThickFoil = thickFoil;
	}

	public void setThinFoil(double thinFoil) {
		mThinFoil = thinFoil;
	}

	public void setVelocity(double velocity) {
		mVelocity = velocity;
	}
}
