/*
 * Defines the climate batch type: eight columns for relative humidity, surface, air, dewpoint,
 * delta, dry bulb and wet bulb temperatures, and specific humidity, each created with its default
 * unit through UnitManager. Every column is visible by default, and the data column keys follow
 * the same order as the columns. Collection is switched off and the EIV statistic is hidden, while
 * every other statistic choice is left to the Batch superclass.
 */
package com.lanrelin.sdklib.data.batch;

import android.content.res.Resources;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadings;
import com.lanrelin.sdklib.data.NativeReadingsException;
import com.lanrelin.sdklib.data.units.CelsiusUnit;
import com.lanrelin.sdklib.data.units.GrammsPerKilogramUnit;
import com.lanrelin.sdklib.data.units.RHUnit;
import com.lanrelin.sdklib.data.units.RHUnits;
import com.lanrelin.sdklib.data.units.RelativeTemperatureUnits;
import com.lanrelin.sdklib.data.units.SHUnits;
import com.lanrelin.sdklib.data.units.TemperatureUnits;
import com.lanrelin.sdklib.data.units.UnitManager;

public class ClimateBatch extends Batch
{
    /**
     * Builds the columns in a fixed order, RH, Ts, Ta, Td, Delta T, Tdb, Twb, Sh, so column index
     * i lines up with key i in both default arrays; for example, index 4 is TDELTA. Display names
     * come from the resources of ElcoMasterSDK's context, so that context must be available before
     * a batch is constructed. Delta T alone wraps the class returned by
     * RelativeTemperatureUnits.getRelativeClass for the Celsius default, rather than a plain
     * TemperatureUnits like the other four temperature columns.
     */
    public ClimateBatch() throws NativeReadingsException
    {
        // The count of 8 matches the eight columns and the eight data column keys set below; if a
        // column is added, this count and both arrays need the same change to stay matched.
        super(8, NativeReadings.BLOB_NONE);

        // Init the columns
        Resources res = ElcoMasterSDK.getContext().getResources();
        
        // RH
        mColumns.add(new BatchColumn(res.getString(R.string.rh), res.getString(R.string.relative_humidity), 
                new RHUnits(UnitManager.getInstance().createUnitForBatch(RHUnits.class, RHUnit.class)),
                this));
        // Ts
        mColumns.add(new BatchColumn(res.getString(R.string.ts), res.getString(R.string.surface_temperature), 
                new TemperatureUnits(UnitManager.getInstance().createUnitForBatch(TemperatureUnits.class, CelsiusUnit.class)),
                this));
        // Ta
        mColumns.add(new BatchColumn(res.getString(R.string.ta), res.getString(R.string.air_temperature), 
                new TemperatureUnits(UnitManager.getInstance().createUnitForBatch(TemperatureUnits.class, CelsiusUnit.class)),
                this));
        // Td
        mColumns.add(new BatchColumn(res.getString(R.string.td), res.getString(R.string.dewpoint), 
                new TemperatureUnits(UnitManager.getInstance().createUnitForBatch(TemperatureUnits.class, CelsiusUnit.class)),
                this));
        // Delta T
        mColumns.add(new BatchColumn(res.getString(R.string.t_), res.getString(R.string.delta_temperature), 
                new RelativeTemperatureUnits(RelativeTemperatureUnits.getRelativeClass(UnitManager.getInstance().createUnitForBatch(TemperatureUnits.class, CelsiusUnit.class))),
                this));
        // Tdb
        mColumns.add(new BatchColumn(res.getString(R.string.tdb), res.getString(R.string.dry_bulb_temperature), 
                new TemperatureUnits(UnitManager.getInstance().createUnitForBatch(TemperatureUnits.class, CelsiusUnit.class)),
                this));
        // Twb
        mColumns.add(new BatchColumn(res.getString(R.string.twb), res.getString(R.string.web_bulb_temperature), 
                new TemperatureUnits(UnitManager.getInstance().createUnitForBatch(TemperatureUnits.class, CelsiusUnit.class)),
                this));
        // Sh
        mColumns.add(new BatchColumn(res.getString(R.string.sh), res.getString(R.string.specific_humidity), 
                new SHUnits(UnitManager.getInstance().createUnitForBatch(SHUnits.class, GrammsPerKilogramUnit.class)),
                this));
        

        // Init the visible columns
        mDefaultVisibleColumns = new String[]{
                "RH",
                "TS",
                "TA",
                "TD",
                "TDELTA",
                "TDB",
                "TWB",
                "SH",
        };
        
        // Init the data columns
        mDefaultDataColumns = new DataColumnInfo[]{
                new DataColumnInfo("RH"),
                new DataColumnInfo("TS"),
                new DataColumnInfo("TA"),
                new DataColumnInfo("TD"),
                new DataColumnInfo("TDELTA"),
                new DataColumnInfo("TDB"),
                new DataColumnInfo("TWB"),
                new DataColumnInfo("SH"),
        };
    }
    
    @Override
    public boolean supportsCollect()
    {
        return false;
    }
    
    @Override
    public boolean showStatistic(StatisticFormat.StatisticTypes statisticType)
    {
        // EIV is hidden for climate data, and any other statistic type falls through to the
        // superclass, so the base decision still applies to the rest.
        if (statisticType == StatisticFormat.StatisticTypes.EIV)
        {
            return false;
        }
        return super.showStatistic(statisticType);
    }
}
