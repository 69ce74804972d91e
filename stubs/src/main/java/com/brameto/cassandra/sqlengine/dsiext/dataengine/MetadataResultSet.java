// Stand-in for the absent host SDK: the rows of a driver's metadata source as a result set of
// the listing's JDBC columns.
package com.brameto.cassandra.sqlengine.dsiext.dataengine;

import com.brameto.cassandra.dsi.dataengine.interfaces.IColumn;
import com.brameto.cassandra.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.cassandra.dsi.dataengine.interfaces.IResultSet;
import com.brameto.cassandra.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.cassandra.dsi.dataengine.utilities.DataWrapper;
import com.brameto.cassandra.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;

final class MetadataResultSet implements IResultSet
{
    private final IMetadataSource m_source;
    private final MetadataColumns m_columns;

    MetadataResultSet(IMetadataSource source, MetadataColumns columns)
    {
        m_source = source;
        m_columns = columns;
    }

    @Override
    public void close()
    {
        m_source.close();
    }

    @Override
    public void closeCursor() throws ErrorException
    {
        m_source.closeCursor();
    }

    @Override
    public boolean getData(int column, long offset, long maxSize, DataWrapper data) throws ErrorException
    {
        if (null == m_columns.m_tags[column]) {
            data.setNull(Types.VARCHAR);
            return false;
        }
        return m_source.getMetadata(m_columns.m_tags[column], offset, maxSize, data);
    }

    @Override
    public long getRowCount()
    {
        return -1;
    }

    @Override
    public boolean hasRowCount()
    {
        return false;
    }

    @Override
    public ArrayList<? extends IColumn> getSelectColumns()
    {
        ArrayList<ColumnMetadata> columns = new ArrayList<>();
        for (String name : m_columns.m_names) {
            ColumnMetadata column = new ColumnMetadata(TypeMetadata.createTypeMetadata(Types.VARCHAR));
            column.setName(name);
            column.setLabel(name);
            columns.add(column);
        }
        return columns;
    }

    @Override
    public boolean moveToNextRow() throws ErrorException
    {
        return m_source.moveToNextRow();
    }

    @Override
    public boolean getDataNeeded(int column)
    {
        return true;
    }

    @Override
    public void setDataNeeded(int column, boolean isDataNeeded)
    {
    }

    @Override
    public boolean hasMoreRows() throws ErrorException
    {
        return m_source.hasMoreRows();
    }

    @Override
    public boolean supportsHasMoreRows()
    {
        return true;
    }
}
