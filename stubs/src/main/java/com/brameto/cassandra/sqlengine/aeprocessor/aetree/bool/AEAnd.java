// Stand-in for the absent host SDK: two conditions joined by AND.
package com.brameto.cassandra.sqlengine.aeprocessor.aetree.bool;

import com.brameto.cassandra.sqlengine.aeprocessor.aetree.AEDefaultVisitor;
import com.brameto.cassandra.support.exceptions.ErrorException;

public class AEAnd extends AEBooleanExpr
{
    private final AEBooleanExpr m_left;
    private final AEBooleanExpr m_right;

    public AEAnd(AEBooleanExpr left, AEBooleanExpr right)
    {
        m_left = left;
        m_right = right;
    }

    public AEBooleanExpr getLeftOperand()
    {
        return m_left;
    }

    public AEBooleanExpr getRightOperand()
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
        return "(" + m_left.getLogString() + " AND " + m_right.getLogString() + ")";
    }
}
