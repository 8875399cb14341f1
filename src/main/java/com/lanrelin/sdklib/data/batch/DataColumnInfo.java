/*
 * Immutable id and option pair. The one-argument constructor gives an empty option.
 */
package com.lanrelin.sdklib.data.batch;

/**
 * A data column id such as "THICKNESS", with the option text stored after "|" in the data
 * columns header ("" when there is none).
 */
public class DataColumnInfo {
	private final String mId;
	private final String mOption;

	public DataColumnInfo(String id) {
		this(id, "");
	}

	public DataColumnInfo(String id, String option) {
		mId = id;
		mOption = option;
	}

	public String getId() {
		return mId;
	}
}
