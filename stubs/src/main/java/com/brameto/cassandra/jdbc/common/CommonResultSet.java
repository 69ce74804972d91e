// Stand-in for the absent host SDK: the base of a result set, moving and closing through the
// driver's own steps.
package com.brameto.cassandra.jdbc.common;

import com.brameto.cassandra.dsi.dataengine.interfaces.IResultSet;
import com.brameto.cassandra.support.exceptions.ErrorException;

public abstract class CommonResultSet implements IResultSet
{
    @Override
    public void close()
    {
    }

    @Override
    public void closeCursor() throws ErrorException
    {
        doCloseCursor();
    }

    @Override
    public boolean moveToNextRow() throws ErrorException
    {
        return doMoveToNextRow();
    }

    protected abstract void doCloseCursor() throws ErrorException;

    protected abstract boolean doMoveToNextRow() throws ErrorException;
}
