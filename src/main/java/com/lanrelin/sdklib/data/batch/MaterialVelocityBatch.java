/*
 * Defines the ultrasonic material velocity batch: velocity, min and max columns in
 * MaterialVelocityUnits defaulting to metres per second, all three visible by default. Limits
 * apply batch-wide by writing the same Base64-encoded header value onto every column, and the
 * min/max lookups map any column to indexes 1 and 2. Statistics display preferences use a key of
 * their own.
 */
package com.lanrelin.sdklib.data.batch;

import android.content.res.Resources;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadingsException;
import com.lanrelin.sdklib.data.units.MaterialVelocityUnits;
import com.lanrelin.sdklib.data.units.MetresPerSecondUnit;
import com.lanrelin.sdklib.data.units.UnitManager;
import com.lanrelin.sdklib.misc.Base64;
import com.lanrelin.sdklib.misc.MiscUtil;

public class MaterialVelocityBatch extends UltrasonicBatch
{
    public MaterialVelocityBatch() throws NativeReadingsException
    {
        // Passes 3 to UltrasonicBatch for the three columns below. The velocity column's data and
        // visibility key is THICKNESS, the same key MaterialThicknessBatch uses, followed by MIN
        // and MAX.
        super(3);
        
        // Init the columns
        Resources res = ElcoMasterSDK.getContext().getResources();
        
        // Velocity
        mColumns.add(new BatchColumn(res.getString(R.string.velocity), res.getString(R.string.velocity), 
                new MaterialVelocityUnits(UnitManager.getInstance().createUnitForBatch(MaterialVelocityUnits.class, MetresPerSecondUnit.class)),
                this));
        // Min
        mColumns.add(new BatchColumn(res.getString(R.string.min), res.getString(R.string.min), 
                new MaterialVelocityUnits(UnitManager.getInstance().createUnitForBatch(MaterialVelocityUnits.class, MetresPerSecondUnit.class)),
                this));
        // Max
        mColumns.add(new BatchColumn(res.getString(R.string.max), res.getString(R.string.max), 
                new MaterialVelocityUnits(UnitManager.getInstance().createUnitForBatch(MaterialVelocityUnits.class, MetresPerSecondUnit.class)),
                this));

        // Init the visible columns
        mDefaultVisibleColumns = new String[]{
                "THICKNESS",
                "MIN",
                "MAX",
        };

        // Init the data columns 
        mDefaultDataColumns = new DataColumnInfo[]{
                new DataColumnInfo("THICKNESS"),
                new DataColumnInfo("MIN"),
                new DataColumnInfo("MAX"),
        };
    }

    @Override
    public boolean hasMeanPlot()
    {
        return true;
    }

    /**
     * The column argument is ignored: the one-byte Base64 enabled flag goes to each of the three
     * column headers, so this setter leaves the limit state identical across columns.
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
     * Writes the Base64 form of the double's byte array to every column, so a limit value set
     * through column 0 also lands on Min and Max.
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
        return "MaterialVelocityBatchStatistics";
    }

    /**
     * Returns 1, the Min column, for any index, including 1 and 2 themselves.
     */
    @Override
    public int getMinColumnForColumn(int column)
    {
        return 1;
    }

    /**
     * Returns 2, the Max column, for any index.
     */
    @Override
    public int getMaxColumnForColumn(int column)
    {
        return 2;
    }
}
