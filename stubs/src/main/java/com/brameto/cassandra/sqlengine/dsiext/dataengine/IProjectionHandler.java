// Stand-in for the absent host SDK: takes the select list into a table.
package com.brameto.cassandra.sqlengine.dsiext.dataengine;

import com.brameto.cassandra.sqlengine.aeprocessor.aetree.value.AEColumnReference;
import com.brameto.cassandra.support.exceptions.ErrorException;

import java.util.List;

public interface IProjectionHandler
{
    /** The table giving only those columns, or null when it was not taken; aliases may be null. */
    DSIExtJResultSet passdown(List<AEColumnReference> columns, List<String> aliases) throws ErrorException;
}
