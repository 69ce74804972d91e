// Stand-in for the absent host SDK: the base of a filter handler, asked about each comparison.
package com.brameto.cassandra.sqlengine.dsiext.dataengine;

import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AEComparison;

public abstract class DSIExtAbstractBooleanExprHandler implements IBooleanExprHandler
{
    /** True when the table takes the comparison. */
    protected abstract boolean passdownComparison(AEComparison comparison);
}
