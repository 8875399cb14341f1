/*
 * Scanning variant of the dry film thickness batch, inheriting its columns and behavior unchanged.
 */
package com.lanrelin.sdklib.data.batch;

import com.lanrelin.sdklib.data.NativeReadingsException;

public class DryFilmThicknessScanningBatch extends DryFilmThicknessBatch
{
    public DryFilmThicknessScanningBatch() throws NativeReadingsException
    {
        super();
    }
}
