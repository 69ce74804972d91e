// Stand-in for the absent host SDK: a result set with no columns and no rows.
package com.brameto.cassandra.dsi.dataengine.impl;

import com.brameto.cassandra.dsi.dataengine.interfaces.IColumn;
import com.brameto.cassandra.dsi.dataengine.interfaces.IResultSet;
import com.brameto.cassandra.dsi.dataengine.utilities.DataWrapper;

import java.util.ArrayList;

/**
 * Reports a known row count of zero, no columns, and no rows; data requests return false and
 * setDataNeeded is ignored.
 */
public class DSIEmptyResultSet implements IResultSet
{
    @Override
    public void close()
    {
    }

    @Override
    public void closeCursor()
    {
    }

    @Override
    public boolean getData(int column, long offset, long maxSize, DataWrapper data)
    {
        return false;
    }

    @Override
    public long getRowCount()
    {
        return 0;
    }

    @Override
    public boolean hasRowCount()
    {
        return true;
    }

    @Override
    public ArrayList<? extends IColumn> getSelectColumns()
    {
        return new ArrayList<IColumn>();
    }

    @Override
    public boolean moveToNextRow()
    {
        return false;
    }

    @Override
    public boolean getDataNeeded(int column)
    {
        return false;
    }

    @Override
    public void setDataNeeded(int column, boolean isDataNeeded)
    {
    }

    @Override
    public boolean hasMoreRows()
    {
        return false;
    }

    @Override
    public boolean supportsHasMoreRows()
    {
        return true;
    }
}
