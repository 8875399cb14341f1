/*
 * Unit whose names and resolution are set at run time; both names start as empty strings, so a
 * unit never set shows blank names rather than null.
 */
package com.lanrelin.sdklib.data.units;

/**
 * Unit of an Other batch. Its names and resolution come from the batch header, set by
 * OtherBatchColumn; there is no conversion.
 */
public class OtherUnit extends BaseUnit {
	private String mLongName = "";
	private String mShortName = "";

	public void setLongName(String longName) {
		mLongName = longName;
	}

	public void setShortName(String shortName) {
		mShortName = shortName;
	}

	/**
	 * Routes to BaseUnit.setResolution; this class does not override getDefaultResolution.
	 */
	public void setDefaultResolution(int resolution) {
		setResolution(resolution);
	}

	@Override
	public String getLongName() {
		return mLongName;
	}

	@Override
	public String getShortName() {
		return mShortName;
	}
}
