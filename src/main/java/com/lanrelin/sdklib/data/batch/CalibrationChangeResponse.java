/*
 * Carries one calibration change between threads. The settings to apply are set before the object
 * is handed over, and the answering side then sets status and complete. The three flags are
 * volatile, so a thread polling isComplete sees the change without locking. The mode and
 * correction fields are not volatile, so they should be set before the object is shared.
 */
package com.lanrelin.sdklib.data.batch;

import com.lanrelin.sdklib.comms.mablethorpe.BatchCalibrationEntry130MK2;

/**
 * A request to change the gauge's measurement settings to suit the batch, and the user's answer.
 * The connection sends it to the calibration handler, which sets status (accepted) and complete.
 */
public class CalibrationChangeResponse {
	private volatile boolean mComplete;
	private volatile boolean mStatus;
	private volatile boolean mSupported;
	private BatchCalibrationEntry130MK2.MeasurementMode mMeasurementMode;
	private SurfaceCleanlinessMode mCleanlinessMode;
	private SurfaceCleanlinessProfileCorrection mProfileCorrection;

	public boolean isComplete() {
		return mComplete;
	}

	public void setComplete(boolean complete) {
		mComplete = complete;
	}

	/**
	 * Means accepted, and it is meaningful only once isComplete returns true.
	 */
	public boolean isStatus() {
		return mStatus;
	}

	/**
	 * Set this before setComplete. By volatile ordering, a reader that sees complete as true then
	 * also sees this value.
	 */
	public void setStatus(boolean status) {
		mStatus = status;
	}

	/**
	 * False when the gauge cannot make the change, so the handler only informs the user.
	 */
	public void setSupported(boolean supported) {
		mSupported = supported;
	}

	public BatchCalibrationEntry130MK2.MeasurementMode getMeasurementMode() {
		return mMeasurementMode;
	}

	public void setMeasurementMode(BatchCalibrationEntry130MK2.MeasurementMode measurementMode) {
		mMeasurementMode = measurementMode;
	}

	public SurfaceCleanlinessMode getCleanlinessMode() {
		return mCleanlinessMode;
	}

	public void setCleanlinessMode(SurfaceCleanlinessMode cleanlinessMode) {
		mCleanlinessMode = cleanlinessMode;
	}

	public SurfaceCleanlinessProfileCorrection getProfileCorrection() {
		return mProfileCorrection;
	}

	public void setProfileCorrection(SurfaceCleanlinessProfileCorrection profileCorrection) {
		mProfileCorrection = profileCorrection;
	}
}
