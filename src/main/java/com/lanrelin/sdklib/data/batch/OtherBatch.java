package com.lanrelin.sdklib.data.batch;

import com.lanrelin.sdklib.data.NativeReadings;
import com.lanrelin.sdklib.data.NativeReadingsException;
import com.lanrelin.sdklib.data.units.OtherUnit;
import com.lanrelin.sdklib.data.units.OtherUnits;
import com.lanrelin.sdklib.data.units.UnitManager;

/**
 * Generic single-column batch. The column name comes from the batch type header, and the unit name
 * and resolution come from other header items.
 */
public class OtherBatch extends Batch
{
    public static String HEADER_OTHER_UNIT_NAME = "OTHER_UNIT_NAME";
    public static String HEADER_OTHER_BATCH_TYPE = "OTHER_BATCH_TYPE";
    public static String HEADER_OTHER_RESOLUTION = "OTHER_RESOLUTION";
    
    /**
     * The "Other" names passed here are not used for display, because OtherBatchColumn returns the
     * batch type instead.
     */
    public OtherBatch() throws NativeReadingsException
    {
        super(1, NativeReadings.BLOB_NONE);

        // Setup the column info
        // The column takes its names and unit details from the batch header when they are read
        // Other
        mColumns.add(new OtherBatchColumn("Other", "Other",
                new OtherUnits(UnitManager.getInstance().createUnitForBatch(OtherUnits.class, OtherUnit.class)),
                this));
        
        // Init the visible columns
        mDefaultVisibleColumns = new String[]{
                "THICKNESS",
        };
        
        mDefaultDataColumns = new DataColumnInfo[]{
                new DataColumnInfo("THICKNESS"),
        };
    }
    
    @Override
    public boolean showStatistic(StatisticFormat.StatisticTypes statisticType)
    {
        // EIV is never shown for this batch type. Other statistic types fall through to Batch.
        if (statisticType == StatisticFormat.StatisticTypes.EIV)
        {
            return false;
        }
        return super.showStatistic(statisticType);
    }
    
    /**
     * Get the batch type
     * @return the type of the batch
     */
    public String getBatchType()
    {
        return getHeaderItem(HEADER_OTHER_BATCH_TYPE);
    }

    /**
     * Set the batch type
     * @param batchType the type of the batch
     */
    public void setBatchType(String batchType)
    {
        setHeaderItem(HEADER_OTHER_BATCH_TYPE, batchType);
    }

    /**
     * Gets the unit name as it should be during display etc
     * @return the unit name
     */
    public String getUnitName()
    {
        return getHeaderItem(HEADER_OTHER_UNIT_NAME);
    }

    /**
     * Sets the unit name as it should be during display etc
     * @param unitName the unit name
     */
    public void setUnitName(String unitName)
    {
        setHeaderItem(HEADER_OTHER_UNIT_NAME, unitName);
    }
    
    /**
     * Gets the resolution of the batch units
     * @return the unit resolution
     */
    public int getUnitResolution()
    {
        // Throws NumberFormatException unless the stored header text is a decimal integer.
        // OtherBatchColumn.getUnits calls this every time.
        return Integer.parseInt(getHeaderItem(HEADER_OTHER_RESOLUTION));
    }
    
    /**
     * Sets the resolution of the batch units
     * @param unitResolution the unit resolution
     */
    public void setUnitResolution(int unitResolution)
    {
        // Stored as decimal text, for example 2 becomes "2", so that getUnitResolution can parse
        // it back.
        setHeaderItem(HEADER_OTHER_RESOLUTION, Integer.toString(unitResolution));
    }

}
