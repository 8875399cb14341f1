/*
 * Keeps all its own settings as text items in the Batch header. Enums are stored by name, side
 * types as plain strings and calibration records as Serialize text. sideHeader maps a side number
 * to its header key and is the single place that rejects anything other than 0 and 1.
 */
package com.lanrelin.sdklib.data.batch;

import com.lanrelin.sdklib.data.NativeReadings;
import com.lanrelin.sdklib.data.NativeReadingsException;
import com.lanrelin.sdklib.data.Serialize;

/**
 * Base of the coating and profile batches: one measured column (plus any min/max companions),
 * two named sides with a calibration record each, a calibration method and a rule check, all kept
 * in the batch header.
 */
public class SingleColumnBatch extends Batch {
	/**
	 * Keys of the header items this class reads and writes.
	 */
	public static String HEADER_CALIBRATION_METHOD = "CALIBRATION_METHOD";
	public static String HEADER_CALIBRATION_INFO_0 = "CALIBRATION_INFO_0";
	public static String HEADER_CALIBRATION_INFO_1 = "CALIBRATION_INFO_1";
	public static String HEADER_SIDE_0_TYPE = "SIDE_0_TYPE";
	public static String HEADER_SIDE_1_TYPE = "SIDE_1_TYPE";
	public static String HEADER_RULE_CHECK = "RULE_CHECK";

	public SingleColumnBatch(int columnCount) throws NativeReadingsException {
		super(columnCount, NativeReadings.BLOB_NONE);
	}

	/**
	 * Stored by name. An absent or unknown name reads as None.
	 */
	public CalibrationMethods getCalibrationMethod() {
		String name = getHeaderItem(HEADER_CALIBRATION_METHOD);
		for (CalibrationMethods method : CalibrationMethods.values()) {
			if (method.name().equals(name))
				return method;
		}
		return CalibrationMethods.None;
	}

	public void setCalibrationMethod(CalibrationMethods method) {
		// A null method throws NullPointerException before anything is stored.
		setHeaderItem(HEADER_CALIBRATION_METHOD, method.name());
	}

	public void setRuleCheck(SingleColumnBatchRuleChecks ruleCheck) {
		setHeaderItem(HEADER_RULE_CHECK, ruleCheck.name());
	}

	/**
	 * Side must be 0 or 1, otherwise a RuntimeException is thrown. A side never set reads as "".
	 */
	public String getSideType(int side) {
		return getHeaderItem(sideHeader(side, HEADER_SIDE_0_TYPE, HEADER_SIDE_1_TYPE));
	}

	public void setSideType(int side, String type) {
		setHeaderItem(sideHeader(side, HEADER_SIDE_0_TYPE, HEADER_SIDE_1_TYPE), type);
	}

	/**
	 * Each call returns a new object; changes are kept only through setCalibrationInfo. A side
	 * never set gives a default CalibrationInfo.
	 */
	public CalibrationInfo getCalibrationInfo(int side) {
		String header = sideHeader(side, HEADER_CALIBRATION_INFO_0, HEADER_CALIBRATION_INFO_1);
		// The fallback text is made on every call by serializing a new CalibrationInfo, then
		// parsed the same way as stored text.
		return Serialize.deserialize(getHeaderItem(header, Serialize.serialize(new CalibrationInfo())), CalibrationInfo.class);
	}

	public void setCalibrationInfo(int side, CalibrationInfo calibrationInfo) {
		setHeaderItem(sideHeader(side, HEADER_CALIBRATION_INFO_0, HEADER_CALIBRATION_INFO_1), Serialize.serialize(calibrationInfo));
	}

	private static String sideHeader(int side, String side0, String side1) {
		switch (side) {
			case 0:
				return side0;
			case 1:
				return side1;
			default:
				throw new RuntimeException("Invalid calibration side");
		}
	}
}
