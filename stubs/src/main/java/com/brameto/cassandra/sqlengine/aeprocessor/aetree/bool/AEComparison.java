// Stand-in for the absent host SDK: a comparison of two value lists, e.g. col = 1.
package com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool;

import com.brameto.cassandra.sqlengine.aeprocessor.aetree.AEComparisonType;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.AEDefaultVisitor;
import com.brameto.cassandra.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.brameto.cassandra.support.exceptions.ErrorException;

public class AEComparison extends AEBooleanExpr
{
    private final AEComparisonType m_op;
    private final AEValueExprList m_left;
    private final AEValueExprList m_right;

    public AEComparison(AEComparisonType op, AEValueExprList left, AEValueExprList right)
    {
        m_op = op;
        m_left = left;
        m_right = right;
    }

    public AEComparisonType getComparisonOp()
    {
        return m_op;
    }

    public AEValueExprList getLeftOperand()
    {
        return m_left;
    }

    public AEValueExprList getRightOperand()
    {
        return m_right;
    }

    @Override
    public <T> T acceptVisitor(AEDefaultVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public String getLogString()
    {
        return m_left.getLogString() + " " + m_op + " " + m_right.getLogString();
    }
}
