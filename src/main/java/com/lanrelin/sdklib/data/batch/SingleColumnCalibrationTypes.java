/*
 * Its one constant is stored by CalibrationInfo.setCalibrationType; the field is null when never
 * set.
 */
package com.lanrelin.sdklib.data.batch;

/**
 * Kind of calibration recorded in a CalibrationInfo.
 */
public enum SingleColumnCalibrationTypes {
	Ultrasonic
}
