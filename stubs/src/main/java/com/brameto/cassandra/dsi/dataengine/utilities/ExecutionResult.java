// Stand-in for the absent host SDK: one result of an execution, rows or a row count.
package com.brameto.cassandra.dsi.dataengine.utilities;

public class ExecutionResult
{
    private final ExecutionResultType m_type;
    private final Object m_result;

    public ExecutionResult(ExecutionResultType type, Object result)
    {
        m_type = type;
        m_result = result;
    }

    public ExecutionResultType getType()
    {
        return m_type;
    }

    public Object getResult()
    {
        return m_result;
    }
}
