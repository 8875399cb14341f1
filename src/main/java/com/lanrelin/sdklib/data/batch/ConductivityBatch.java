/*
 * Defines a one-column conductivity batch whose default unit is
 * MicrogramsPerCentimetreSquaredUnit, with the single CONDUCTIVITY column visible by default. It
 * turns on the display-value flag for statistics and hides EIV, leaving all other statistics to
 * the Batch superclass.
 */
package com.lanrelin.sdklib.data.batch;

import android.content.res.Resources;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;
import com.lanrelin.sdklib.data.NativeReadingsException;
import com.lanrelin.sdklib.data.units.ConductivityUnits;
import com.lanrelin.sdklib.data.units.MicrogramsPerCentimetreSquaredUnit;
import com.lanrelin.sdklib.data.units.UnitManager;

public class ConductivityBatch extends Batch
{
    public ConductivityBatch() throws NativeReadingsException
    {
        super(1, NativeReadings.BLOB_NONE);
        
        // Init the column
        Resources res = ElcoMasterSDK.getContext().getResources();

        // The same resource string serves as both the long and the short name.
        mColumns.add(new BatchColumn(res.getString(R.string.conductivity), res.getString(R.string.conductivity), 
                new ConductivityUnits(UnitManager.getInstance().createUnitForBatch(ConductivityUnits.class, MicrogramsPerCentimetreSquaredUnit.class)),
                this));

        // Init the visible columns
        mDefaultVisibleColumns = new String[]{
                "CONDUCTIVITY",
        };
        
        mDefaultDataColumns = new DataColumnInfo[]{
                new DataColumnInfo("CONDUCTIVITY"),
        };
    }
    
    /**
     * Returns true on every call, so the flag is fixed for the whole batch type rather than set
     * per column.
     */
    @Override
    public boolean getUseDisplayValueForStats()
    {
        return true;
    }

    @Override
    public boolean showStatistic(StatisticFormat.StatisticTypes statisticType)
    {
        // Applies the same EIV exclusion as the climate batch.
        if (statisticType == StatisticFormat.StatisticTypes.EIV)
        {
            return false;
        }
        return super.showStatistic(statisticType);
    }
}
