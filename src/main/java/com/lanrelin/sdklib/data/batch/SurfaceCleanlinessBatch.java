/*
 * Defines a surface cleanliness batch with five columns: an overall cleanliness value followed by
 * four quadrant values, each built from SurfaceCleanlinessUnits with
 * MicrogramsPerCentimetreSquaredUnit. A limit set or enabled on the cleanliness column is copied
 * to the four quadrants, and the quadrants are dropped from the misc column list. Readings are
 * allocated as surface cleanliness readings, and their extended flag decides whether a details
 * popup is offered. The scaling limit, its enabled flag, the cleanliness mode and the profile
 * correction are kept as string header items, encoded by each setter and parsed with fallbacks by
 * each getter.
 */
package com.lanrelin.sdklib.data.batch;

import android.content.res.Resources;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.NativeReadings;
import com.lanrelin.sdklib.data.NativeReadingsException;
import com.lanrelin.sdklib.data.NativeSurfaceCleanlinessReading;
import com.lanrelin.sdklib.data.units.MicrogramsPerCentimetreSquaredUnit;
import com.lanrelin.sdklib.data.units.SurfaceCleanlinessUnits;
import com.lanrelin.sdklib.data.units.UnitManager;
import com.lanrelin.sdklib.misc.Base64;
import com.lanrelin.sdklib.misc.MiscUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SurfaceCleanlinessBatch extends Batch
{
	public static String HEADER_SCALING_LIMIT = "SCALING_LIMIT";
	public static String HEADER_SCALING_LIMIT_ENABLED = "SCALING_LIMIT_ENABLED";
	public static String CLEANLINESS_MODE = "CLEANLINESS_MODE";
	public static String PROFILE_CORRECTION = "PROFILE_CORRECTION";

	public SurfaceCleanlinessBatch()
	throws NativeReadingsException
	{
		// The blob type passed here is also returned by getBlobType, so both must change together.
		super(5, NativeReadings.BLOB_SURFACECLEANLINESS);

		Resources resources = ElcoMasterSDK.getContext().getResources();
		mColumns.add(new BatchColumn(resources.getString(R.string.surface_cleanliness),
			resources.getString(R.string.surface_cleanliness),
			new SurfaceCleanlinessUnits(UnitManager.getInstance().createUnitForBatch(SurfaceCleanlinessUnits.class, MicrogramsPerCentimetreSquaredUnit.class)),
			this));
		// The quadrant columns follow the overall column in the order Q1 top-left, Q2 top-right,
		// Q3 bottom-left, Q4 bottom-right, and each gets its own unit instance.
		mColumns.add(new BatchColumn(resources.getString(R.string.q1_top_left),
			resources.getString(R.string.q1_top_left),
			new SurfaceCleanlinessUnits(UnitManager.getInstance().createUnitForBatch(SurfaceCleanlinessUnits.class, MicrogramsPerCentimetreSquaredUnit.class)),
			this));
		mColumns.add(new BatchColumn(resources.getString(R.string.q2_top_right),
			resources.getString(R.string.q2_top_right),
			new SurfaceCleanlinessUnits(UnitManager.getInstance().createUnitForBatch(SurfaceCleanlinessUnits.class, MicrogramsPerCentimetreSquaredUnit.class)),
			this));
		mColumns.add(new BatchColumn(resources.getString(R.string.q3_bottom_left),
			resources.getString(R.string.q3_bottom_left),
			new SurfaceCleanlinessUnits(UnitManager.getInstance().createUnitForBatch(SurfaceCleanlinessUnits.class, MicrogramsPerCentimetreSquaredUnit.class)),
			this));
		mColumns.add(new BatchColumn(resources.getString(R.string.q4_bottom_right),
			resources.getString(R.string.q4_bottom_right),
			new SurfaceCleanlinessUnits(UnitManager.getInstance().createUnitForBatch(SurfaceCleanlinessUnits.class, MicrogramsPerCentimetreSquaredUnit.class)),
			this));

		mDefaultVisibleColumns = new String[] { "CLEANLINESS" };
		// These ids are listed in the same order as the columns added above, and this class finds
		// the quadrant columns through indexOfDataColumn with these exact strings, so renaming one
		// breaks those lookups.
		mDefaultDataColumns = new DataColumnInfo[] {
			new DataColumnInfo("CLEANLINESS"),
			new DataColumnInfo("QUADRANT1"),
			new DataColumnInfo("QUADRANT2"),
			new DataColumnInfo("QUADRANT3"),
			new DataColumnInfo("QUADRANT4")
		};

		setHasOffset(true);
	}

	@Override
	public int[] getVisibleColumnIndexes(ColumnIndexTypes which)
	{
		int[] indexes = super.getVisibleColumnIndexes(which);

		// The quadrant columns are left out of the misc columns
		if (which == ColumnIndexTypes.Misc)
		{
			List<Integer> miscs = new ArrayList<Integer>();
			// For example, if the base returns {0, 2, 5} and the quadrants sit at 1 to 4, the
			// result is {0, 5}, keeping the original order.
			List<Integer> quadrants = new ArrayList<Integer>(
				Arrays.asList(indexOfDataColumn("QUADRANT1"), indexOfDataColumn("QUADRANT2"),
					indexOfDataColumn("QUADRANT3"), indexOfDataColumn("QUADRANT4")));

			for(int i = 0;i < indexes.length;i++)
			{
				if (!quadrants.contains(indexes[i]))
				{
					miscs.add(indexes[i]);
				}
			}

			// The filtered list is copied into a primitive array because the method must return
			// int[].
			int [] miscIndexes = new int[miscs.size()];
			for (int i = 0; i < miscIndexes.length; i++)
			{
				miscIndexes[i] = miscs.get(i);
			}

			return miscIndexes;
		}

		// Every index type other than Misc gets the base result unchanged.
		return indexes;
	}

	@Override
	public int getBlobType()
	{
		return NativeReadings.BLOB_SURFACECLEANLINESS;
	}

	@Override
	public NativeReading allocateReading()
	{
		// The reading is sized by getColumnCount so it has a slot for each column.
		return new NativeSurfaceCleanlinessReading(getColumnCount(), this);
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

	// Enabling/disabling and setting limits on the first column also changes those of the 4 quadrants
	@Override
	public void setLimitEnabled(int column, BatchLimitTypes which, boolean enabled)
	{
		// The given column is always updated first, and the early return below stops the copy for
		// any other column, so setting a quadrant directly changes only that quadrant.
		super.setLimitEnabled(column, which, enabled);

		if (column != indexOfDataColumn("CLEANLINESS"))
		{
			return;
		}

		super.setLimitEnabled(indexOfDataColumn("QUADRANT1"), which, enabled);
		super.setLimitEnabled(indexOfDataColumn("QUADRANT2"), which, enabled);
		super.setLimitEnabled(indexOfDataColumn("QUADRANT3"), which, enabled);
		super.setLimitEnabled(indexOfDataColumn("QUADRANT4"), which, enabled);
	}

	@Override
	public void setLimitValue(int column, BatchLimitTypes which, double value)
	{
		// After a call on the cleanliness column, all five columns hold the same limit value for
		// that limit type.
		super.setLimitValue(column, which, value);

		if (column != indexOfDataColumn("CLEANLINESS"))
		{
			return;
		}

		super.setLimitValue(indexOfDataColumn("QUADRANT1"), which, value);
		super.setLimitValue(indexOfDataColumn("QUADRANT2"), which, value);
		super.setLimitValue(indexOfDataColumn("QUADRANT3"), which, value);
		super.setLimitValue(indexOfDataColumn("QUADRANT4"), which, value);
	}

	@Override
	public boolean hasReadingInfoPopup(int reading)
	{
		// A new reading is allocated on every call and filled by getReading; an index of -1 skips
		// the lookup and gives false.
		NativeSurfaceCleanlinessReading sc_reading = (NativeSurfaceCleanlinessReading)allocateReading();

		if (reading != -1)
		{
			getReading(reading, sc_reading);
			if (sc_reading.isIsExtendedReading())
			{
				return true;
			}
		}

		return false;
	}

	@Override
	 public boolean getUseDisplayValueForStats()
	{
		return true;
	}

	@Override
	public String getReadingInfoPopupTitle()
	{
		Resources resources = ElcoMasterSDK.getContext().getResources();
		return resources.getString(R.string.reading_details);
	}

	public double getScalingLimit()
	{
		// The limit stays 0.0 when the header decodes to no bytes or when decoding throws
		// IOException.
		double limit = 0.0;
		try
		{
			byte[] limitdata = Base64.decode(getHeaderItem(HEADER_SCALING_LIMIT));
			if (limitdata.length > 0)
			{
				limit = MiscUtil.byteArrayToDouble(limitdata);
			}
		}
		catch(IOException ioe)
		{
			// eat it
		}

		return limit;
	}
	
	public void setScalingLimit(double limit)
	{
		// The double is turned into bytes and then Base64 text, which is the reverse of the
		// decoding in getScalingLimit.
		setHeaderItem(HEADER_SCALING_LIMIT, Base64.encodeBytes(MiscUtil.doubleToByteArray(limit)));
	}	
	
	public boolean getScalingLimitEnabled()
	{
		String value = getHeaderItem(HEADER_SCALING_LIMIT_ENABLED);

		// Any value that does not equal HEADER_TRUE, ignoring case, reads as disabled.
		return (value.compareToIgnoreCase(HEADER_TRUE) == 0);
	}

	public void setScalingLimitEnabled(boolean enabled)
	{
		setHeaderItem(HEADER_SCALING_LIMIT_ENABLED, Boolean.toString(enabled));
	}	

	public int getIntFromString(String intValue, int defaultValue)
	{
		// For example, "12" gives 12, while "abc" or null makes Integer.parseInt throw
		// NumberFormatException, and defaultValue is returned instead.
		int value = defaultValue;
		try
		{
			value = Integer.parseInt(intValue);
		}
		catch(NumberFormatException nfe)
		{
			// eat it.
		}

		return value;
	}

	public SurfaceCleanlinessMode getSurfaceCleanlinessMode()
	{
		// A missing or unparsable mode header is read as 0 before fromInteger is applied.
		return SurfaceCleanlinessMode.fromInteger(getIntFromString(getHeaderItem(CLEANLINESS_MODE), 0));
	}

	public void setSurfaceCleanlinessMode(SurfaceCleanlinessMode mode)
	{
		// The mode is stored as the decimal text of toInteger, which getSurfaceCleanlinessMode
		// parses back.
		setHeaderItem(CLEANLINESS_MODE, Integer.toString(SurfaceCleanlinessMode.toInteger(mode)));
	}

	public SurfaceCleanlinessProfileCorrection getSurfaceCleanlinessProfileCorrection()
	{
		// A missing or unparsable correction header is read as 0, and setSurfaceProfileCorrection
		// writes the value in the same decimal form.
		return SurfaceCleanlinessProfileCorrection.fromInteger(getIntFromString(getHeaderItem(PROFILE_CORRECTION), 0));
	}

	public void setSurfaceProfileCorrection(SurfaceCleanlinessProfileCorrection profileCorrection)
	{
		setHeaderItem(PROFILE_CORRECTION, Integer.toString(SurfaceCleanlinessProfileCorrection.toInteger(profileCorrection)));
	}	
}
