// Stand-in for the absent host SDK: a negated value, -x.
package com.brameto.cassandra.sqlengine.aeprocessor.aetree.value;

public class AENegate extends AEValueExpr
{
    private final AEValueExpr m_operand;

    public AENegate(AEValueExpr operand)
    {
        m_operand = operand;
    }

    public AEValueExpr getOperand()
    {
        return m_operand;
    }

    @Override
    public String getLogString()
    {
        return "-" + m_operand.getLogString();
    }
}
