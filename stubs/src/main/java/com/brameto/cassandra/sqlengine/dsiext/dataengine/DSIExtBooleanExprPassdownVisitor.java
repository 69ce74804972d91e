// Stand-in for the absent host SDK: walks the AND nodes of a condition and asks the handler
// about each comparison under them.
package com.brameto.cassandra.sqlengine.dsiext.dataengine;

import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AEAnd;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AEBooleanExpr;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool.AEComparison;

public class DSIExtBooleanExprPassdownVisitor
{
    private final DSIExtAbstractBooleanExprHandler m_handler;

    public DSIExtBooleanExprPassdownVisitor(DSIExtAbstractBooleanExprHandler handler)
    {
        m_handler = handler;
    }

    /** True only when the handler took every comparison; any other kind of condition is not taken. */
    public boolean passDown(AEBooleanExpr expr)
    {
        if (expr instanceof AEAnd) {
            boolean left = passDown(((AEAnd) expr).getLeftOperand());
            boolean right = passDown(((AEAnd) expr).getRightOperand());
            return left && right;
        }
        return expr instanceof AEComparison && m_handler.passdownComparison((AEComparison) expr);
    }
}
