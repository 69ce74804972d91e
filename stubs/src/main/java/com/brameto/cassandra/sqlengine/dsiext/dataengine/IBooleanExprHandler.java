// Stand-in for the absent host SDK: takes WHERE conditions into a table.
package com.brameto.cassandra.sqlengine.dsiext.dataengine;

import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AEBooleanExpr;

public interface IBooleanExprHandler
{
    /** True when the condition was taken whole, so the rows need no more filtering. */
    boolean passdown(AEBooleanExpr expr);

    boolean canHandleMoreClauses();

    /** The table with the conditions taken in, or null when none was. */
    DSIExtJResultSet takeResult();
}
