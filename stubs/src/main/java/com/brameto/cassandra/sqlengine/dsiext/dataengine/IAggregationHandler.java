// Stand-in for the absent host SDK: takes aggregates and GROUP BY into a table.
package com.brameto.cassandra.sqlengine.dsiext.dataengine;

import com.brameto.cassandra.sqlengine.aeprocessor.aetree.value.AEAggrFn;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.value.AEValueExpr;

import java.util.List;

public interface IAggregationHandler
{
    /** The aggregated result, or null when a grouping or an aggregate was not taken. */
    DSIExtJResultSet passdown(List<AEValueExpr> groupingExprs, List<AEAggrFn> aggregates);
}
