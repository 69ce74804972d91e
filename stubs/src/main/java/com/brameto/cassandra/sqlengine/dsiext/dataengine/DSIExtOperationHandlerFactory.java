// Stand-in for the absent host SDK: makes the handlers that take operations into a table; a
// null handler means the operation stays with the SQL engine.
package com.brameto.cassandra.sqlengine.dsiext.dataengine;

import com.brameto.cassandra.sqlengine.aeprocessor.aetree.relation.AEJoin;

public interface DSIExtOperationHandlerFactory
{
    void setParameterSetCount(int paramSetCount);

    IBooleanExprHandler createFilterHandler(DSIExtJResultSet input);

    IBooleanExprHandler createJoinHandler(DSIExtJResultSet left, DSIExtJResultSet right, AEJoin.AEJoinType joinType);

    IAggregationHandler createAggregationHandler(DSIExtJResultSet input);

    IProjectionHandler createProjectionHandler(DSIExtJResultSet input);

    IDistinctHandler createDistinctHandler(DSIExtJResultSet input);

    ISortHandler createSortHandler(DSIExtJResultSet input);

    ITopHandler createTopHandler(DSIExtJResultSet input);

    IUnionHandler createUnionHandler();
}
