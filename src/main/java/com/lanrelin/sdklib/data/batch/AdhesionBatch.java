/*
 * Models an adhesion batch: a single-column Batch whose readings are adhesion blobs, with the test
 * setup stored as string header items. Dolly size, layers, skirt type and cutter are saved as
 * decimal codes and read back through enums that fall back to a default for unknown codes. Hold
 * time and target rate are saved as Base64 text of a double's bytes. getPullToTarget combines the
 * pull-to-max flag, the low limit on column 0 and the dolly's maximum pressure. The getters that
 * return names or labels read strings through the ElcoMasterSDK context, so it must be set before
 * they are called.
 */
package com.lanrelin.sdklib.data.batch;

import android.content.res.Resources;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeAdhesionReading;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.NativeReadings;
import com.lanrelin.sdklib.data.NativeReadingsException;
import com.lanrelin.sdklib.data.units.AdhesionUnits;
import com.lanrelin.sdklib.data.units.MPAUnit;
import com.lanrelin.sdklib.data.units.UnitManager;
import com.lanrelin.sdklib.misc.Base64;
import com.lanrelin.sdklib.misc.MiscUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class AdhesionBatch extends Batch {
	
	/**
	 * Header keys under which the batch-specific setup values are written by setHeaderItem and
	 * read back by getHeaderItem.
	 */
	public static String HEADER_DOLLY_SIZE = "DOLLY_SIZE";
	public static String HEADER_PULL_TO_MAX = "PULL_TO_MAX";
	public static String HEADER_LAYERS = "LAYERS";
	public static String HEADER_SKIRT_TYPE = "SKIRT_TYPE";
	public static String HEADER_CUTTER = "CUTTER";
	public static String HEADER_HOLD_TIME = "HOLD_TIME";
	public static String HEADER_TARGET_RATE = "TARGET_RATE";
	
	/**
	 * Each row's first value is the stored code. Max pressure, max rate and factor fall with the
	 * square of diameter: 20mm holds a quarter of the 10mm values (100 to 25, 5.6 to 1.4, 4 to 1).
	 */
	public enum DollySize {
		
		// Value, Diameter, Name, Max Pressure, Min Pressure, Max Rate, Min Rate, Step Rate, Offset, Factor 
		Size10mm(0, 10, "10mm", 100, 8, 5.6, 0.4, 0.4, 7, 4),
		Size14Point2mm(1, 14.2, "14.2mm", 50, 4, 2.8, 0.2, 0.2, 3.5, 2),
		Size20mm(2, 20, "20mm", 25, 2, 1.4, 0.1, 0.1, 1.75, 1),
		Size50mm(3, 50, "50mm", 4, 0.3, 0.22, 0.02, 0.02, 0.28, 0.16),
		;
		
		private final int mValue;
		private final double mDiameter;
		private final String mName;
		private final double mMaxPressure;
		private final double mMinPressure;
		private final double mMaxRate;
		private final double mMinRate;
		private final double mStepRate;
		private final double mOffset;
		private final double mFactor;
		
		/**
		 * Filled once in the static block from each constant's code, so fromInt is a single map
		 * lookup.
		 */
		private static final Map<Integer, DollySize> intToTypeMap = new HashMap<Integer, DollySize>();
		
		static {
			for (DollySize type: DollySize.values()) {
				intToTypeMap.put(type.mValue, type);
			}
		}
		
		/**
		 * The maxPull and minPull parameters fill mMaxPressure and mMinPressure, so the argument
		 * order must match the column comment above the constants.
		 */
		private DollySize(
			int value, 
			double diameter,
			String name,
			double maxPull,
			double minPull,
			double maxRate,
			double minRate,
			double stepRate,
			double offset,
			double factor) {
				mValue = value;
				mDiameter = diameter;
				mName = name;
				mMaxPressure = maxPull;
				mMinPressure = minPull;
				mMaxRate = maxRate;
				mMinRate = minRate;
				mStepRate = stepRate;
				mOffset = offset;
				mFactor = factor;
		}
		
		/**
		 * The byte is widened with sign extension, so 0xFF looks up -1. Any code without a
		 * constant, such as 7, returns Size10mm rather than null.
		 */
		public static DollySize fromInt(byte value) {
			DollySize ret = intToTypeMap.get((int)value);
			return (ret != null) ? ret : Size10mm;
		}

		/**
		 * The narrowing cast is lossless because every code here is between 0 and 3.
		 */
		public byte getValue() {
			return (byte)mValue;
		}
		
		public double getDiameter() {
			return mDiameter;
		}
		
		public String getName() {
			return mName;
		}
		
		public double getMaxPressure() {
			return mMaxPressure;
		}

		public double getMinPressure() {
			return mMinPressure;
		}
		
		public double getMaxRate() {
			return mMaxRate;
		}
		
		public double getMinRate() {
			return mMinRate;
		}
		
		public double getStepRate() {
			return mStepRate;
		}
		
		public double getOffset() {
			return mOffset;
		}
		
		public double getFactor() {
			return mFactor;
		}

	};
	
	/**
	 * Codes are shifted by one: code 0 is Off and code 1 is Zero, so code 3 means Two. Unknown
	 * codes resolve to Off.
	 */
	public enum Layers {

		Off(0, R.string.off),
		Zero(1, R.string._0),
		One(2, R.string._1),
		Two(3, R.string._2),
		Three(4, R.string._3),
		Four(5, R.string._4),
		Five(6, R.string._5);
		
		private final int mValue;
		private final int mNameId;
		private static final Map<Integer, Layers> intToTypeMap = new HashMap<Integer, Layers>();
		
		static {
			for (Layers type : Layers.values()) {
				intToTypeMap.put(type.mValue, type);
			}
		}
		
		private Layers(int value, int nameId) {
			mValue = value;
			mNameId = nameId;
		}
		
		public static Layers fromInt(byte value) {
			Layers ret = intToTypeMap.get((int)value);
			return (ret != null) ? ret : Off;
		}

		public byte getValue() {
			return (byte)mValue;
		}
		
		/**
		 * Looked up on every call, so the text follows the current resources, such as the locale.
		 */
		public String getName() {
			Resources resources = ElcoMasterSDK.getContext().getResources();
			return resources.getString(mNameId);
		}
	};
	
	/**
	 * Unknown codes resolve to Thin14Point2mm.
	 */
	public enum SkirtType {

		Thin14Point2mm(0, R.string.thin_14_2mm),
		Thin20mm(1, R.string.thin_20mm),
		Standard20mm(2, R.string.standard_20mm),
		Standard50mm(3, R.string.standard_50mm);
		
		private final int mValue;
		private final int mNameId;
		private static final Map<Integer, SkirtType> intToTypeMap = new HashMap<Integer, SkirtType>();
		
		static {
			for (SkirtType type : SkirtType.values()) {
				intToTypeMap.put(type.mValue, type);
			}
		}
		
		private SkirtType(int value, int nameId) {
			mValue = value;
			mNameId = nameId;
		}
		
		public static SkirtType fromInt(byte value) {
			SkirtType ret = intToTypeMap.get((int)value);
			return (ret != null) ? ret : Thin14Point2mm;
		}
		
		public byte getValue() {
			return (byte)mValue;
		}
		
		public String getName() {
			Resources resources = ElcoMasterSDK.getContext().getResources();
			return resources.getString(mNameId);
		}
	};
	
	/**
	 * Unknown codes resolve to None.
	 */
	public enum Cutter {

		None(0, R.string.none),
		Dolly(1, R.string.dolly),
		Knife(2, R.string.knife);
		
		private final int mValue;
		private final int mNameId;
		private static final Map<Integer, Cutter> intToTypeMap = new HashMap<Integer, Cutter>();
		
		static {
			for (Cutter type : Cutter.values()) {
				intToTypeMap.put(type.mValue, type);
			}
		}
		
		private Cutter(int value, int nameId) {
			mValue = value;
			mNameId = nameId;
		}
		
		public static Cutter fromInt(byte value) {
			Cutter ret = intToTypeMap.get((int)value);
			return (ret != null) ? ret : None;
		}
		
		public byte getValue() {
			return (byte)mValue;
		}
		
		public String getName() {
			Resources resources = ElcoMasterSDK.getContext().getResources();
			return resources.getString(mNameId);
		}
	};
	
	/**
	 * Adds the batch's only column. Methods that pass index 0 to getColumn, getLimitEnabled or
	 * getLimitValue rely on this adhesion column being first.
	 */
	public AdhesionBatch() throws NativeReadingsException {
		super(1, NativeReadings.BLOB_ADHESION);
		Resources resources = ElcoMasterSDK.getContext().getResources();
		mColumns.add(new BatchColumn(resources.getString(R.string.adhesion), 
				resources.getString(R.string.adhesion), 
				new AdhesionUnits(UnitManager.getInstance().
						createUnitForBatch(AdhesionUnits.class, MPAUnit.class)),
				this
			));
		mDefaultVisibleColumns = new String[] {"ADHESION"};
		mDefaultDataColumns = new DataColumnInfo[] {new DataColumnInfo("ADHESION")};
	}
	
	@Override
	public int getBlobType() {
		return NativeReadings.BLOB_ADHESION;
	}
	
	@Override
	public NativeReading allocateReading() {
		return new NativeAdhesionReading(getColumnCount(), this);
	}
		
	/**
	 * Hides EIV and the three limit-count statistics. Every other type is left to the base class.
	 */
	@Override
	public boolean showStatistic(StatisticFormat.StatisticTypes stat) {
		boolean ret = true;
		
		switch(stat) {
		case EIV:
			ret = false;
			break;
		case ABOVE_HIGH_LIMIT:
			ret = false;
			break;
		case ABOVE_EQUAL_NOMINAL_LIMIT:
			ret = false;
			break;
		case BELOW_NOMINAL_LIMIT:
			ret = false;
			break;
		default:
			ret = super.showStatistic(stat);
		}

		return ret;
	}
	
	/**
	 * Relabels only the low limit, using the same "limit" string that getPullToString shows when
	 * not pulling to maximum. Other limit types keep the base name.
	 */
	@Override
	public String getAlternativeLimitName(BatchLimitTypes type) {
		String ret = "";
		
		Resources resources = ElcoMasterSDK.getContext().getResources();
		switch (type) {
			case LOW_LIMIT: 
				ret = resources.getString(R.string.limit);
			break;
			default :
				ret = getLimitName(type);
			break;
		}
		
		return ret;
	}
		
	/**
	 * Packs the dolly code into four little-endian bytes; for example, Size20mm (code 2) becomes
	 * 02 00 00 00.
	 */
	@Override
	public byte[] getExtraBatchInfo() {
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(getDollySize().getValue());
		return buffer.array();
	}

	@Override
	public String[] getReadingInfos() {
		
		// Reading Info
		String[] items;
		Resources resources = ElcoMasterSDK.getContext().getResources();
		items = new String[] {
				resources.getString(R.string.reading_time),
				resources.getString(R.string.reading_location),
				resources.getString(R.string.attribute)
		};		
		return items;
	}
	
	@Override
	public String getReadingInfoPopupTitle() {
		Resources res = ElcoMasterSDK.getContext().getResources();
		return res.getString(R.string.pull_chart);
	}
	
	@Override
	public boolean getHasDateTime() {
		return true;
	}

	@Override
	public boolean getUseDisplayValueForStats() {
		return true;
	}
	
	@Override
	public String getReadingDateType() {
		return "BLOB";
	}

	@Override
	public boolean hasManualLiveReading() {
		return true;
	}

	@Override
	public int getDefaultReadingInfo() {
		return 2;
	}
	
	@Override
	public boolean hasReadingInfoPopup(int columnId) {
		return true;
	}

	// Batch specific methods
	
	public DollySize getDollySize() {
		// The header holds a decimal string. A missing entry gives "0", which is Size10mm. Text
		// that is not a number throws NumberFormatException, and values outside byte range are
		// truncated by the cast, so "258" becomes 2.
		byte dollySize = (byte)Integer.parseInt(getHeaderItem(HEADER_DOLLY_SIZE, "0"));
		return DollySize.fromInt(dollySize);
	}
	
	public void setDollySize(DollySize dolly) {
		setHeaderItem(HEADER_DOLLY_SIZE, Integer.toString(dolly.getValue()));
	}
	
	public boolean getPullToMax() {
		// Compares case-insensitively with HEADER_TRUE. setPullToMax writes Boolean.toString,
		// either "true" or "false".
		return getHeaderItem(HEADER_PULL_TO_MAX).compareToIgnoreCase(HEADER_TRUE) == 0;
	}
	
	public void setPullToMax(boolean value) {
		setHeaderItem(HEADER_PULL_TO_MAX, Boolean.toString(value));
	}
	
	public String getPullToString() {
		Resources resources = ElcoMasterSDK.getContext().getResources();
		String ret;
		
		if (getPullToMax()) {
			ret = resources.getString(R.string.maximum);
		} else {
			ret = resources.getString(R.string.limit);
		}
		
		return ret;
	}
	
	/**
	 * Returns an empty string when the low limit on column 0 is disabled. Otherwise the value is
	 * formatted with that column's units.
	 */
	public String getLimitString() {
		String ret = "";
		
		if (getLimitEnabled(0, BatchLimitTypes.LOW_LIMIT))
			ret = getColumn(0).getUnits().toDisplayString(getLimitValue(0, BatchLimitTypes.LOW_LIMIT));
		
		return ret;
	}
	
	/**
	 * Falls back to the dolly's maximum pressure when pulling to maximum or when no low limit is
	 * set. For example, a 20mm dolly with a low limit of 12 enabled and pull-to-max off gives 12.
	 * With that limit disabled it gives 25.
	 */
	public double getPullToTarget() {
		double ret = 0;
		if (getPullToMax() || !getLimitEnabled(0, BatchLimitTypes.LOW_LIMIT))
			ret = getDollySize().getMaxPressure();
		else 
			ret = getLimitValue(0, BatchLimitTypes.LOW_LIMIT);
		return ret;
	}
	
	public Layers getLayers() {
		byte layers = (byte)Integer.parseInt(getHeaderItem(HEADER_LAYERS, "0"));
		return Layers.fromInt(layers);
	}
	
	public void setLayers(Layers layers) {
		setHeaderItem(HEADER_LAYERS, Integer.toString(layers.getValue()));
	}
	
	public SkirtType getSkirtType() {
		byte skirtType = (byte)Integer.parseInt(getHeaderItem(HEADER_SKIRT_TYPE, "0"));
		return SkirtType.fromInt(skirtType);
	}
	
	public void setSkirtType(SkirtType skirtType) {
		setHeaderItem(HEADER_SKIRT_TYPE, Integer.toString(skirtType.getValue()));
	}
	
	public Cutter getCutter() {
		byte cutter = (byte)Integer.parseInt(getHeaderItem(HEADER_CUTTER, "0"));
		return Cutter.fromInt(cutter);
	}
	
	public void setCutter(Cutter cutter) {
		setHeaderItem(HEADER_CUTTER, Integer.toString(cutter.getValue()));
	}
	
	/**
	 * A Base64 decode failure returns 0 early. An empty decoded array also gives 0, so an unset
	 * hold time reads as zero.
	 */
	public double getHoldTime() {
		double ret = 0;
		byte[] value = null;
		try {
			value = Base64.decode(getHeaderItem(HEADER_HOLD_TIME));
		} catch (IOException e) {
			return ret;
		}
		if (value.length > 0) {
			ret = MiscUtil.byteArrayToDouble(value);
		}
		return ret;
	}
	
	public void setHoldTime(double holdTime) {
		// Stores the double's bytes from MiscUtil as Base64 text, the form that getHoldTime
		// decodes.
		setHeaderItem(HEADER_HOLD_TIME, Base64.encodeBytes(MiscUtil.doubleToByteArray(holdTime)));
	}
	
	public String getHoldTimeString() {
		String ret;
		double holdTime = getHoldTime();

		// Return zero as off
		if (Math.round(holdTime * 10) == 0) {
			ret = ElcoMasterSDK.getContext().getResources().getString(R.string.off);
		} else {
			ret = String.format("%.1f", holdTime);
		}		

		return ret;
	}
	
	/**
	 * Same encoding and fallbacks as getHoldTime: a decode failure or an empty value returns 0.
	 */
	public double getTargetRate() {
		double ret = 0;
		byte[] value = null;
		try {
			value = Base64.decode(getHeaderItem(HEADER_TARGET_RATE));
		} catch (IOException e) {
			return ret;
		}
		if (value.length > 0) {
			ret = MiscUtil.byteArrayToDouble(value);
		}
		return ret;
	}
	
	public void setTargetRate(double targetRate) {
		setHeaderItem(HEADER_TARGET_RATE, Base64.encodeBytes(MiscUtil.doubleToByteArray(targetRate)));
	}
	
	public String getTargetRateString() {
		String ret;
		double targetRate = getTargetRate();
		
		// Formats the rate with column 0's display units and adds "/s" to mark a per-second rate.
		ret = String.format("%s/s", getColumn(0).getUnits().toDisplayString(targetRate));

		return ret;
	}
}
