/*
 * A unit reported under the native reflectance code. It shows one decimal and "%" as its short
 * name, and reads its long name from the reflectance string resource through the SDK's application
 * context.
 */
package com.lanrelin.sdklib.data.units;

import android.content.Context;
import android.content.res.Resources;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;

public class ReflectanceUnit extends BaseUnit {
	@Override
	public String getLongName() {
		Context context = ElcoMasterSDK.getContext();
		Resources res = context.getResources();
		return res.getString(R.string.reflectance);
	}

	@Override
	public int getNativeUnit() {
		return NativeReadings.UNIT_REFLECTANCE;
	}

	@Override
	public int getDefaultResolution() {
		return 1;
	}

	@Override
	public String getShortName() {
		return "%";
	}
}
