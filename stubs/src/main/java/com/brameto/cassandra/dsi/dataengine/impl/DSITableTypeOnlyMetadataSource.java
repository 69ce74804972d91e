// Stand-in for the absent host SDK: lists the table types it is given.
package com.brameto.cassandra.dsi.dataengine.impl;

import com.brameto.cassandra.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.cassandra.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.cassandra.dsi.dataengine.utilities.DataWrapper;
import com.brameto.cassandra.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.cassandra.support.ILogger;

import java.util.List;

/**
 * A row index starts at -1, so moveToNextRow must precede getMetadata, which gives that row's type
 * for any column.
 */
public class DSITableTypeOnlyMetadataSource implements IMetadataSource
{
    private final List<String> m_tableTypes;
    private int m_row = -1;

    public DSITableTypeOnlyMetadataSource(ILogger logger, List<String> tableTypes)
    {
        m_tableTypes = tableTypes;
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
        return DSITypeUtilities.outputVarCharStringData(m_tableTypes.get(m_row), data, offset, maxSize);
    }

    @Override
    public boolean hasMoreRows()
    {
        return m_row + 1 < m_tableTypes.size();
    }

    @Override
    public boolean moveToNextRow()
    {
        return ++m_row < m_tableTypes.size();
    }
}
