// Stand-in for the absent host SDK: a reference to a column of a table.
package com.brameto.cassandra.sqlengine.aeprocessor.aetree.value;

import com.brameto.cassandra.dsi.dataengine.interfaces.IColumn;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.relation.AETable;

public class AEColumnReference extends AEValueExpr
{
    private final AETable m_table;
    private final int m_columnNum;

    public AEColumnReference(AETable table, int columnNum)
    {
        m_table = table;
        m_columnNum = columnNum;
    }

    public int getColumnNum()
    {
        return m_columnNum;
    }

    public IColumn getColumn()
    {
        return m_table.getBaseColumn(m_columnNum);
    }

    public String getName()
    {
        return getColumn().getName();
    }

    public AETable getNamedRelationalExpr()
    {
        return m_table;
    }

    @Override
    public String getLogString()
    {
        return getName();
    }
}
