// Stand-in for the absent host SDK: the results of an execution, in order.
package com.brameto.cassandra.dsi.dataengine.utilities;

import com.brameto.cassandra.dsi.dataengine.interfaces.IResultSet;
import com.brameto.cassandra.dsi.dataengine.interfaces.IRowCountResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExecutionResults
{
    private final List<ExecutionResult> m_results = new ArrayList<>();

    public void addResultSet(IResultSet resultSet)
    {
        m_results.add(new ExecutionResult(ExecutionResultType.RESULT_SET, resultSet));
    }

    public void addRowCountResult(IRowCountResult rowCount)
    {
        m_results.add(new ExecutionResult(ExecutionResultType.ROW_COUNT, rowCount));
    }

    public Iterator<ExecutionResult> getResultItr()
    {
        return m_results.iterator();
    }
}
