// Stand-in for the absent host SDK: one set of parameter values to execute a query with.
package com.brameto.cassandra.dsi.dataengine.utilities;

import java.util.List;

public class ExecutionContext
{
    private final List<ParameterInputValue> m_inputs;

    public ExecutionContext(List<ParameterInputValue> inputs)
    {
        m_inputs = inputs;
    }

    public List<ParameterInputValue> getInputs()
    {
        return m_inputs;
    }
}
