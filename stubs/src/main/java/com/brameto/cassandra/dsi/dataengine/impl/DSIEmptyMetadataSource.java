// Stand-in for the absent host SDK: a catalog listing with no rows.
package com.brameto.cassandra.dsi.dataengine.impl;

import com.brameto.cassandra.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.cassandra.dsi.dataengine.utilities.DataWrapper;
import com.brameto.cassandra.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.cassandra.support.ILogger;

/**
 * Ignores its logger; every read reports no row or data, and closing does nothing.
 */
public class DSIEmptyMetadataSource implements IMetadataSource
{
    public DSIEmptyMetadataSource(ILogger logger)
    {
    }

    @Override
    public void close()
    {
    }

    @Override
    public void closeCursor()
    {
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag column, long offset, long maxSize, DataWrapper data)
    {
        return false;
    }

    @Override
    public boolean hasMoreRows()
    {
        return false;
    }

    @Override
    public boolean moveToNextRow()
    {
        return false;
    }
}
