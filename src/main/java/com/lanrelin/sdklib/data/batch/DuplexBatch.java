/*
 * Defines the duplex batch, which records coating and zinc thickness side by side with a min and a
 * max column for each. That gives six ThicknessUnits columns defaulting to microns, of which
 * coating and zinc are visible by default. Two calibration records, one per side, live in the
 * batch header as serialized CalibrationInfo strings: getCalibrationInfo deserializes the stored
 * text and setCalibrationInfo replaces it. Collection is switched off for this batch type.
 */
package com.lanrelin.sdklib.data.batch;

import android.content.res.Resources;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;
import com.lanrelin.sdklib.data.NativeReadingsException;
import com.lanrelin.sdklib.data.Serialize;
import com.lanrelin.sdklib.data.units.MicronUnit;
import com.lanrelin.sdklib.data.units.ThicknessUnits;
import com.lanrelin.sdklib.data.units.UnitManager;

public class DuplexBatch extends Batch
{
    /**
     * Header keys for the serialized CalibrationInfo of side 0 and side 1; getCalibrationInfo and
     * setCalibrationInfo choose between them by side index.
     */
    public static String HEADER_CALIBRATION_INFO_0 = "CALIBRATION_INFO_0";
    public static String HEADER_CALIBRATION_INFO_1 = "CALIBRATION_INFO_1";

    public DuplexBatch() throws NativeReadingsException
    {
        // The count of 6 matches the six columns, ordered coating, zinc, coating min, coating max,
        // zinc min, zinc max, and the six data keys in that same order.
        super(6, NativeReadings.BLOB_NONE);
        
        // Init the columns
        Resources res = ElcoMasterSDK.getContext().getResources();

        // Coating
        mColumns.add(new BatchColumn(res.getString(R.string.coating), res.getString(R.string.coating),
                new ThicknessUnits(UnitManager.getInstance().createUnitForBatch(ThicknessUnits.class, MicronUnit.class)),
                this));
        // Zinc
        mColumns.add(new BatchColumn(res.getString(R.string.zinc), res.getString(R.string.zinc),
                new ThicknessUnits(UnitManager.getInstance().createUnitForBatch(ThicknessUnits.class, MicronUnit.class)), 
                this));
        // Coating min
        mColumns.add(new BatchColumn(res.getString(R.string.coating_min), res.getString(R.string.coating_min),
                new ThicknessUnits(UnitManager.getInstance().createUnitForBatch(ThicknessUnits.class, MicronUnit.class)), 
                this));
        // Coating max
        mColumns.add(new BatchColumn(res.getString(R.string.coating_max), res.getString(R.string.coating_max),
                new ThicknessUnits(UnitManager.getInstance().createUnitForBatch(ThicknessUnits.class, MicronUnit.class)), 
                this));
        // Zinc min
        mColumns.add(new BatchColumn(res.getString(R.string.zinc_min), res.getString(R.string.zinc_min),
                new ThicknessUnits(UnitManager.getInstance().createUnitForBatch(ThicknessUnits.class, MicronUnit.class)), 
                this));
        // Zinc max
        mColumns.add(new BatchColumn(res.getString(R.string.zinc_max), res.getString(R.string.zinc_max),
                new ThicknessUnits(UnitManager.getInstance().createUnitForBatch(ThicknessUnits.class, MicronUnit.class)), 
                this));

        // Init the visible columns
        mDefaultVisibleColumns = new String[]{
                "COATING_THICKNESS", 
                "ZINC_THICKNESS", 
        };

        // Init the data columns 
        mDefaultDataColumns = new DataColumnInfo[]{
                new DataColumnInfo("COATING_THICKNESS"), 
                new DataColumnInfo("ZINC_THICKNESS"),
                new DataColumnInfo("COATING_MIN"),
                new DataColumnInfo("COATING_MAX"), 
                new DataColumnInfo("ZINC_MIN"),
                new DataColumnInfo("ZINC_MAX"),
        };
    }

    /**
     * Reads the header item for side 0 or side 1, passing a freshly serialized default
     * CalibrationInfo as the second argument of getHeaderItem, and deserializes whatever string
     * comes back. Any other side, such as 2 or -1, throws RuntimeException.
     */
    public CalibrationInfo getCalibrationInfo(int side)
    {
        String serializedInfo;
        switch (side)
        {
            case 0:
                serializedInfo = getHeaderItem(HEADER_CALIBRATION_INFO_0, Serialize.serialize(new CalibrationInfo()));
                return Serialize.deserialize(serializedInfo, CalibrationInfo.class);

            case 1:
                serializedInfo = getHeaderItem(HEADER_CALIBRATION_INFO_1, Serialize.serialize(new CalibrationInfo()));
                return Serialize.deserialize(serializedInfo, CalibrationInfo.class);

            default:
                throw new RuntimeException("Invalid calibration side");
        }
    }

    /**
     * Serializes calInfo and stores it under the side's header key, overwriting the previous text
     * for that side. Sides other than 0 and 1 throw RuntimeException before anything is written.
     */
    public void setCalibrationInfo(int side, CalibrationInfo calInfo)
    {
        switch (side)
        {
            case 0:
                setHeaderItem(HEADER_CALIBRATION_INFO_0, Serialize.serialize(calInfo));
                break;

            case 1:
                setHeaderItem(HEADER_CALIBRATION_INFO_1, Serialize.serialize(calInfo));
                break;

            default:
                throw new RuntimeException("Invalid calibration side");
        }
    }

    @Override
    public boolean supportsCollect()
    {
        return false;
    }
}
