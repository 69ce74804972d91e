// Stand-in for the absent host SDK: an aggregate function call, e.g. COUNT(*).
package com.brameto.cassandra.sqlengine.aeprocessor.aetree.value;

public class AEAggrFn extends AEValueExpr
{
    public enum AggrFnId
    {
        COUNT_STAR, COUNT
    }

    private final AggrFnId m_fnId;
    private final boolean m_isDistinct;
    private final AEValueExpr[] m_operands;

    public AEAggrFn(AggrFnId fnId, boolean isDistinct, AEValueExpr... operands)
    {
        m_fnId = fnId;
        m_isDistinct = isDistinct;
        m_operands = operands;
    }

    public AggrFnId getFnId()
    {
        return m_fnId;
    }

    public boolean isDistinct()
    {
        return m_isDistinct;
    }

    public AEValueExpr[] getOperands()
    {
        return m_operands;
    }

    @Override
    public String getLogString()
    {
        return m_fnId.toString();
    }
}
