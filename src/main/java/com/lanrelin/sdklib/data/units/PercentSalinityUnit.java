/*
 * A unit reported under the native percent-salinity code. It prints four decimals, so statistic
 * strings show five, and its short name is "%". Its long name is read from the percent_salinity
 * string resource through the application context the SDK exposes.
 */
package com.lanrelin.sdklib.data.units;

import android.content.Context;
import android.content.res.Resources;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;

public class PercentSalinityUnit extends SaltBaseUnit {
	@Override
	public String getLongName() {
		Context context = ElcoMasterSDK.getContext();
		Resources res = context.getResources();
		return res.getString(R.string.percent_salinity);
	}

	@Override
	public int getNativeUnit() {
		return NativeReadings.UNIT_PERCENT_SALINITY;
	}

	@Override
	public int getDefaultResolution() {
		return 4;
	}

	@Override
	public String getShortName() {
		return "%";
	}
}
