package com.lanrelin.sdklib.data.batch;

import com.lanrelin.sdklib.data.units.BaseUnits;
import com.lanrelin.sdklib.data.units.OtherUnit;
import com.lanrelin.sdklib.data.units.OtherUnits;

/**
 * Column whose names and display unit follow the owning OtherBatch's header. It must be
 * constructed with an OtherBatch, or the casts below throw.
 */
public class OtherBatchColumn extends BatchColumn
{
    public OtherBatchColumn(String longName, String shortName, BaseUnits units, Batch fromBatch)
    {
        super(longName, shortName, units, fromBatch);
    }
    
    @Override
    public String getLongName()
    {
        // Long and short names are identical, both being the batch type.
        synchronized (mLock)
        {
            // The name is the same as the batch type
            return ((OtherBatch)mBatch).getBatchType();
        }
    }
    
    @Override
    public String getShortName()
    {
        synchronized (mLock)
        {
            // The name is the same as the batch type
            return ((OtherBatch)mBatch).getBatchType();
        }
    }
    
    /**
     * The shared display unit is rewritten from the batch header on every call, so header changes
     * show up without rebuilding the column. If the resolution header is missing or not numeric,
     * this call fails.
     */
    @Override
    public BaseUnits getUnits()
    {
        // Get the units
        OtherUnits retVal = (OtherUnits)super.getUnits();
        
        // Get the display unit
        OtherUnit displayUnit = (OtherUnit)retVal.getDisplayUnit();
        
        // Set the name and resolution of the unit from the batch
        displayUnit.setLongName(((OtherBatch)mBatch).getUnitName());
        // The unit has no separate short form, so the short name repeats the long name.
        displayUnit.setShortName(((OtherBatch)mBatch).getUnitName());
        displayUnit.setDefaultResolution(((OtherBatch)mBatch).getUnitResolution());
        
        return retVal;
    }
    
    @Override
    public Class<? extends BaseUnits> getUnitType()
    {
        // Reports the runtime class of the held units object.
        synchronized (mLock)
        {
            return mUnits.getClass();
        }
    }
}
