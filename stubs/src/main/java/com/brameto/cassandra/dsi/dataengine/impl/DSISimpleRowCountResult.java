// Stand-in for the absent host SDK: a row count known in advance.
package com.brameto.cassandra.dsi.dataengine.impl;

import com.brameto.cassandra.dsi.dataengine.interfaces.IRowCountResult;

public class DSISimpleRowCountResult implements IRowCountResult
{
    private final long m_rowCount;

    public DSISimpleRowCountResult(long rowCount)
    {
        m_rowCount = rowCount;
    }

    @Override
    public void close()
    {
    }

    @Override
    public long getRowCount()
    {
        return m_rowCount;
    }

    @Override
    public boolean hasRowCount()
    {
        return true;
    }
}
