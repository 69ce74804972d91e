// Stand-in for the absent host SDK: the base of a table the SQL engine reads and writes through
// the driver. Writing is refused unless the table overrides it.
package com.brameto.cassandra.sqlengine.dsiext.dataengine;

import com.brameto.cassandra.dsi.core.impl.DSIDriver;
import com.brameto.cassandra.dsi.dataengine.interfaces.IResultSet;
import com.brameto.cassandra.dsi.dataengine.utilities.CursorType;
import com.brameto.cassandra.dsi.dataengine.utilities.DataWrapper;
import com.brameto.cassandra.dsi.utilities.DSIMessageKey;
import com.brameto.cassandra.support.IWarningListener;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.util.BitSet;

public abstract class DSIExtJResultSet implements IResultSet
{
    /** The kinds of change a batch of row updates makes. */
    public enum DMLType
    {
        INSERT, UPDATE, DELETE
    }

    private final BitSet m_dataNeeded = new BitSet();

    public abstract String getCatalogName();

    public abstract String getSchemaName();

    public abstract String getTableName();

    public abstract void reset() throws ErrorException;

    protected abstract void doCloseCursor() throws ErrorException;

    protected abstract boolean doMoveToNextRow() throws ErrorException;

    @Override
    public boolean moveToNextRow() throws ErrorException
    {
        return doMoveToNextRow();
    }

    @Override
    public void closeCursor() throws ErrorException
    {
        doCloseCursor();
    }

    @Override
    public void close()
    {
    }

    /** Null: the table cannot be copied. */
    public DSIExtJResultSet copy()
    {
        return null;
    }

    public void setCursorType(CursorType cursorType) throws ErrorException
    {
    }

    public void registerWarningListener(IWarningListener warningListener)
    {
    }

    @Override
    public boolean getDataNeeded(int column)
    {
        return m_dataNeeded.get(column);
    }

    @Override
    public void setDataNeeded(int column, boolean isDataNeeded)
    {
        m_dataNeeded.set(column, isDataNeeded);
    }

    @Override
    public boolean hasMoreRows() throws ErrorException
    {
        return false;
    }

    @Override
    public boolean supportsHasMoreRows()
    {
        return false;
    }

    public void onStartDMLBatch(DMLType type, long rowCount) throws ErrorException
    {
        throw DSIDriver.s_DSIMessages.createGeneralException(DSIMessageKey.NOT_IMPLEMENTED.name());
    }

    public void onFinishDMLBatch() throws ErrorException
    {
        throw DSIDriver.s_DSIMessages.createGeneralException(DSIMessageKey.NOT_IMPLEMENTED.name());
    }

    public void appendRow() throws ErrorException
    {
        throw DSIDriver.s_DSIMessages.createGeneralException(DSIMessageKey.NOT_IMPLEMENTED.name());
    }

    public void deleteRow() throws ErrorException
    {
        throw DSIDriver.s_DSIMessages.createGeneralException(DSIMessageKey.NOT_IMPLEMENTED.name());
    }

    public void onStartRowUpdate()
    {
    }

    public void onFinishRowUpdate() throws ErrorException
    {
    }

    /** Writes a column of the current row; true when more of the value is wanted. */
    public boolean writeData(int column, DataWrapper data, long offset, boolean isDefault) throws ErrorException
    {
        throw DSIDriver.s_DSIMessages.createGeneralException(DSIMessageKey.NOT_IMPLEMENTED.name());
    }
}
