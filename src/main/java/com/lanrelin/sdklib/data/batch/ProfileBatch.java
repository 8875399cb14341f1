/*
 * Defines a batch with one profile column whose unit comes from UnitManager using ProfileUnits
 * with MicronUnit, and makes "THICKNESS" its default visible and data column. It hides the EIV
 * statistic and leaves every other statistic choice to the parent class.
 */
package com.lanrelin.sdklib.data.batch;

import android.content.res.Resources;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadingsException;
import com.lanrelin.sdklib.data.units.MicronUnit;
import com.lanrelin.sdklib.data.units.ProfileUnits;
import com.lanrelin.sdklib.data.units.UnitManager;

public class ProfileBatch extends SingleColumnBatch
{
	public static String HEADER_SIDE_0_TYPE 		= "SIDE_0_TYPE";
	public static String HEADER_SIDE_1_TYPE 		= "SIDE_1_TYPE";

	public ProfileBatch()
	throws NativeReadingsException
	{
		super(1);

		Resources resources = ElcoMasterSDK.getContext().getResources();

		// The same localized profile string is used for both the column name and its label.
		mColumns.add(new BatchColumn(
			resources.getString(R.string.profile),
			resources.getString(R.string.profile),
			new ProfileUnits(UnitManager.getInstance().createUnitForBatch(ProfileUnits.class, MicronUnit.class)),
			this));

		mDefaultVisibleColumns = new String[] { "THICKNESS" };
		mDefaultDataColumns = new DataColumnInfo[] { new DataColumnInfo("THICKNESS") };
	}

	@Override
	public boolean showStatistic(StatisticFormat.StatisticTypes which)
	{
		if (which == StatisticFormat.StatisticTypes.EIV)
		{
			return false;
		}

		return super.showStatistic(which);
	}	
}
