/*
 * Stores its calibration record as Serialize text under a single header key, replacing any earlier
 * record. BLOB_NONE is passed to Batch, so its readings carry no blob.
 */
package com.lanrelin.sdklib.data.batch;

import com.lanrelin.sdklib.data.NativeReadings;
import com.lanrelin.sdklib.data.NativeReadingsException;
import com.lanrelin.sdklib.data.Serialize;

/**
 * Base of the ultrasonic thickness and velocity batches, which keep one calibration record in the
 * batch header.
 */
public class UltrasonicBatch extends Batch {
	public static String HEADER_ULTRASONIC_CALIBRATION_INFO = "ULTRASONIC_CALIBRATION_INFO";

	public UltrasonicBatch(int columnCount) throws NativeReadingsException {
		super(columnCount, NativeReadings.BLOB_NONE);
	}

	/**
	 * The record is serialized at the time of the call, so later edits to the object are not
	 * stored until this is called again.
	 */
	public void setUltrasonicCalibrationInfo(UltrasonicCalibrationInfo calibrationInfo) {
		setHeaderItem(HEADER_ULTRASONIC_CALIBRATION_INFO, Serialize.serialize(calibrationInfo));
	}
}
