/*
 * Shared base for dry film thickness batches: it renames the nominal limit to the localized ndft
 * resource string and leaves every other limit name to SingleColumnBatch.
 */
package com.lanrelin.sdklib.data.batch;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReadingsException;

public class DryFilmThicknessCommonBatch extends SingleColumnBatch
{
    public DryFilmThicknessCommonBatch(int columnCount) throws NativeReadingsException
    {
        super(columnCount);
    }

    @Override
    public String getAlternativeLimitName(BatchLimitTypes limitType)
    {
        if (limitType == BatchLimitTypes.NOMINAL_LIMIT)
        {
            return ElcoMasterSDK.getContext().getResources().getString(R.string.ndft);
        }
        return super.getAlternativeLimitName(limitType);
    }
}
