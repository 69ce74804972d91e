// Stand-in for the absent host SDK: the base of an aggregation handler, asked about each
// grouping and each aggregate.
package com.brameto.cassandra.sqlengine.dsiext.dataengine;

import com.brameto.cassandra.sqlengine.aeprocessor.aetree.value.AEAggrFn;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.value.AEValueExpr;

import java.util.List;

public abstract class DSIExtAbstractAggregationHandler implements IAggregationHandler
{
    @Override
    public DSIExtJResultSet passdown(List<AEValueExpr> groupingExprs, List<AEAggrFn> aggregates)
    {
        for (AEValueExpr groupingExpr : groupingExprs) {
            if (!setGroupingExpr(groupingExpr)) {
                return null;
            }
        }
        for (AEAggrFn aggregate : aggregates) {
            if (!setAggregateFn(aggregate.getFnId(), aggregate.isDistinct(), aggregate.getOperands())) {
                return null;
            }
        }
        return takeResult();
    }

    protected abstract boolean setAggregateFn(AEAggrFn.AggrFnId id, boolean isDistinct, AEValueExpr... operands);

    protected abstract boolean setGroupingExpr(AEValueExpr groupExpr);

    protected abstract DSIExtJResultSet takeResult();
}
