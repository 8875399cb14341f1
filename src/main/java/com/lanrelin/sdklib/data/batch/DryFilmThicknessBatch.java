/*
 * Defines the dry film thickness batch with three columns, thickness plus its min and max, all in
 * ThicknessUnits defaulting to microns; only THICKNESS is visible by default. The min/max lookups
 * tie the thickness column to the other two columns. The limit setters copy one limit onto every
 * column's header, Base64-encoded, so all three columns share identical limits. Statistics display
 * choices are stored under a preference key of their own.
 */
package com.lanrelin.sdklib.data.batch;

import android.content.res.Resources;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadingsException;
import com.lanrelin.sdklib.data.units.MicronUnit;
import com.lanrelin.sdklib.data.units.ThicknessUnits;
import com.lanrelin.sdklib.data.units.UnitManager;
import com.lanrelin.sdklib.misc.Base64;
import com.lanrelin.sdklib.misc.MiscUtil;

public class DryFilmThicknessBatch extends DryFilmThicknessCommonBatch
{
    public DryFilmThicknessBatch() throws NativeReadingsException
    {
        // Passes the column count of 3 up through DryFilmThicknessCommonBatch to
        // SingleColumnBatch; it matches the three columns and data keys added below.
        super(3);
        
        // Init the columns
        Resources res = ElcoMasterSDK.getContext().getResources();
        
        // Thickness
        mColumns.add(new BatchColumn(res.getString(R.string.thickness), res.getString(R.string.thickness), 
                new ThicknessUnits(UnitManager.getInstance().createUnitForBatch(ThicknessUnits.class, MicronUnit.class)),
                this));
        // Min
        mColumns.add(new BatchColumn(res.getString(R.string.min), res.getString(R.string.min), 
                new ThicknessUnits(UnitManager.getInstance().createUnitForBatch(ThicknessUnits.class, MicronUnit.class)),
                this));
        // Max
        mColumns.add(new BatchColumn(res.getString(R.string.max), res.getString(R.string.max), 
                new ThicknessUnits(UnitManager.getInstance().createUnitForBatch(ThicknessUnits.class, MicronUnit.class)),
                this));
        
        // Init the visible columns
        mDefaultVisibleColumns = new String[]{
                "THICKNESS",
        };
        
        // Init the data columns 
        mDefaultDataColumns = new DataColumnInfo[]{
                new DataColumnInfo("THICKNESS"),
                new DataColumnInfo("MIN"),
                new DataColumnInfo("MAX"),
        };
    }

    @Override
    public int getMinColumnForColumn(int column)
    {
        // Only the thickness column has a min column: getMinColumnForColumn(0) returns 1, the Min
        // column, while 1, 2 or any other index returns -1.
        switch (column)
        {
            case 0:
                // Thickness
                return 1;

            case 1:
                // Min
                return -1;

            case 2:
                // Max
                return -1;

            default:
                return -1;
        }
    }

    @Override
    public int getMaxColumnForColumn(int column)
    {
        // Mirrors the min lookup: column 0 maps to 2, the Max column, and every other index yields
        // -1.
        switch (column)
        {
            case 0:
                // Thickness
                return 2;

            case 1:
                // Min
                return -1;

            case 2:
                // Max
                return -1;

            default:
                return -1;
        }
    }

    @Override
    public boolean hasMeanPlot()
    {
        return true;
    }

    /**
     * The column argument is ignored. Enabling a limit on any column writes the same flag, a
     * single byte from booleanToByte encoded as Base64, under the limit type's enabled header key
     * on each of the three columns.
     */
    @Override
    public void setLimitEnabled(int column, BatchLimitTypes limitType, boolean limitEnabled)
    {
        // Loop through the columns
        for (int i = 0; i < getColumnCount(); i++)
        {
            // Set the same limit on each column
            setColumnHeaderItem(i, getLimitEnabledColumnHeader(limitType), Base64.encodeBytes(new byte[]{MiscUtil.booleanToByte(limitEnabled)}));                       
        }
    }

    /**
     * Like setLimitEnabled, this writes the double's byte array, Base64-encoded, to every column
     * regardless of the column argument.
     */
    @Override
    public void setLimitValue(int column, BatchLimitTypes limitType, double limitValue)
    {
        // Loop through the columns
        for (int i = 0; i < getColumnCount(); i++)
        {
            // Set the same limit on each column
            setColumnHeaderItem(i, getLimitValueColumnHeader(limitType), Base64.encodeBytes(MiscUtil.doubleToByteArray(limitValue)));                       
        }
    }

    @Override
    public String getDisplayStatisticsPrefKey()
    {
        return "DryFilmThicknessBatchStatistics";
    }
}
