// Stand-in for the absent host SDK: the base of a projection handler, handed each selected
// column.
package com.brameto.cassandra.sqlengine.dsiext.dataengine;

import com.brameto.cassandra.sqlengine.aeprocessor.aetree.value.AEColumnReference;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.util.List;

public abstract class DSIExtAbstractProjectionHandler implements IProjectionHandler
{
    @Override
    public DSIExtJResultSet passdown(List<AEColumnReference> columns, List<String> aliases) throws ErrorException
    {
        for (int i = 0; i < columns.size(); i++) {
            passdownColumnRef(columns.get(i), null == aliases ? null : aliases.get(i));
        }
        return takeResult();
    }

    protected abstract void passdownColumnRef(AEColumnReference columnRef, String alias) throws ErrorException;

    protected abstract DSIExtJResultSet takeResult();
}
