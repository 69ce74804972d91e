// Stand-in for the absent host SDK: a table named in a statement, with the columns it had when
// opened.
package com.brameto.cassandra.sqlengine.aeprocessor.aetree.relation;

import com.brameto.cassandra.dsi.dataengine.interfaces.IColumn;
import com.brameto.cassandra.sqlengine.dsiext.dataengine.DSIExtJResultSet;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

public class AETable
{
    private final List<IColumn> m_columns;

    public AETable(DSIExtJResultSet table) throws ErrorException
    {
        m_columns = new ArrayList<>(table.getSelectColumns());
    }

    public List<IColumn> getColumns()
    {
        return m_columns;
    }

    public IColumn getBaseColumn(int index)
    {
        return m_columns.get(index);
    }
}
