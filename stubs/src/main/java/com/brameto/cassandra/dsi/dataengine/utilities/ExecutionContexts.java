// Stand-in for the absent host SDK: the parameter sets a query is executed with.
package com.brameto.cassandra.dsi.dataengine.utilities;

import java.util.Iterator;
import java.util.List;

public class ExecutionContexts
{
    private final List<ExecutionContext> m_contexts;

    public ExecutionContexts(List<ExecutionContext> contexts)
    {
        m_contexts = contexts;
    }

    public Iterator<ExecutionContext> contextIterator()
    {
        return m_contexts.iterator();
    }
}
